/*
 * Stores raw feed JSON in app-private storage and reads it back, with the file named after the
 * hash of a cache id. cache writes on a plain thread and reports nothing back. loadFromCache reads
 * on an AsyncTask and passes a non-null result to FeedLoader.onLoaded on the main thread, which
 * parses it, posts podcasts and writes the same JSON back through cache.
 */
package com.elrirex.radioinn.feeds;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class FeedCache {

    public static void cache(final Context context, final String cacheId, final String response) {
        new Thread() {

            @Override
            public void run() {
                try {
                    // The file name is the decimal form of cacheId.hashCode(), and MODE_PRIVATE
                    // replaces any earlier file of that name.
                    FileOutputStream outputStream = context.openFileOutput(String.valueOf(cacheId.hashCode()), Context.MODE_PRIVATE);
                    outputStream.write(response.getBytes(Charset.forName("utf-8")));
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static void loadFromCache(final Context context, final int position, final String cacheId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String cache = null;
                try {
                    FileInputStream inputStream = context.openFileInput(String.valueOf(cacheId.hashCode()));
                    cache = IOUtils.toString(inputStream);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return cache;
            }

            @Override
            protected void onPostExecute(String cache) {
                // A missing file or read error leaves cache null, so nothing is posted and the
                // caller is not told.
                if (cache != null) {
                    FeedLoader.onLoaded(context, position, cacheId, cache);
                }
            }
        }.execute();
    }
}
