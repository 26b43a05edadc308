/*
 * A player control bar that keeps its play, rewind, forward and seek widgets in step with the
 * player service. At inflation it takes the service's current track if one is playing, or else the
 * last episode and saved position from the database. While attached, local broadcasts update
 * status, buffer and position, and event-bus messages swap the track or record whether the player
 * panel is open. Taps and slider drags go out as broadcasts, and long presses on rewind or forward
 * open a dialog that saves a new skip length. mStatus is shared between the broadcast handling and
 * the play button.
 */
package com.elrirex.radioinn.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.SettingValueDialog;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.UI;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Media;
import com.elrirex.radioinn.wrapper.Warhol;
import com.squareup.otto.Subscribe;

public class PlayerControl extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Registered only between onAttachedToWindow and onDetachedFromWindow, so none of these cases
     * run while the view is off screen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.elrirex.player.TRACK_CHANGED":
                    mTrack = intent.getParcelableExtra("track");
                    // A new track only moves the slider when it carries both a stored position and
                    // a duration; otherwise the slider keeps its last display until the next
                    // POSITION_UPDATE.
                    if (mTrack.episode.position > 0 && mTrack.episode.duration > 0)
                        onPositionUpdate(mTrack.episode.position, mTrack.episode.duration);
                    tint();
                    // falls through to the status handling
                case "com.elrirex.player.STATUS_CHANGED":
                    onStatusChanged(intent.getIntExtra("status", -1));
                    break;
                case "com.elrirex.player.BUFFER_UPDATE":
                    if (mControlSlider == null) {
                        return;
                    }

                    int percent = intent.getIntExtra("percent", 0);
                    // The percent is scaled to the 1000-step range that Media.getProgress is
                    // given, so 45 percent buffered becomes secondary progress 450.
                    mControlSlider.setSecondaryProgress(percent * 10);
                    break;
                case "com.elrirex.player.POSITION_UPDATE":
                    int position = intent.getIntExtra("position", 0);
                    int duration = intent.getIntExtra("duration", 0);
                    onPositionUpdate(position, duration);
                    break;
            }
        }
    };
    private ImageButton mControlPlay;
    private ImageButton mControlRewind;
    private ImageButton mControlForward;
    private SeekBar mControlSlider;
    private TextView mTimeCurrent;
    private TextView mTimeRemain;
    private TextView mSecToRewind;
    private TextView mSecToForward;
    private EpisodeTrack mTrack;
    private int mLastPosition = 0;
    /**
     * Player status as last reported; playerToNextStatus reads it to pick the play button's
     * action, and onFinishInflate sets it to 1 when the service is already playing.
     */
    private int mStatus = 0;
    private boolean mPlayerOpen = false;
    /**
     * True only while the connecting animation runs on the play button, so later status changes
     * clear the animation just once.
     */
    private boolean mAnimating = false;

    public PlayerControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // A playing service wins over the database, so the bar shows what is really playing;
        // otherwise the last episode comes back with its saved position.
        if (PlayerService.isPlaying()) {
            mTrack = PlayerService.getTrack();
            mStatus = 1;
        } else {
            mTrack = DatabaseEpisode.get(getContext()).last();
            if (mTrack != null && mTrack.episode != null) {
                mLastPosition = DatabaseEpisode.get(getContext()).getPosition(mTrack.episode.url);
            }
        }

        mControlPlay = (ImageButton) findViewById(R.id.player_play);
        mControlPlay.setOnClickListener(this);
        // Set here because the service sends no status broadcast to a view that was inflated after
        // playback started.
        if (mStatus == 1) {
            mControlPlay.setImageResource(R.drawable.selector_ic_player_pause);
        }
        mControlRewind = (ImageButton) findViewById(R.id.player_rewind);
        mControlRewind.setOnLongClickListener(this);
        mControlRewind.setOnClickListener(this);
        mControlForward = (ImageButton) findViewById(R.id.player_forward);
        mControlForward.setOnLongClickListener(this);
        mControlForward.setOnClickListener(this);

        mControlSlider = (SeekBar) findViewById(R.id.player_slider);
        // Drag events send at most one seek per 300 ms; release always sends the final value so
        // the last step of a drag is not lost to the throttle.
        mControlSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private long lastTime = 0;
            private static final long SKIP_DURATION = 300;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // With lastTime starting at 0 the first drag event always passes; events at 0, 100
                // and 350 ms after it send seeks at 0 and 350 only.
                if (fromUser && System.currentTimeMillis() - lastTime > SKIP_DURATION) {
                    Broadcasting.playerSeek(getContext(), progress);
                    lastTime = System.currentTimeMillis();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Broadcasting.playerSeek(getContext(), seekBar.getProgress());
            }
        });
        mTimeCurrent = (TextView) findViewById(R.id.player_time_current);
        mTimeRemain = (TextView) findViewById(R.id.player_time_remain);
        mSecToRewind = (TextView) findViewById(R.id.player_rewind_sec);
        mSecToForward = (TextView) findViewById(R.id.player_forward_sec);
        // Does nothing if neither the service nor the database gave a track, leaving the default
        // labels in place.
        updateTrack(mTrack);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Broadcast registration and EventBus registration must be undone as a pair in
        // onDetachedFromWindow, or the receiver and subscriber outlive the view.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, Broadcasting.getPlayerFilter());
        EventBus.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        EventBus.unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.player_play:
                // With no track loaded there is nothing to play, so the tap is ignored.
                if (mTrack == null) {
                    return;
                }
                playerToNextStatus();
                break;
            case R.id.player_rewind:
                // The skip length is read again on each tap, so a value saved by the long-press
                // dialog applies at once.
                Broadcasting.playerRewind(getContext(), PlayerHelper.getSecRewind(getContext()));
                break;
            case R.id.player_forward:
                Broadcasting.playerForward(getContext(), PlayerHelper.getSecForward(getContext()));
                break;
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.player_rewind: {
                final SettingValueDialog rewind = new SettingValueDialog(getContext(), "rewind");
                rewind.show();
                // The listener is attached after show(), yet it still fires on dismiss; on dismiss
                // the label and the stored seconds both take whatever value the dialog holds.
                rewind.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mSecToRewind.setText(rewind.getValue() + " secs");
                        PlayerHelper.setSecRewind(getContext(), rewind.getValue());
                    }
                });
                break;
            }
            case R.id.player_forward: {
                final SettingValueDialog forward = new SettingValueDialog(getContext(), "forward");
                forward.show();
                forward.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mSecToForward.setText(forward.getValue() + " secs");
                        PlayerHelper.setSecForward(getContext(), forward.getValue());
                    }
                });
                break;
            }
            default:
                return false;
        }

        // Returning true consumes the long press, so the same press does not also trigger onClick
        // and skip.
        return true;
    }

    private void playerToNextStatus() {
        // Status 0 starts the track through Executor, 1 sends a pause and 2 a resume; any other
        // status, such as 4 or -1, makes the tap do nothing.
        switch (mStatus) {
            case 0:
                Executor.playAudio(getContext(), mTrack);
                break;
            case 1:
                Broadcasting.playerPause(getContext());
                break;
            case 2:
                Broadcasting.playerResume(getContext());
                break;
        }
    }

    private void onStatusChanged(int status) {
        switch (status) {
            // The connecting animation only starts while the player panel is open, as reported by
            // onPlayerPanel.
            case 4:
                if (mPlayerOpen) {
                    mControlPlay.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.play_connecting));
                    mAnimating = true;
                }
                break;
            case 1:
                if (mAnimating) {
                    mAnimating = false;
                    mControlPlay.clearAnimation();
                }
                mControlPlay.setImageResource(R.drawable.selector_ic_player_pause);
                break;
            case 2:
            case 0:
                if (mAnimating) {
                    mAnimating = false;
                    mControlPlay.clearAnimation();
                }
                mControlPlay.setImageResource(R.drawable.selector_ic_player_play);
                break;
        }
        // Stored for every value, including -1 from a broadcast without a status, so the next tap
        // acts on whatever came last.
        mStatus = status;
    }

    private void onPositionUpdate(int pos, int dur) {
        mTimeCurrent.setText(Media.decorateTime(pos));
        // Remaining time is the duration minus the position: position 30000 with duration 90000
        // shows 60000.
        mTimeRemain.setText(Media.decorateTime(dur - pos));
        mControlSlider.setProgress(Media.getProgress(1000, pos, dur));
    }

    private void tint() {
        // -1 means no colour was found, and the slider keeps its default tint.
        int color = -1;

        if (mTrack != null && mTrack.podcast != null) {
            color = Warhol.getRepresentColor(getContext(), mTrack.podcast.artwork);
        }

        // The tint-list setters exist only from Lollipop on, so older devices keep the default
        // look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && color != -1) {
            ColorStateList state = ColorStateList.valueOf(color);
            mControlSlider.setThumbTintList(state);
            mControlSlider.setProgressTintList(state);
            mControlSlider.setSecondaryProgressTintList(state);
            // Clears buffered progress left from the previous track.
            mControlSlider.setSecondaryProgress(0);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateTrack(EpisodeTrack track) {
        if (track == null) {
            return;
        }

        // The saved position from onFinishInflate, or 0 after onTrackUpdate, sets the labels
        // before any position broadcast arrives.
        mTrack = track;
        mTimeCurrent.setText(Media.decorateTime(mLastPosition));
        mTimeRemain.setText(Media.decorateTime(mTrack.episode.duration - mLastPosition));
        showSeconds();
        mControlSlider.setSecondaryProgress(0);
        // Progress is set only when both the position and the duration are positive, so a fresh
        // episode leaves the slider where it is.
        if (mLastPosition > 0 && mTrack.episode.duration > 0)
            mControlSlider.setProgress(Media.getProgress(1000, mLastPosition, mTrack.episode.duration));
        if (mTrack.podcast != null) {
            tint();
        }
    }

    @Subscribe
    public void onTrackUpdate(UI.PlayerInit msg) {
        // A track from this event starts at the beginning, so the position restored at inflation
        // is not applied to it.
        mLastPosition = 0;
        updateTrack(msg.track);
    }

    @SuppressLint("SetTextI18n")
    private void showSeconds() {
        mSecToRewind.setText(PlayerHelper.getSecRewind(getContext()) + " secs");
        mSecToForward.setText(PlayerHelper.getSecForward(getContext()) + " secs");
    }

    @Subscribe
    public void onPlayerPanel(UI.PlayerSheet msg) {
        mPlayerOpen = msg.open;
        // Settings may have changed the seconds since the track was set.
        showSeconds();
    }
}
