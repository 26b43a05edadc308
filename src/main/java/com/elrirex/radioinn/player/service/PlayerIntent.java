/*
 * Builds the PendingIntents that notification views use to open MainActivity or send commands to
 * PlayerService. tailor picks the play-button target from a status code: a stopped player gets a
 * start intent that carries the track, and a playing or paused one gets a toggle. The
 * service-bound methods differ only in action and in whether they attach a track.
 */
package com.elrirex.radioinn.player.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elrirex.radioinn.MainActivity;
import com.elrirex.radioinn.data.EpisodeTrack;

/**
 * Every service PendingIntent here uses request code 0 and is told apart only by its action.
 * Extras are ignored in that match, so toggle(context) and toggle(context, track) resolve to the
 * same PendingIntent: toggle(context) keeps the extras it finds, and toggle(context, track)
 * replaces them with its track.
 */
public class PlayerIntent {
    /**
     * PlayerNotification.getDefaultIntent writes this same literal itself, so the two must be
     * changed together.
     */
    public static final String PLAYER_ACTION = "com.elrirex.radioinn.PLAYER_ACTION";

    public static PendingIntent launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(PLAYER_ACTION);

        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Status follows the 0 stopped, 1 playing, 2 paused codes used by PlayerRemoteControl; for
     * example, 2 gives toggle(context, track), and any value outside 0 to 2 returns null.
     */
    public static PendingIntent tailor(Context context, EpisodeTrack track, int status) {
        PendingIntent pendingIntent = null;

        switch (status) {
            case 0:
                pendingIntent = start(context, track); break;
            case 1:
            // Falls through to share the toggle branch; it needs no break because it is the last
            // case.
            case 2:
                pendingIntent = toggle(context, track);
        }

        return pendingIntent;
    }

    public static PendingIntent start(Context context, EpisodeTrack track) {
        Intent intent = new Intent(context.getApplicationContext(), PlayerService.class);
        intent.setAction(PlayerEvent.ACTION_START);
        intent.putExtra(PlayerEvent.EXTRA_TRACK, track);

        // FLAG_UPDATE_CURRENT swaps in this track's extras, so a reused start PendingIntent never
        // launches an older track.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent close(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), PlayerService.class);
        intent.setAction(PlayerEvent.ACTION_CLOSE);

        // Flag 0 keeps whatever PendingIntent already matches; close carries no extras, so nothing
        // can go stale.
        return PendingIntent.getService(context, 0, intent, 0);
    }

    public static PendingIntent toggle(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), PlayerService.class);
        intent.setAction(PlayerEvent.ACTION_TOGGLE);

        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * The track matters because the service handles ACTION_TOGGLE with no live player by calling
     * startPlay, which reads EXTRA_TRACK.
     */
    public static PendingIntent toggle(Context context, EpisodeTrack track) {
        Intent intent = new Intent(context.getApplicationContext(), PlayerService.class);
        intent.setAction(PlayerEvent.ACTION_TOGGLE);
        intent.putExtra(PlayerEvent.EXTRA_TRACK, track);

        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent rewind(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), PlayerService.class);
        intent.setAction(PlayerEvent.ACTION_REWIND);

        return PendingIntent.getService(context, 0, intent, 0);
    }

    public static PendingIntent forward(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), PlayerService.class);
        intent.setAction(PlayerEvent.ACTION_FORWARD);

        return PendingIntent.getService(context, 0, intent, 0);
    }
}
