package com.elrirex.radioinn.player.service;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.elrirex.radioinn.Config;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.player.PlayerHelper;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Path;
import com.elrirex.radioinn.wrapper.Warhol;

import java.io.IOException;

/**
 * The one player of the process, driven by PlayerService on the main thread. It plays one track
 * at a time, the downloaded file when there is one and the episode url otherwise, and reports
 * every change through the player broadcasts of Broadcasting.
 *
 * Status codes, shared with the views, the notification and the widget: 0 stopped, 1 playing,
 * 2 paused and 4 connecting, from play() until the MediaPlayer is prepared.
 */
public class PodPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {
    private static final int STATUS_STOPPED = 0;
    private static final int STATUS_PLAYING = 1;
    private static final int STATUS_PAUSED = 2;
    private static final int STATUS_CONNECTING = 4;

    /**
     * POSITION_UPDATE is sent once a tick while playing; the position is stored every
     * SAVE_TICKS ticks, so at most 5 seconds are lost when the process dies.
     */
    private static final long TICK_INTERVAL = 1000;
    private static final int SAVE_TICKS = 5;
    /**
     * Volume while another app holds the focus with "can duck".
     */
    private static final float DUCK_VOLUME = 0.2f;

    private static PodPlayer sInstance;

    private Context mContext;
    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;
    private PlayerNotification mNotification;
    private PlayerRemoteControl mRemoteControl;
    private boolean mRemoteControlReady = false;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private EpisodeTrack mTrack;
    private int mStatus = STATUS_STOPPED;
    /**
     * The stored position the track starts from once prepared.
     */
    private int mStartPosition = 0;
    private int mTicks = 0;
    /**
     * Set when a transient focus loss paused playback, so the next focus gain resumes it.
     */
    private boolean mPausedByFocus = false;

    private Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            if (mStatus != STATUS_PLAYING || mMediaPlayer == null) {
                return;
            }

            int position = mMediaPlayer.getCurrentPosition();
            mTrack.episode.position = position;
            Broadcasting.playerPosition(mContext, mTrack.episode.getId(), position, mMediaPlayer.getDuration());

            if (++mTicks % SAVE_TICKS == 0) {
                DatabaseEpisode.get(mContext).updatePosition(mTrack, position);
            }

