/*
 * Creates the app's three notification channels, for download progress, player controls and new
 * episodes. Channels exist only from Android O, so initChannel skips everything on older versions.
 * The private creators are marked for API O and are reached only through that check. The public ID
 * constants are the names notifications must use to land in these channels. Creating a channel
 * that already exists does not recreate it, so initChannel can run on every start.
 */
package com.elrirex.radioinn.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

public class NotificationHelper {

    public static final String DOWNLOAD_CHANNEL_ID = "download_channel";
    public static final String DOWNLOAD_CHANNEL_NAME = "Download Channel";

    public static final String PLAYER_CHANNEL_ID = "player_channel";
    public static final String PLAYER_CHANNEL_NAME = "Player Channel";

    public static final String NEW_EPISODE_CHANNEL_ID = "new_episode_channel";
    public static final String NEW_EPISODE_CHANNEL_NAME = "New Episode Channel";

    public static void initChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initDownloadChannel(context);
            initNewEpisodeChannel(context);
            initPlayerChannel(context);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void initDownloadChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance shows the notification without sound, which suits repeated progress
        // updates.
        NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL_ID, DOWNLOAD_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Show the progress of episode download");
        manager.createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void initNewEpisodeChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Default importance with vibration: wait 100 ms, vibrate 300, pause 100, vibrate 300.
        NotificationChannel channel = new NotificationChannel(NEW_EPISODE_CHANNEL_ID, NEW_EPISODE_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Show newly updated episode");
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{100, 300, 100, 300});
        manager.createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void initPlayerChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance, so the player's controls update without sound.
        NotificationChannel channel = new NotificationChannel(PLAYER_CHANNEL_ID, PLAYER_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Provide control and show the episode now playing");
        manager.createNotificationChannel(channel);
    }
}
