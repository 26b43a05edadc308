/*
 * Fetches a podcast's artwork in the background and records it. It parses the feed at the given
 * URL, finds the channel's image URL, saves the image to a path derived from the feed URL, and
 * points both podcast and episode rows at that file. onPostExecute then clears Warhol's entries
 * for the feed URL and the artwork path, and posts Artworked or ArtworkFailed on the EventBus.
 */
package com.elrirex.radioinn.parser;

import android.content.Context;
import android.text.TextUtils;

import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.database.DatabasePodcast;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.parser.core.LObject;
import com.elrirex.radioinn.parser.core.LXmlPullParser;
import com.elrirex.radioinn.utils.Path;
import com.elrirex.radioinn.wrapper.Warhol;

public class Artworker extends AbsParser {

	private String mURL;
	private String mArtworkPath;
	private Context mContext;
	private boolean isSuccess = false;

	public Artworker(Context context, String url) {
		mContext = context;
		mURL = url;
	}

	@Override
	protected Void doInBackground(Void... params) {
		LXmlPullParser parser = new LXmlPullParser(mURL);
		LObject root;

		root = parser.parse();

		if (root != null) {
			LObject rss = root.getChildObject("rss");

			if (rss != null) {
				LObject channel = rss.getChildObject("channel");

				if (channel != null) {
					String artworkURL = getArtworkURL(channel);

					if (!TextUtils.isEmpty(artworkURL)) {
						mArtworkPath = Path.getArtworkPath(mURL);

						saveArtwork(artworkURL, mArtworkPath);
						DatabasePodcast.get(mContext).updateArtwork(mURL, mArtworkPath);
						DatabaseEpisode.get(mContext).updateArtwork(mURL, mArtworkPath);

						// This is set only after both database updates; onPostExecute reads it on
						// the main thread once doInBackground has finished.
						isSuccess = true;
					}
				}
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);

		if (isSuccess) {
			Warhol.invalidate(mContext, mURL);
			Warhol.invalidate(mContext, mArtworkPath);

			EventBus.post(new Feed.Artworked(mURL, mArtworkPath));
		} else {
			EventBus.post(new Feed.ArtworkFailed());
		}
	}

}
