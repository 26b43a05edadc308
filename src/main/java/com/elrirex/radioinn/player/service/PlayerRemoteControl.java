/*
 * Registers the app with AudioManager for media-button events and transport controls through the
 * RemoteControlClient API, then feeds it track metadata and the play state.
 * setUpRemoteControlClient must run first, because setMetadata uses the client without a null
 * check. setPlaybackState just returns until the client exists. Which keys are advertised depends
 * on a stored "use_convenient" setting.
 */
package com.elrirex.radioinn.player.service;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

import com.elrirex.radioinn.data.EpisodeTrack;

public class PlayerRemoteControl {
    private AudioManager mAudioManager;
    private RemoteControlClient mRemoteControlClient;
    private ComponentName mEventReceiver;

    public PlayerRemoteControl (AudioManager audioManager) {
        mAudioManager = audioManager;
    }

    public void setUpRemoteControlClient(Context context) {
        // Media-button broadcasts are routed to RemoteControlReceiver in this package.
        mEventReceiver = new ComponentName(context.getPackageName(), RemoteControlReceiver.class.getName());
        mAudioManager.registerMediaButtonEventReceiver(mEventReceiver);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mEventReceiver);

        // The broadcast explicitly targets that receiver, and the client fires it for
        // transport-control presses.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);

        int flags;
        // The setting defaults to true, so with nothing stored all eight keys are advertised,
        // including previous and next. Turning it off leaves six, with previous and next dropped.
        if (isUsingConvenience(context)) {
            flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                    RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
                    RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD;
        } else {
            flags = RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD;
        }

        mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
        mRemoteControlClient.setTransportControlFlags(flags);
        mAudioManager.registerRemoteControlClient(mRemoteControlClient);
    }

    public void setMetadata(EpisodeTrack track, Bitmap artwork) {
        // Passing true clears earlier metadata, so fields a new track lacks do not linger from the
        // previous one.
        RemoteControlClient.MetadataEditor editor = mRemoteControlClient.editMetadata(true);

        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.podcast.owner);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.podcast.title);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.episode.title);
        editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, track.episode.duration);
        editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);

        editor.apply();
    }

    /**
     * Codes 0, 1 and 2 map to stopped, playing and paused; any other value leaves the client's
     * state unchanged.
     */
    public void setPlaybackState(int status) {
        if (mRemoteControlClient == null) {
            return;
        }

        switch (status) {
            case 0:
                mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED); break;
            case 1:
                mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING); break;
            case 2:
                mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED); break;
        }
    }

    public boolean isUsingConvenience(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);

        // Read from the private "setting" preferences file; a missing key counts as true.
        return preferences.getBoolean("use_convenient", true);
    }
}
