/*
 * Stand-in for the crash-report SDK, which no package registry serves: it keeps the session state
 * and the extra crash data, and logs them instead of reporting anything.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BugSenseHandler {

    private static final String TAG = "BugSenseHandler";

    private static final Map<String, String> sExtraData = new HashMap<>();
    private static String sApiKey;
    private static boolean sSessionOpen;

    private BugSenseHandler() {
    }

    public static synchronized void initAndStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        startSession(context);
    }

    public static synchronized void startSession(Context context) {
        sSessionOpen = true;
        Log.i(TAG, "session started (" + sApiKey + ")");
    }

    public static synchronized void flush(Context context) {
        Log.i(TAG, "flush, extra data " + sExtraData);
    }

    public static synchronized void closeSession(Context context) {
        if (sSessionOpen) {
            sSessionOpen = false;
            Log.i(TAG, "session closed");
        }
    }

    public static synchronized void addCrashExtraData(String key, String value) {
        sExtraData.put(key, value);
        Log.d(TAG, "extra " + key + " = " + value);
    }
}