            mHandler.postDelayed(this, TICK_INTERVAL);
        }
    };

    public static synchronized PodPlayer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PodPlayer(context.getApplicationContext());
        }

        return sInstance;
    }

    private PodPlayer(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mNotification = new PlayerNotification(context);
        mRemoteControl = new PlayerRemoteControl(mAudioManager);
    }

    public boolean isPlaying() {
        return mStatus == STATUS_PLAYING;
    }

    public boolean isConnecting() {
        return mStatus == STATUS_CONNECTING;
    }

    public int getStatus() {
        return mStatus;
    }

    public EpisodeTrack getTrack() {
        return mTrack;
    }

    /**
     * Null until the first play(). PlayerService hands it to startForeground right after play().
     */
    public Notification getNotification() {
        return mNotification.getNotification();
    }

    /**
     * Only takes the track; play() opens it. The caller ends a pending connection or playback
     * first (cancel, stop).
     */
    public void setDataSource(EpisodeTrack track) {
        mTrack = track;
        mPausedByFocus = false;
    }

    /**
     * Opens the track from its stored position. The status is 4 and TRACK_CHANGED is sent at
     * once; onPrepared starts playback and reports 1.
     */
    public void play() {
        if (mTrack == null) {
            return;
        }

        mHandler.removeCallbacks(mTicker);

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Keeps the CPU running while the screen is off.
            mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
        } else {
            mMediaPlayer.reset();
        }

        // The notification is made before anything can fail, since PlayerService always passes
        // it to startForeground.
        Bitmap artwork = (mTrack.podcast.artwork != null) ? Warhol.get(mContext, mTrack.podcast.artwork) : null;
        mNotification.init(mContext, mTrack, Warhol.getNotification(mContext, artwork));

        mStartPosition = DatabaseEpisode.get(mContext).getPosition(mTrack.episode.url);
        mTrack.episode.position = mStartPosition;
        DatabaseEpisode.get(mContext).updateLastAccess(mTrack);

        try {
            mMediaPlayer.setDataSource(Path.getEpisodeUri(mTrack.podcast.getId(), mTrack.episode.url));
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.e("Radio inn", "[PodPlayer] play: " + e.getMessage());
            mMediaPlayer.reset();
            toStopped(mStartPosition);
            return;
        }

        requestAudioFocus();

        if (!mRemoteControlReady) {
            mRemoteControl.setUpRemoteControlClient(mContext);
            mRemoteControlReady = true;
        }
        mRemoteControl.setMetadata(mTrack, artwork);

        mStatus = STATUS_CONNECTING;
        Broadcasting.playerTrack(mContext, mTrack, mStatus);

        mMediaPlayer.prepareAsync();
    }

    public void pause() {
        if (mStatus != STATUS_PLAYING) {
            return;
        }

        mHandler.removeCallbacks(mTicker);
        mMediaPlayer.pause();

        int position = savePosition();
        mStatus = STATUS_PAUSED;
        Broadcasting.playerStatus(mContext, mTrack.episode.getId(), position, mStatus);
        mNotification.pause();
        mRemoteControl.setPlaybackState(mStatus);
    }

    public void resume() {
        if (mStatus != STATUS_PAUSED) {
            return;
        }

        mPausedByFocus = false;
        requestAudioFocus();
        mMediaPlayer.start();

        mStatus = STATUS_PLAYING;
        Broadcasting.playerStatus(mContext, mTrack.episode.getId(), mStatus);
        mNotification.resume();
        mRemoteControl.setPlaybackState(mStatus);
        startTicking();
    }

    /**
     * Playing pauses and paused resumes. Stopped plays the current track again; connecting does
     * nothing, as on the player's own buttons.
     */
    public void toggle() {
        switch (mStatus) {
            case STATUS_STOPPED:
                play(); break;
            case STATUS_PLAYING:
                pause(); break;
            case STATUS_PAUSED:
                resume(); break;
        }
    }

    /**
     * Stores the position and leaves the notification with a start button for this track.
     */
    public void stop() {
        switch (mStatus) {
            case STATUS_CONNECTING:
                cancel();
                break;
            case STATUS_PLAYING:
            case STATUS_PAUSED:
                halt();
                break;
            default:
                return;
        }

        mNotification.stop(mTrack);
    }

    /**
     * Ends a connection that is still preparing. The stored position is left as it was.
     */
    public void cancel() {
        if (mStatus != STATUS_CONNECTING) {
            return;
        }

        mMediaPlayer.reset();
        toStopped(mStartPosition);
    }

    /**
     * Stops and releases everything: the MediaPlayer, the audio focus and the notification. A
     * later play() makes a new MediaPlayer.
     */
    public void close() {
        if (mStatus == STATUS_CONNECTING) {
            cancel();
        } else if (mStatus == STATUS_PLAYING || mStatus == STATUS_PAUSED) {
            halt();
        }

        mHandler.removeCallbacks(mTicker);

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mAudioManager.abandonAudioFocus(this);
        mNotification.cancel();
    }

    /**
     * progress is 0 to 1000 of the duration, the scale of the player slider.
     */
    public void seek(int progress) {
        if (mStatus != STATUS_PLAYING && mStatus != STATUS_PAUSED) {
            return;
        }

        int duration = mMediaPlayer.getDuration();
        seekTo((int) ((long) duration * progress / 1000), duration);
    }

    public void rewind(int millisecond) {
        if (mStatus != STATUS_PLAYING && mStatus != STATUS_PAUSED) {
            return;
        }

        seekTo(mMediaPlayer.getCurrentPosition() - millisecond, mMediaPlayer.getDuration());
    }

    public void forward(int millisecond) {
        if (mStatus != STATUS_PLAYING && mStatus != STATUS_PAUSED) {
            return;
        }

        seekTo(mMediaPlayer.getCurrentPosition() + millisecond, mMediaPlayer.getDuration());
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mStatus != STATUS_CONNECTING) {
            return;
        }

        int duration = mediaPlayer.getDuration();
        if (duration > 0) {
            mTrack.episode.duration = duration;
        }

        // A track heard to the end (past LISTEN_COMPLETE_PERCENT, as the play list greys it out)
        // starts again from the beginning instead of completing at once.
        if (duration > 0 && (long) mStartPosition * 100 / duration > Config.LISTEN_COMPLETE_PERCENT) {
            mStartPosition = 0;
        }
        if (mStartPosition > 0) {
            mediaPlayer.seekTo(mStartPosition);
        }
        mTrack.episode.position = mStartPosition;

        mediaPlayer.start();

        mStatus = STATUS_PLAYING;
        Broadcasting.playerStatus(mContext, mTrack.episode.getId(), mStatus);
        mNotification.play();
        mRemoteControl.setPlaybackState(mStatus);
        startTicking();
    }

    /**
     * The whole duration is stored, so the episode counts as listened to.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mStatus != STATUS_PLAYING) {
            return;
        }

        mHandler.removeCallbacks(mTicker);

        int position = mediaPlayer.getDuration();
        mTrack.episode.position = position;
        DatabaseEpisode.get(mContext).updatePosition(mTrack, position);

        toStopped(position);
        mNotification.stop(mTrack);
    }

    /**
     * A failed connection or playback ends stopped, at the last position the ticks stored.
     * Returning true keeps onCompletion from following.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e("Radio inn", "[PodPlayer] onError: " + what + ", " + extra);

        if (mTrack == null || mStatus == STATUS_STOPPED) {
            return true;
        }

        mHandler.removeCallbacks(mTicker);
        mediaPlayer.reset();

        toStopped(mTrack.episode.position);
        mNotification.stop(mTrack);

        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (mTrack != null) {
            Broadcasting.playerBuffer(mContext, mTrack.episode.getId(), percent);
        }
    }

    /**
     * A loss pauses. After a transient loss the gain resumes; a "can duck" loss lowers the
     * volume unless the "keep_volume" setting is on, and the gain restores it.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                mPausedByFocus = false;
                pause();
                mAudioManager.abandonAudioFocus(this);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mStatus == STATUS_PLAYING) {
                    pause();
                    mPausedByFocus = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mMediaPlayer != null && !PlayerHelper.keepVolume(mContext)) {
                    mMediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                if (mPausedByFocus) {
                    mPausedByFocus = false;
                    resume();
                }
                break;
        }
    }

    private void requestAudioFocus() {
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void startTicking() {
        mTicks = 0;
        mHandler.removeCallbacks(mTicker);
        mHandler.post(mTicker);
    }

    /**
     * Clamped to 0..duration. The new position is sent at once, so the times follow while paused.
     */
    private void seekTo(int position, int duration) {
        position = Math.max(0, Math.min(position, duration));

        mMediaPlayer.seekTo(position);
        mTrack.episode.position = position;
        Broadcasting.playerPosition(mContext, mTrack.episode.getId(), position, duration);
    }

    private int savePosition() {
        int position = mMediaPlayer.getCurrentPosition();

        mTrack.episode.position = position;
        DatabaseEpisode.get(mContext).updatePosition(mTrack, position);

        return position;
    }

    /**
     * Ends playing or paused playback with its position stored. The notification is left to the
     * caller.
     */
    private void halt() {
        mHandler.removeCallbacks(mTicker);

        int position = savePosition();
        mMediaPlayer.stop();

        toStopped(position);
    }

    /**
     * Status 0, sent with the position so the play list keeps it, and the focus given back.
     */
    private void toStopped(int position) {
        mPausedByFocus = false;
        mStatus = STATUS_STOPPED;

        Broadcasting.playerStatus(mContext, mTrack.episode.getId(), position, mStatus);
        mRemoteControl.setPlaybackState(mStatus);
        mAudioManager.abandonAudioFocus(this);
    }
}
