/*
 * Keeps one feed body per feed URL as a file at the path Path.getEpisodeCacheFile gives:
 * setEpisode writes it, isEpisodesCached checks that it exists, and getEpisode opens it for
 * reading.
 */
package com.elrirex.radioinn.network;

import com.elrirex.radioinn.utils.Path;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class PodCache {

	public static void setEpisode(String feedURL, byte[] data) {
		BufferedWriter out = null;

		try {
			File episodeFile = new File(Path.getEpisodeCacheFile(feedURL));

			out = new BufferedWriter(new FileWriter(episodeFile));
			// The bytes are decoded as UTF-8 into text before writing, so the file holds the feed
			// as characters.
			out.write(new String(data, "UTF-8"));
		} catch (IOException | OutOfMemoryError e) {
			// Drop a partially written cache file
			File episodeFile = new File(Path.getEpisodeCacheFile(feedURL));

			if (episodeFile.exists()) {
				episodeFile.delete();
			}

			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	public static InputStream getEpisode(String feedURL) {
		File episodeCache;

		episodeCache = new File(Path.getEpisodeCacheFile(feedURL));

		if (episodeCache.exists()) {
			try {
				// The caller owns the returned stream and must close it; null means there is no
				// cached file or it could not be opened.
				return new FileInputStream(episodeCache);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	public static boolean isEpisodesCached(String feedURL) {
		File episodeCache = new File(Path.getEpisodeCacheFile(feedURL));

		return episodeCache.exists();
	}

}
