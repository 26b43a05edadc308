/*
 * Builds a fixed "Dummy Alarm" notification, which AlarmTask posts when a check finds no updates
 * outside release mode. It uses the platform Notification.Builder, choosing getNotification below
 * Jelly Bean and build otherwise. It posts under the same id 2082 as AlarmNotification, so the two
 * replace each other. Tapping it opens MainActivity with no action or extras.
 */
package com.elrirex.radioinn.alarm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Podcast;

import java.util.ArrayList;

@TargetApi(16)
public class DummyNotification {
    private Notification.Builder mBuilder;
    private NotificationManager mManager;

    public final static int ALARM_NOTIFICATION_ID = 2082;

    private static Intent getAlarmIntent(Context context){
        return new Intent(context, MainActivity.class);
    }

    public DummyNotification(Context context){
        mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = getBuilder(context);
    }

    /**
     * Notification.Builder.build exists from API 16 (Jelly Bean), so older devices need the
     * deprecated getNotification.
     */
    public Notification getNotification(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return mBuilder.getNotification();
        } else {
            return mBuilder.build();
        }
    }

    public Notification.Builder getBuilder(Context context){

        PendingIntent intent = PendingIntent.getActivity(context, 0, getAlarmIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle("Dummy Alarm");
        builder.setContentText(context.getString(R.string.alarm_noti_updated));
        builder.setContentIntent(intent);
        builder.setSmallIcon(R.drawable.notification_icon_alarm);
        // The pattern alternates off and on durations in milliseconds: wait 100, vibrate 300, wait
        // 100, vibrate 300.
        builder.setVibrate(new long[]{100, 300, 100, 300});
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        return builder;
    }

    public void add(){
        mManager.notify(ALARM_NOTIFICATION_ID, getNotification());
    }

    public void remove(){
        mManager.cancel(ALARM_NOTIFICATION_ID);
    }

    /**
     * Joins titles with " / ", e.g. [A, B, C] gives "A / B / C"; an empty list gives "".
     */
    public String getAlarmTitle(ArrayList<Podcast> updated){
        StringBuilder builder = new StringBuilder();
        for(Podcast podcast:updated){
            if(builder.length() > 0) builder.append(" / ");
            builder.append(podcast.title);
        }
        return builder.toString();
    }
}
