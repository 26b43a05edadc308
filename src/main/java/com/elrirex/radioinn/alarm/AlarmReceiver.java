/*
 * Handles three broadcasts: the periodic update alarm, device boot and the sleep action. On the
 * update alarm it starts an AlarmTask according to Network.getState. State 3 runs it at once, and
 * state 2 runs it only when more than a day has passed since "last_update", which AlarmTask
 * writes. Any other state does nothing. Boot re-registers the repeating alarm.
 */
package com.elrirex.radioinn.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Network;

public class AlarmReceiver extends BroadcastReceiver {
    public final static String DEFAULT_ACTION = "com.elrirex.radioinn.ALARM";
    public final static String SLEEP_ACTION = "com.elrirex.radioinn.SLEEP_ALARM";

    private final static long DAY = 24*60*60*1000;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if(DEFAULT_ACTION.equals(action)){
            switch(Network.getState(context)){
                case 2:
                    if(dayElapsed(context)) execute(context);
                    break;
                case 3:
                    execute(context);
                    break;
            }
        } else if(Intent.ACTION_BOOT_COMPLETED.equals(action)){
            // Set the alarm here.
            Alarm.register(context);
        }
        else if(SLEEP_ACTION.equals(action)){
            Broadcasting.playerSleep(context);
        }
    }

    private void execute(Context context){
        new AlarmTask(context).start();
    }

    private static boolean dayElapsed(Context context){
        SharedPreferences preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        long lastUpdate = preferences.getLong("last_update", 0);
        // A missing "last_update" reads as 0, so the first check passes. The gap must exceed 24
        // hours, so 25 hours elapsed starts the task and 23 hours does not.
        return (System.currentTimeMillis() - lastUpdate) > DAY;
    }
}
