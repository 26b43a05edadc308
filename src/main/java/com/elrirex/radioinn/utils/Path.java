/*
 * Builds file paths for downloaded episodes, artwork and cached episode data. Files are named by
 * the absolute hash of their URL. init must run before any getter, since every path starts from
 * BASE_DIR or CACHE_DIR. The path getters create missing directories as a side effect. Those under
 * BASE_DIR also get a .nomedia marker so the media scanner skips them.
 */
package com.elrirex.radioinn.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public class Path {

    /**
     * Set by init; until then they are null and the paths built from them begin with "null".
     */
    public static String BASE_DIR;
    public static String CACHE_DIR;

    /**
     * Cache files for episode data get this extension whatever the URL ends with.
     */
    private static final String EPISODE_FILE_EXT = ".xml";

    public static void init(Context context) {
        BASE_DIR = context.getExternalFilesDir(null) + "";
        CACHE_DIR = context.getCacheDir() + "";
    }

    public static void createNomedia(File dir) {
        File nomedia = new File(dir + "/.nomedia");
        try {
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getArtworkDir() {
        return BASE_DIR + "/artwork/";
    }

    public static String getEpisodeDir() {
        return BASE_DIR + "/episode/";
    }

    public static String getEpisodeCacheDir() {
        return CACHE_DIR + "/episode/";
    }

    /**
     * Keeps the URL's extension: a URL ending in ep.mp3 becomes the hash followed by ".mp3".
     */
    public static String getEpisodeFileName(String url) {
        return Math.abs(url.hashCode()) + "." + FilenameUtils.getExtension(url);
    }

    public static boolean isStreaming(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Returns the local path once the episode is downloaded, otherwise the original URL, so a
     * player can take either.
     */
    public static String getEpisodeUri(int podcastId, String url) {
        String path = getEpisodePath(podcastId, url);
        return new File(path).exists() ? path : url;
    }

    /**
     * The directory is one folder per podcast id. The .nomedia file is written only when mkdirs
     * succeeds, so a directory that already exists is not touched.
     */
    public static String getEpisodePath(int podcastId, String url) {
        File dir = new File(getEpisodeDir() + podcastId);
        File file = new File(dir, getEpisodeFileName(url));
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                createNomedia(dir);
            }
        }
        return file.getAbsolutePath();
    }

    public static String getArtworkPath(String url) {
        File dir = new File(getArtworkDir());
        String path = dir + "/" + Math.abs(url.hashCode()) + ".jpg";
        if (!dir.exists()) {
            if (dir.mkdirs()) {
                createNomedia(dir);
            }
        }
        return path;
    }

    /**
     * Unlike the other getters, this one writes no .nomedia marker, since the directory is under
     * the app's cache.
     */
    public static String getEpisodeCacheFile(String url) {
        File dir = new File(getEpisodeCacheDir());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir + "/" + Math.abs(url.hashCode()) + EPISODE_FILE_EXT;
    }
}
