/*
 * Static helpers that read and write player settings in the "setting" preferences file and
 * schedule the sleep alarm. The skip and volume getters and setters share a SharedPreferences
 * reference cached lazily on first use, while the alarm methods open the file each time. setAlarm
 * stores the flag and time and then schedules the alarm, and deleteAlarm reverses both.
 */
package com.elrirex.radioinn.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elrirex.radioinn.Config;
import com.elrirex.radioinn.alarm.AlarmReceiver;

public class PlayerHelper {
    /**
     * Filled by whichever of the five skip or volume methods runs first; each checks for null
     * before use.
     */
    private static SharedPreferences sPref;

    public static int getSecRewind(Context context) {
        if (sPref == null) {
            sPref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        }
        // Falls back to Config.DEFAULT_REWIND until the user saves a value from the long-press
        // dialog.
        return sPref.getInt("rewind", Config.DEFAULT_REWIND);
    }

    public static void setSecRewind(Context context, int sec) {
        if (sPref == null) {
            sPref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        }
        // apply() writes in the background, but the cached instance returns the new value to
        // readers at once.
        sPref.edit().putInt("rewind", sec).apply();
    }

    public static int getSecForward(Context context) {
        if (sPref == null) {
            sPref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        }
        return sPref.getInt("forward", Config.DEFAULT_FORWARD);
    }

    public static void setSecForward(Context context, int sec) {
        if (sPref == null) {
            sPref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        }
        sPref.edit().putInt("forward", sec).apply();
    }

    public static boolean keepVolume(Context context) {
        if (sPref == null) {
            sPref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        }
        return sPref.getBoolean("keep_volume", false);
    }

    public static boolean hasAlarm(Context context) {
        SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        return pref.getBoolean("sleep", false);
    }

    public static long getAlarmTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // -1 is returned when no sleep time is stored, and deleteAlarm writes the same value.
        return pref.getLong("sleep_time", -1);
    }

    public static void setAlarm(Context context, long sleep) {
        SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("sleep", true);
        editor.putLong("sleep_time", sleep);
        editor.apply();

        // alarm
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP treats sleep as wall-clock epoch milliseconds and wakes the device when it
        // fires.
        am.set(AlarmManager.RTC_WAKEUP, sleep, getAlarmIntent(context));
    }

    public static void deleteAlarm(Context context) {
        SharedPreferences pref = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("sleep", false);
        editor.putLong("sleep_time", -1);
        editor.apply();

        // alarm
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling works only because getAlarmIntent rebuilds an intent that matches the one
        // setAlarm scheduled.
        am.cancel(getAlarmIntent(context));
    }

    public static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.elrirex.radioinn.SLEEP_ALARM");
        // Request code 0 and the fixed action and target make every call return a matching
        // PendingIntent, which is how deleteAlarm finds setAlarm's alarm.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
