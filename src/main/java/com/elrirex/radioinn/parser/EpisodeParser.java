/*
 * Parses a feed body in the background into an EpisodeAdapter. It reads the rss channel's
 * description, artwork URL and item list, detects whether the items run newest first, loads the
 * adapter, and writes the latest episode's title and date to the podcast row. The adapter goes to
 * the OnParseListener on the main thread whether or not parsing worked.
 */
package com.elrirex.radioinn.parser;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.elrirex.radioinn.data.Episode;
import com.elrirex.radioinn.data.EpisodeAdapter;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.parser.core.LObject;
import com.elrirex.radioinn.parser.core.LXmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EpisodeParser extends AsyncTask<Void, Void, Void> {

	/**
	 * getSize treats declared enclosure sizes below 51,200 bytes as unknown.
	 */
	private static final int MIN_EPISODE_BYTES = 50 * 1024;	//	50KB

	private Context mContext;
	private String mURL;
	private OnParseListener mListener;
	private InputStream mInput;
	private EpisodeAdapter mPodFeed;

	public EpisodeParser(Context context, String url, InputStream input, OnParseListener listener) {
		mContext = context;
		mInput = input;
		mURL = url;
		mListener = listener;
		mPodFeed = new EpisodeAdapter();
	}

	public EpisodeParser(Context context, String url, byte[] fileBytes, OnParseListener listener) {
		this(context, url, new ByteArrayInputStream(fileBytes), listener);
	}

	@Override
	protected Void doInBackground(Void... params) {
		LXmlPullParser parser = new LXmlPullParser();
		LObject root;

		root = parser.parse(mInput);

		LObject rss = root.getChildObject("rss");

		if (rss != null) {
			LObject channel = rss.getChildObject("channel");

			if (channel != null) {
				ArrayList<LObject> list = channel.getChildArray("item");

				// Description and artwork are filled even when the channel has no items, though
				// success then stays unset.
				mPodFeed.description = getDescription(channel);
				mPodFeed.artwork = getArtworkURL(channel);

				if (list != null) {
					if (list.size() > 0) {
						// Compare first and last item to detect the feed order
						if (list.size() >= 2) {
							Episode top, bottom;

							top = new Episode(mContext, list.get(0));
							bottom = new Episode(mContext, list.get(list.size() - 1));
							mPodFeed.descending = isDescending(top, bottom);
						}

						mPodFeed.items = list;
						mPodFeed.load(mContext);
						mPodFeed.success = true;

						// This runs only once the adapter is loaded with at least one item.
						updateLatest();
					}
				}
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);

		if (mListener != null) {
			// The listener must check the adapter's success flag, since failed parses are
			// delivered too.
			mListener.onParseComplete(mPodFeed);
		}
	}

	private void updateLatest() {
		Episode latestEpisode = mPodFeed.getLatest();

		DatabasePodcast.get(mContext).updateLastEpisode(mURL, latestEpisode.title, latestEpisode.date);
	}

	/**
	 * Example: if the first item's date parses as later than the last item's, the result is true
	 * (newest first); missing or unparseable dates also give true.
	 */
	public static boolean isDescending(Episode episode1, Episode episode2) {
		if (episode1 != null && episode2 != null) {
			if (episode1.date != null && episode2.date != null) {
				try {
					Date date1 = new Date(episode1.date);
					Date date2 = new Date(episode2.date);

					return date1.after(date2);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}

		return true;
	}

	/**
	 * Returns the length attribute when it parses as an int of at least 51,200; otherwise it
	 * returns -1. Example: 60000 gives 60000, 40000 gives -1, and a non-number gives -1.
	 */
	public static int getSize(LObject object) {
		int length = -1;
		boolean success = false;

		if (object.getValue("length") != null) {
			try {
				length = Integer.parseInt(object.getValue("length"));

				if (length >= MIN_EPISODE_BYTES) {
					success = true;
				}
			} catch (NumberFormatException e) {
				success = false;
			}
		}

		if (success) {
			return length;
		}

		return -1;
	}

	private static String getDescription(LObject channel) {
		if (channel.getChildObject("description") != null) {
			return channel.getChildObject("description").value;
		}

		return null;
	}

	private static String getArtworkURL(LObject channel) {
		LObject image = channel.getChildObject("image");

		if (image != null) {
			String imageURL = image.getValue("href");

			if (TextUtils.isEmpty(imageURL)) {
				if (image.getChildObject("url") != null) {
					imageURL = image.getChildObject("url").value;
				}
			}

			return imageURL;
		}

		return null;
	}

	/**
	 * Lower-cases the type attribute, so video/mp4 gives TYPE_VIDEO and application/pdf gives
	 * TYPE_PDF. The pdf check runs last, so a string with both words yields TYPE_PDF. No type
	 * attribute means audio.
	 */
	public static int getType(LObject object) {
		int type = Episode.TYPE_AUDIO;	//	audio

		if (object.getValue("type") != null) {
			String typeStr = object.getValue("type").toLowerCase(Locale.ENGLISH);

			if (typeStr.contains("video")) {
				type = Episode.TYPE_VIDEO;
			}

			if (typeStr.contains("pdf")) {
				type = Episode.TYPE_PDF;
			}
		}

		return type;
	}

	public interface OnParseListener {
		public void onParseComplete(EpisodeAdapter pod);
	}
}
