/*
 * A started, unbound service that turns command intents into calls on one shared static PodPlayer.
 * It also listens for sleep and headset-plug broadcasts. The static accessors report play state to
 * other code without a binding. Starting a track puts the service in the foreground with the
 * player's notification; closing or destroying closes the player and cancels that notification by
 * its ID.
 */
package com.elrirex.radioinn.player.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

import com.elrirex.radioinn.Config;
import com.elrirex.radioinn.data.EpisodeTrack;

public class PlayerService extends Service {
    /**
     * Static so the accessors below work without a service instance. It is null until the first
     * startPlay, and onDestroy closes it but leaves the reference in place.
     */
    private static PodPlayer sPlayer;

    /**
     * Holds the most recent start ID; stopSelf(int) in closePlay stops the service only if no
     * later start has arrived.
     */
    private int mStartID;
    /**
     * Registered on the application context in onCreate and unregistered in onDestroy, so its
     * lifetime matches the service's.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sPlayer == null) {
                return;
            }

            switch (intent.getAction()) {
                case PlayerEvent.REQ_SLEEP:
                    sPlayer.stop();
                    break;
                case AudioManager.ACTION_HEADSET_PLUG:
                    // A missing extra reads as -1, which never matches the unplugged value 0, so
                    // only a real unplug pauses.
                    int state = intent.getIntExtra("state", -1);
                    if (state == PlayerEvent.HEADSET_UNPLUGED) {
                        if (sPlayer != null) sPlayer.pause();
                    }
            }
        }
    };

    public static boolean isPlaying() {
        return (sPlayer != null) ? sPlayer.isPlaying() : false;
    }

    /**
     * True only while playing and the current episode's ID matches; a missing track or episode
     * gives false.
     */
    public static boolean isPlaying(int episodeId) {
        if (isPlaying()) {
            EpisodeTrack track = getTrack();

            return (track != null && track.episode != null) ? episodeId == track.episode.getId() : false;
        }

        return false;
    }

    /**
     * Returns 0 unless the player reports that it is playing; otherwise it returns the player's
     * own status code.
     */
    public static int getStatus() {
        return (sPlayer != null && sPlayer.isPlaying()) ? sPlayer.getStatus() : 0;
    }

    public static EpisodeTrack getTrack() {
        return (sPlayer != null) ? sPlayer.getTrack() : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(PlayerEvent.REQ_SLEEP);
        intentFilter.addAction(AudioManager.ACTION_HEADSET_PLUG);

        getApplicationContext().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startID) {
        mStartID = startID;

        if (intent != null) {
            Log.e("Radio inn", "[PlayerService] onStartCommand: " + intent.getAction());
            switch (intent.getAction()) {
                case PlayerEvent.ACTION_START:
                    startPlay(intent); break;
                case PlayerEvent.ACTION_CLOSE:
                    closePlay(); break;
                case PlayerEvent.ACTION_PAUSE:
                    if (sPlayer != null) sPlayer.pause(); break;
                case PlayerEvent.ACTION_RESUME:
                    if (sPlayer != null) sPlayer.resume(); break;
                case PlayerEvent.ACTION_TOGGLE:
                    // With no player yet, toggle starts playback instead. That works only if the
                    // intent carries EXTRA_TRACK, as PlayerIntent.toggle(context, track) provides;
                    // otherwise startPlay returns early.
                    if (sPlayer != null) {
                        sPlayer.toggle();
                    } else {
                        startPlay(intent);
                    }
                    break;
                case PlayerEvent.ACTION_SEEK:
                    if (sPlayer != null) sPlayer.seek(intent.getIntExtra(PlayerEvent.EXTRA_SEEK_PROGRESS, 0));
                    break;
                case PlayerEvent.ACTION_REWIND:
                    // Seconds are turned into milliseconds; for example, an extra of 15 becomes
                    // rewind(15000). With no extra, Config.DEFAULT_REWIND is used.
                    int rewindSecond = intent.getIntExtra(PlayerEvent.EXTRA_SECOND, Config.DEFAULT_REWIND);
                    if (sPlayer != null) sPlayer.rewind(rewindSecond * 1000);
                    break;
                case PlayerEvent.ACTION_FORWARD:
                    int forwardSecond = intent.getIntExtra(PlayerEvent.EXTRA_SECOND, Config.DEFAULT_FORWARD);
                    if (sPlayer != null) sPlayer.forward(forwardSecond * 1000);
                    break;
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (sPlayer != null) sPlayer.close();

        confirmDeleteNotification();

        getApplicationContext().unregisterReceiver(mReceiver);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A track lacking podcast or episode is ignored. Otherwise a pending connection is cancelled
     * and current playback stopped before the new source is set, so only one track is ever loaded.
     */
    private void startPlay(Intent intent) {
        EpisodeTrack track = intent.getParcelableExtra(PlayerEvent.EXTRA_TRACK);

        if (track == null || track.podcast == null || track.episode == null) {
            return;
        }

        if (sPlayer == null) {
            sPlayer = PodPlayer.getInstance(getApplicationContext());
        }
        if (sPlayer.isConnecting()) sPlayer.cancel();
        if (sPlayer.isPlaying()) sPlayer.stop();

        sPlayer.setDataSource(track);
        sPlayer.play();

        // Playback runs in the foreground, showing the player's notification under the shared ID.
        startForeground(PlayerNotification.PLAYER_NOTIFICATION_ID, sPlayer.getNotification());
    }

    private void closePlay() {
        if (sPlayer != null) sPlayer.close();

        // Removes the foreground notification before stopping; confirmDeleteNotification then
        // cancels the same ID once more.
        stopForeground(true);
        stopSelf(mStartID);

        confirmDeleteNotification();
    }

    private void confirmDeleteNotification() {
        Context context = getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);

        notificationManager.cancel(PlayerNotification.PLAYER_NOTIFICATION_ID);
    }
}
