/*
 * Builds a Podcast from a downloaded feed body in the background and downloads its artwork to a
 * path derived from the artwork URL. It then posts ParseComplete with the Podcast on the EventBus,
 * or ParseFailed when no rss channel was found.
 */
package com.elrirex.radioinn.parser;

import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.parser.core.LObject;
import com.elrirex.radioinn.parser.core.LXmlPullParser;
import com.elrirex.radioinn.utils.Path;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FeedParser extends AbsParser {

	private String mURL;
	private InputStream mInput;
	private Podcast mPodcast;

	public FeedParser(String url, byte[] fileBytes) {
		mURL = url;
		mInput = new ByteArrayInputStream(fileBytes);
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
				String artworkURL = getArtworkURL(channel);

				mPodcast = new Podcast(channel);
				mPodcast.url = mURL;
				// The artwork file path is keyed on the image URL here, and saveArtwork then
				// writes the image to exactly that path.
				mPodcast.artwork = Path.getArtworkPath(artworkURL);

				saveArtwork(artworkURL, mPodcast.artwork);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);

		if (mPodcast == null) {
			EventBus.post(new Feed.ParseFailed());
		} else {
			EventBus.post(new Feed.ParseComplete(mPodcast));
		}
	}

}
