/*
 * Builds and posts a notification naming the podcasts found to have new episodes. The constructor
 * builds the notification once from the updated list. add posts it and remove cancels it under a
 * fixed id, so a later add replaces the earlier one. Tapping it opens MainActivity with the first
 * updated podcast as the "updated" extra.
 */
package com.elrirex.radioinn.alarm;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Podcast;

import java.util.ArrayList;

@TargetApi(16)
public class AlarmNotification {
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mManager;

    public final static String ALARM_ACTION = "com.elrirex.radioinn.ALARM_ACTION";
    /**
     * Same value as DummyNotification.ALARM_NOTIFICATION_ID, so posting either kind replaces the
     * other.
     */
    public final static int ALARM_NOTIFICATION_ID = 2082;

    private static Intent getAlarmIntent(Context context, Podcast podcast){
        Intent alarm = new Intent(context, MainActivity.class);
        alarm.setAction(ALARM_ACTION);
        alarm.putExtra("updated", podcast);
        return alarm;
    }

    public AlarmNotification(Context context, ArrayList<Podcast> updated){
        mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = getBuilder(context, updated);
    }

    public NotificationCompat.Builder getBuilder(Context context, ArrayList<Podcast> updated){

        // updated.get(0) requires a non-empty list. FLAG_UPDATE_CURRENT makes an existing matching
        // PendingIntent carry this podcast's extra.
        PendingIntent intent = PendingIntent.getActivity(context, 0, getAlarmIntent(context, updated.get(0)), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "new_episode_channel");
        builder.setContentTitle(getAlarmTitle(updated));
        builder.setContentText(context.getString(R.string.alarm_noti_updated));
        builder.setContentIntent(intent);
        builder.setLargeIcon(Symboler.getIcon(context, updated));
        builder.setSmallIcon(R.drawable.notification_icon_alarm);
        builder.setVibrate(new long[]{100, 300, 100, 300});
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        return builder;
    }

    public void add(){
        mManager.notify(ALARM_NOTIFICATION_ID, mBuilder.build());
    }

    public void remove(){
        mManager.cancel(ALARM_NOTIFICATION_ID);
    }

    /**
     * The separator is added only once the buffer holds text, so [A, B] gives "A / B" and an empty
     * list gives "".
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
