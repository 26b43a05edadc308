/*
 * Compact player bar showing the current or last played episode with a play/pause button and a
 * playlist button. On attach it takes the track from PlayerService or the episode database, wires
 * its buttons, and subscribes to local player broadcasts and to the event bus, and detach removes
 * both subscriptions. Broadcasts update the shown track and the button state, while bus events
 * supply a new track or slide the artwork and playlist button as the player sheet opens or closes.
 */
package com.elrirex.radioinn.player;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.UI;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.wrapper.Warhol;
import com.squareup.otto.Subscribe;

public class DragHandle extends RelativeLayout {

  private TextView mPodcastTitle;
  private TextView mEpisodeTitle;
  private ImageView mArtwork;
  private ImageButton mPlay;
  private ImageButton mPlayList;

  private EpisodeTrack mTrack;
  // 0 = idle, 1 = playing, 2 = paused, 4 = connecting
  private int mStatus = 0;
  /**
   * Set from sheet events; while true, a connecting status starts no animation.
   */
  private boolean mPlayerOpen = false;
  /**
   * True only while the connecting animation runs, so a later status clears it exactly once.
   */
  private boolean mAnimating = false;

  public DragHandle(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // current track if playing, otherwise the last played one
    if (PlayerService.isPlaying()) {
      mStatus = 1;
      mTrack = PlayerService.getTrack();
    } else {
      mStatus = 0;
      mTrack = DatabaseEpisode.get(getContext()).last();
    }

    // Views are looked up and wired on each attach, so the track, icon and listeners are refreshed
    // whenever the bar is reattached.
    mPlay = (ImageButton) findViewById(R.id.drag_handle_play);
    mPlay.setImageResource(PlayerService.isPlaying() ? R.drawable.ic_handle_pause : R.drawable.ic_handle_play);
    mPlay.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Status 4 and any unlisted value match no case, so clicks are ignored while connecting.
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
    });

    mPlayList = (ImageButton) findViewById(R.id.drag_handle_play_list);
    mPlayList.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        EventBus.post(new UI.PlayListStatusChanged());
      }
    });

    mArtwork = (ImageView) findViewById(R.id.drag_handle_podcast_artwork);
    mPodcastTitle = (TextView) findViewById(R.id.drag_handle_podcast_title);
    mEpisodeTitle = (TextView) findViewById(R.id.drag_handle_episode_title);
    // With no current or stored track, the titles and artwork keep their layout defaults.
    if (mTrack != null) {
      mPodcastTitle.setText(mTrack.podcast.title);
      mEpisodeTitle.setText(mTrack.episode.title);
      Warhol.load(getContext(), mArtwork, mTrack.podcast.artwork, R.drawable.artwork_placeholder_player);
    }

    LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver,
        Broadcasting.filter("com.elrirex.player.STATUS_CHANGED", "com.elrirex.player.TRACK_CHANGED"));
    EventBus.register(this);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
    EventBus.unregister(this);
  }

  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The episode id from the broadcast is compared with the shown episode, so an unchanged
      // track is not reloaded.
      int id = intent.getIntExtra("id", -1);
      switch (intent.getAction()) {
        case "com.elrirex.player.TRACK_CHANGED":
          if (mTrack == null || mTrack.episode.getId() != id) {
            // There is no break here, so a track change falls through and its status extra is also
            // applied.
            updateTrack(intent.getParcelableExtra("track"));
          }
        case "com.elrirex.player.STATUS_CHANGED":
          onStatusChanged(intent.getIntExtra("status", -1));
          break;
      }
    }
  };

  private void onStatusChanged(int status) {
    // Unknown statuses, such as the -1 default for a missing extra, change no view but are still
    // stored in mStatus, which then makes the play button do nothing.
    switch (status) {
      case 4:
        if (!mPlayerOpen) {
          mPlay.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.play_connecting));
          mAnimating = true;
        }
        break;
      case 0:
      case 2:
        if (mAnimating) {
          mAnimating = false;
          mPlay.clearAnimation();
        }
        mPlay.setImageResource(R.drawable.ic_handle_play);
        mEpisodeTitle.setSelected(false);
        break;
      case 1:
        if (mAnimating) {
          mAnimating = false;
          mPlay.clearAnimation();
        }
        mPlay.setImageResource(R.drawable.ic_handle_pause);
        mEpisodeTitle.setSelected(true);
        break;
    }
    mStatus = status;
  }

  /**
   * Expects a non-null track, since its episode fields are read; a missing podcast leaves its
   * title and artwork as they are.
   */
  private void updateTrack(EpisodeTrack track) {
    mTrack = track;
    mEpisodeTitle.setText(mTrack.episode.title);
    if (mTrack.podcast != null) {
      mPodcastTitle.setText(mTrack.podcast.title);
      Warhol.load(getContext(), mArtwork, mTrack.podcast.artwork, R.drawable.artwork_placeholder_player);
    }
  }

  @Subscribe
  public void onPlayerInit(UI.PlayerInit init) {
    updateTrack(init.track);
  }

  @Subscribe
  public void onPlayerDragStatusChanged(UI.PlayerSheet event) {
    // Both animations start from the current translation, so a reversal mid-slide continues from
    // where the view is.
    float startA = mArtwork.getTranslationX();
    // When the sheet opens, the artwork moves left by the offset and the playlist button returns
    // to 0; when it closes, the artwork returns to 0 and the playlist button shifts right by the
    // offset.
    float endA = event.open ? -getResources().getDimension(R.dimen.player_handle_list_offset) : 0;
    float startP = mPlayList.getTranslationX();
    float endP = !event.open ? getResources().getDimension(R.dimen.player_handle_list_offset) : 0;

    ObjectAnimator.ofFloat(mArtwork, "translationX", startA, endA).setDuration(240).start();
    ObjectAnimator.ofFloat(mPlayList, "translationX", startP, endP).setDuration(240).start();
    mPlayerOpen = event.open;
  }
}
