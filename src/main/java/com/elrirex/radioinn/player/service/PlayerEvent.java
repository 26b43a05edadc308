/*
 * Shared string keys and one constant used between the player service and its senders. The ACTION_
 * strings are command actions that PlayerService handles in onStartCommand. REQ_SLEEP is instead a
 * broadcast caught by the service's registered receiver. The dotted names are broadcast actions,
 * and the EXTRA_ names are intent extra keys.
 */
package com.elrirex.radioinn.player.service;

public class PlayerEvent {
    public static final String ACTION_START = "PLAYER_ACTION_START";
    public static final String ACTION_PAUSE = "PLAYER_ACTION_PAUSE";
    public static final String ACTION_RESUME = "PLAYER_ACTION_RESUME";
    public static final String ACTION_TOGGLE = "PLAYER_ACTION_TOGGLE";
    public static final String ACTION_SEEK = "PLAYER_ACTION_SEEK";
    public static final String ACTION_REWIND = "PLAYER_ACTION_REWIND";
    public static final String ACTION_FORWARD = "PLAYER_ACTION_FORWARD";
    public static final String ACTION_CLOSE = "PLAYER_ACTION_CLOSE";
    /**
     * Sent as a broadcast, not a service command; the service's receiver stops playback when it
     * arrives.
     */
    public static final String REQ_SLEEP  = "PLAYER_REQ_SLEEP";

    public static final String TRACK_CHANGED = "com.elrirex.player.TRACK_CHANGED";
    public static final String STATUS_CHANGED = "com.elrirex.player.STATUS_CHANGED";
    public static final String POSITION_UPDATE = "com.elrirex.player.POSITION_UPDATE";
    public static final String BUFFER_UPDATE = "com.elrirex.player.BUFFER_UPDATE";
    public static final String UPDATE_WIDGET = "com.elrirex.player.UPDATE_WIDGET";

    public static final String EXTRA_TRACK = "track";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_EPISODE_ID = "id";
    public static final String EXTRA_BUFFER_PERCENT = "percent";
    /**
     * A count of seconds; the service multiplies it by 1000 before calling rewind or forward on
     * the player.
     */
    public static final String EXTRA_SECOND = "second";
    /**
     * Passed unchanged to the player's seek; it reads as 0 when absent.
     */
    public static final String EXTRA_SEEK_PROGRESS = "seek_progress";

    /**
     * Compared with the "state" extra of ACTION_HEADSET_PLUG; a match pauses playback.
     */
    public static final int HEADSET_UNPLUGED = 0;
}
