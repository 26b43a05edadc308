/*
 * Schedules and cancels a repeating wake-up broadcast to AlarmReceiver every four hours, but only
 * while the "auto_update" flag in the "setting" preferences is on. register cancels any existing
 * alarm before setting a new one, so repeated calls leave a single schedule. setAutoUpdate only
 * stores the flag; it neither registers nor cancels the alarm.
 */
package com.elrirex.radioinn.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class Alarm {
    /**
     * Four hours in milliseconds: 4*60*60*1000 = 14,400,000.
     */
    private final static long PERIOD = 4*60*60*1000;

    private static PendingIntent getAlarmIntent(Context context){
        Intent alarm = new Intent(context, AlarmReceiver.class);
        alarm.setAction(AlarmReceiver.DEFAULT_ACTION);
        // Each call builds an equal PendingIntent (same receiver, action and request code 0),
        // which is what lets cancel match the one given to setInexactRepeating.
        return PendingIntent.getBroadcast(context, 0, alarm, 0);
    }

    public static void register(Context context){
        if(useAutoUpdate(context)){
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long first = System.currentTimeMillis()+PERIOD;
            manager.cancel(getAlarmIntent(context)); // make sure it gets only one.
            manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, first, PERIOD, getAlarmIntent(context));
        }
    }

    public static void unregister(Context context){
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(getAlarmIntent(context));
    }

    public static boolean useAutoUpdate(Context context){
        SharedPreferences preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // A missing key reads as true, so auto update stays on until setAutoUpdate(false) is
        // called.
        return preferences.getBoolean("auto_update", true);
    }

    public static void setAutoUpdate(Context context, boolean on){

        SharedPreferences preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("auto_update", on);
        editor.apply();

    }
}
