/*
 * Owns the one ongoing player notification, built from custom RemoteViews. The compact layout has
 * close and play buttons, and from Jelly Bean on an expanded layout adds forward and rewind. init
 * builds the Notification and must run before play, pause, resume or stop can change the views.
 * Those four edit the stored views in place and then re-post them under PLAYER_NOTIFICATION_ID,
 * switching the play button's icon and, except in play, its click target. cancel removes the
 * notification by the same ID.
 */
package com.elrirex.radioinn.player.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;

public class PlayerNotification {
    /**
     * PlayerService uses this same ID for startForeground and confirmDeleteNotification, so all of
     * them refer to one notification.
     */
    public static final int PLAYER_NOTIFICATION_ID = 1032310;

    private NotificationManager mManager;
    /**
     * Used for the PendingIntents built in pause, resume and stop; init and the view builders take
     * their own context instead.
     */
    private Context mContext;

    private Notification mNotification;

    /**
     * The action must equal PlayerIntent.PLAYER_ACTION so that both paths reach MainActivity the
     * same way.
     */
    private static Intent getDefaultIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.elrirex.radioinn.PLAYER_ACTION");

        return intent;
    }

    public PlayerNotification (Context context) {
        mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        mContext = context;
    }

    /**
     * Each call replaces the stored Notification. The track needs non-null podcast and episode
     * because both layouts read their titles. A null artwork falls back to the placeholder.
     */
    public void init(Context context, EpisodeTrack track, Bitmap artwork) {
        mNotification = getBuilder(context).build();
        // Assigning contentView directly replaces the builder's standard layout with the custom
        // one.
        mNotification.contentView = getDefaultViews(context, track, artwork);

        // bigContentView exists only from API 16. Every update method repeats this check, so older
        // devices never touch it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mNotification.bigContentView = getExpandViews(context, track, artwork);
        }
    }

    public Notification getNotification() {
        return mNotification;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NotificationCompat.Builder getBuilder(Context context) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, getDefaultIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "player_channel");

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.notification_icon_player);
        // Not auto-cancelling and ongoing keep the notification in place when it is tapped or the
        // user clears notifications.
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setSound(null);

        return builder;
    }

    public RemoteViews getExpandViews(Context context, EpisodeTrack track, Bitmap artwork) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.player_notification_expand);

        views.setTextViewText(R.id.podcast_title, track.podcast.title);
        views.setTextViewText(R.id.episode_title, track.episode.title);

        if (artwork != null) {
            views.setImageViewBitmap(R.id.podcast_artwork, artwork);
        } else {
            views.setImageViewResource(R.id.podcast_artwork, R.drawable.artwork_placeholder_player);
        }

        views.setOnClickPendingIntent(R.id.player_close, PlayerIntent.close(context));
        // This is the trackless toggle, so by the matching rule on PlayerIntent it keeps any track
        // extras already attached to that PendingIntent.
        views.setOnClickPendingIntent(R.id.player_play, PlayerIntent.toggle(context));
        views.setOnClickPendingIntent(R.id.player_forward, PlayerIntent.forward(context));
        views.setOnClickPendingIntent(R.id.player_rewind, PlayerIntent.rewind(context));

        return views;
    }

    /**
     * The compact layout wires only close and play; forward and rewind exist only in the expanded
     * views.
     */
    public RemoteViews getDefaultViews(Context context, EpisodeTrack track, Bitmap artwork) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.player_notification_default);

        views.setTextViewText(R.id.podcast_title, track.podcast.title);
        views.setTextViewText(R.id.episode_title, track.episode.title);

        if (artwork != null) {
            views.setImageViewBitmap(R.id.podcast_artwork, artwork);
        } else {
            views.setImageViewResource(R.id.podcast_artwork, R.drawable.artwork_placeholder_player);
        }

        views.setOnClickPendingIntent(R.id.player_close, PlayerIntent.close(context));
        views.setOnClickPendingIntent(R.id.player_play, PlayerIntent.toggle(context));

        return views;
    }

    /**
     * Only the icon changes here; the click target keeps whatever was last set, which is the
     * toggle from init unless stop changed it.
     */
    public void play() {
        if (mNotification != null) {
            mNotification.contentView.setImageViewResource(R.id.player_play, R.drawable.noti_action_pause);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNotification.bigContentView.setImageViewResource(R.id.player_play, R.drawable.noti_action_pause);
            }
        }

        // Re-posting under the same ID replaces the shown notification; changes to the RemoteViews
        // reach the screen only through this call.
        mManager.notify(PLAYER_NOTIFICATION_ID, mNotification);
    }

    public void pause() {
        if (mNotification != null) {
            mNotification.contentView.setImageViewResource(R.id.player_play, R.drawable.noti_action_play);
            // Re-pointing the button to toggle undoes a start target left behind by stop.
            mNotification.contentView.setOnClickPendingIntent(R.id.player_play, PlayerIntent.toggle(mContext));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNotification.bigContentView.setImageViewResource(R.id.player_play, R.drawable.noti_action_play);
                mNotification.bigContentView.setOnClickPendingIntent(R.id.player_play, PlayerIntent.toggle(mContext));
            }
        }

        mManager.notify(PLAYER_NOTIFICATION_ID, mNotification);
    }

    /**
     * Same icon as play, but it also resets the click target, so resuming after stop gives a
     * working toggle again.
     */
    public void resume() {
        if (mNotification != null) {
            mNotification.contentView.setImageViewResource(R.id.player_play, R.drawable.noti_action_pause);
            mNotification.contentView.setOnClickPendingIntent(R.id.player_play, PlayerIntent.toggle(mContext));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNotification.bigContentView.setImageViewResource(R.id.player_play, R.drawable.noti_action_pause);
                mNotification.bigContentView.setOnClickPendingIntent(R.id.player_play, PlayerIntent.toggle(mContext));
            }
        }

        mManager.notify(PLAYER_NOTIFICATION_ID, mNotification);
    }

    public void stop(EpisodeTrack track) {
        if (mNotification != null) {
            mNotification.contentView.setImageViewResource(R.id.player_play, R.drawable.noti_action_play);
            // Tapping play after a stop sends ACTION_START with this track, so the service
            // restarts it from scratch.
            mNotification.contentView.setOnClickPendingIntent(R.id.player_play, PlayerIntent.start(mContext, track));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mNotification.bigContentView.setImageViewResource(R.id.player_play, R.drawable.noti_action_play);
                mNotification.bigContentView.setOnClickPendingIntent(R.id.player_play, PlayerIntent.start(mContext, track));
            }
        }

        mManager.notify(PLAYER_NOTIFICATION_ID, mNotification);
    }

    public void cancel() {
        mManager.cancel(PLAYER_NOTIFICATION_ID);
    }
}
