/*
 * Wraps BugSense crash reporting so that sessions open and close only when FORCE_ENABLE is set or
 * Config reports release mode. init should run before release, which flushes pending data and then
 * closes the session. extra attaches key-value data to crash reports without that check.
 */
package com.elrirex.radioinn.wrapper;

import android.content.Context;

import com.bugsense.trace.BugSenseHandler;
import com.elrirex.radioinn.Config;

public class BugTrace {

    private static final boolean FORCE_ENABLE   = false;
    private static final String  API_KEY        = "YOUR_BUGSENSE_API_KEY";

    public static final  String  PODCAST        = "podcast";
    public static final  String  SEARCH         = "search";

    private static boolean isEnabled(Context context) {
        return FORCE_ENABLE || Config.isReleaseMode(context);
    }

    public static void init(Context context)
    {
        if (isEnabled(context)) {
            BugSenseHandler.initAndStartSession(context, API_KEY);
            BugSenseHandler.startSession(context);
        }
    }

    public static void release(Context context)
    {
        if (isEnabled(context)) {
            BugSenseHandler.flush(context);
            BugSenseHandler.closeSession(context);
        }
    }

    public static void extra(String key, String value)
    {
        BugSenseHandler.addCrashExtraData(key, value);
    }
}
