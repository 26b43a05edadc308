/*
 * Writes a message to the error log in chunks of at most 1000 characters, so long text spans
 * several entries.
 */
package com.elrirex.radioinn.utils;

import android.util.Log;

public class Logger {
    public static void log(String msg) {
        int max = 1000;

        for (int i = 0; i <= msg.length() / max; i++) {
            int start = i * max;
            int end = (i + 1) * max;
            end = end > msg.length() ? msg.length() : end;
            Log.e("Radio inn", msg.substring(start, end));
        }
    }
}
