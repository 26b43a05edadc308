/*
 * Fills the player's list with episode tracks, one row per track showing titles, month, day,
 * artwork and a status line. Each bind settles a play state, either by asking PlayerService
 * whether the episode is playing or from the first payload item, then styles the row and may start
 * a status animation held in one static JumpingBeans slot. Rows listened past
 * Config.LISTEN_COMPLETE_PERCENT are grayed, the rest get the normal colors. A tap pauses or
 * starts playback, and a long press asks to confirm deletion before deleting and posting
 * Episode.Deleted.
 */
package com.elrirex.radioinn.player;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jumpingbeans.JumpingBeans;
import com.elrirex.radioinn.Config;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.download.DownloadStatus;
import com.elrirex.radioinn.event.Episode;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.utils.Beautifier;
import com.elrirex.radioinn.utils.Broadcasting;
import com.elrirex.radioinn.utils.Compat;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.wrapper.Warhol;

import java.util.ArrayList;
import java.util.List;

public class PlayerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Static and shared by every row and every adapter instance, so it holds only the most recent
   * animation; each bind stops it first, which means rebinding any row stops the animation started
   * for another.
   */
  private static JumpingBeans beans;

  private Context mContext;
  /**
   * Held by reference, not copied; rows read it on every bind, so changes made to this list show
   * up on the next bind.
   */
  private ArrayList<EpisodeTrack> mTracks;
  private LayoutInflater mInflater;
  private int mThumbnailSize;
  /**
   * All five colors are resolved once here; ongoing() restores the first four and complete() uses
   * colorCompleted for every text view.
   */
  private final int colorPodcastTitle;
  private final int colorEpisodeTitle;
  private final int colorEpisodeMonth;
  private final int colorEpisodeDay;
  private final int colorCompleted;

  public PlayerListAdapter(Context context, ArrayList<EpisodeTrack> tracks) {
    mContext = context;
    mInflater = LayoutInflater.from(context);
    mThumbnailSize = Beautifier.getThumbnailSize(context);
    mTracks = tracks;

    colorPodcastTitle = Compat.color(context, R.color.player_podcast_title);
    colorEpisodeTitle = Compat.color(context, R.color.player_episode_title);
    colorEpisodeMonth = Compat.color(context, R.color.player_episode_month);
    colorEpisodeDay = Compat.color(context, R.color.player_episode_day);
    colorCompleted = Compat.color(context, R.color.player_episode_complete);
  }

  /**
   * Only swaps the reference and notifies nothing, so the caller has to trigger a RecyclerView
   * notify call for rows to rebind.
   */
  public void setTrackList(ArrayList<EpisodeTrack> tracks) {
    mTracks = tracks;
  }

  public EpisodeTrack getTrack(int position) {
    return mTracks.get(position);
  }

  @Override
  public int getItemCount() {
    return mTracks.size();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    return new ViewHolder(mInflater.inflate(R.layout.player_list_item, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    if(holder instanceof ViewHolder) {
      ((ViewHolder)holder).bind(getTrack(position));
    }
  }

  /**
   * Binds with a play status taken from the first payload item, so that the playback indicator
   * keeps its state while the list scrolls.
   *
   * Pass 1 for playing, 4 for connecting, or 0 for not playing.
   *
   * {@link ViewHolder#bind(EpisodeTrack, int)}
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payload) {
    // The first payload item is unboxed as an int state; with no payload, the full bind asks
    // PlayerService instead and so only ever yields playing or not playing.
    if(holder instanceof ViewHolder && payload != null && payload.size() > 0) {
      ((ViewHolder)holder).bind(getTrack(position), (int)payload.get(0));
    } else {
      ((ViewHolder)holder).bind(getTrack(position));
    }
  }

  private boolean isListenComplete(EpisodeTrack track) {
    // Integer percent of position over duration, which must exceed the threshold strictly:
    // position 900 of duration 1000 gives 90, complete only if the threshold is below 90. The
    // duration check keeps a zero duration from dividing by zero and counts such episodes as
    // ongoing.
    return track.episode.duration > 0 && track.episode.position * 100 / track.episode.duration > Config.LISTEN_COMPLETE_PERCENT;
  }

  /**
   * The episode is deleted only from the positive button; the adapter does not remove the track
   * from mTracks itself, so the row goes away only if a subscriber to Episode.Deleted refreshes
   * the list.
   */
  private void deleteEpisode(final EpisodeTrack track) {
    new AlertDialog.Builder(mContext)
      .setTitle(R.string.localized_delete)
      .setMessage(mContext.getString(R.string.delete_confirm, track.episode.title))
      .setCancelable(true)
      .setPositiveButton(R.string.localized_okay, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          // Deletes before posting, so subscribers reacting to the event already see the episode
          // gone.
          track.episode.delete(mContext, track.podcast.getId());
          EventBus.post(new Episode.Deleted(track.episode.getId()));
        }
      })
      .setNegativeButton(R.string.localized_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          dialogInterface.dismiss();
        }
      })
      .show();
  }

  protected class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    private static final int WAVE_DURATION = 1500;
    /**
     * With the wave option, each letter starts its jump this much later than the one before,
     * inside a loop lasting WAVE_DURATION.
     */
    private static final int CHAR_DELAY = 82;

    public TextView podcast;
    public TextView episode;
    public TextView month;
    public TextView day;
    public ImageView artwork;
    public TextView nowPlaying;

    /**
     * Replaced on every bind; the click handlers act on whatever track was bound last, which
     * matters because views are recycled.
     */
    public EpisodeTrack track;

    public ViewHolder(View view) {
      super(view);

      episode = (TextView) view.findViewById(R.id.player_episode_title);
      podcast = (TextView) view.findViewById(R.id.player_podcast_title);
      month = (TextView) view.findViewById(R.id.player_list_month);
      day = (TextView) view.findViewById(R.id.player_list_day);
      artwork = (ImageView) view.findViewById(R.id.player_list_artwork);
      nowPlaying = (TextView) view.findViewById(R.id.player_now_playing);

      itemView.setOnClickListener(this);
      itemView.setOnLongClickListener(this);
    }

    public void bind(EpisodeTrack track) {
      bind(track, PlayerService.isPlaying(track.episode.getId()) ? 1 : 0);
    }

    public void bind(EpisodeTrack track, int state) {
      // Stops the shared animation before this row may start its own, so a recycled view does not
      // keep animating text from a former row.
      if(beans != null) {
        beans.stopJumping();
      }

      this.track = track;

      episode.setText(this.track.episode.title);
      podcast.setText(this.track.podcast.title);
        month.setText(this.track.episode.month);
      day.setText(String.valueOf(this.track.episode.day));
      // Streaming is shown unless the download is DONE; the connecting case overwrites this text
      // below.
      nowPlaying.setText(this.track.episode.status == DownloadStatus.DONE ?
                          R.string.player_now_playing : R.string.player_now_streaming);

      switch(state) {
        // playing
        case 1:
          nowPlaying.setVisibility(View.VISIBLE);
          episode.setTypeface(null, Typeface.BOLD);
          podcast.setTypeface(null, Typeface.BOLD);

          // Animates every character of the status text as a wave, repeated five times and then
          // left still.
          beans = JumpingBeans.with(nowPlaying)
            .makeTextJump(0, nowPlaying.getText().length())
            .setIsWave(true)
            .setWavePerCharDelay(CHAR_DELAY)
            .setLoopDuration(WAVE_DURATION)
            .setRepeatCount(5)
            .build();
          break;
        // connecting
        case 4:
          // Replaces the playing or streaming text, and the dots below are appended to this new
          // text.
          nowPlaying.setText(R.string.player_now_connecting);
          nowPlaying.setVisibility(View.VISIBLE);
          episode.setTypeface(null, Typeface.NORMAL);
          podcast.setTypeface(null, Typeface.NORMAL);

          beans = JumpingBeans.with(nowPlaying)
            .appendJumpingDots()
            .build();
          break;
        // Covers 0 and any other unknown value: status hidden and titles in normal weight.
        default:
          nowPlaying.setVisibility(View.GONE);
          episode.setTypeface(null, Typeface.NORMAL);
          podcast.setTypeface(null, Typeface.NORMAL);
          break;
      }

      // Both branches set every color, filter and alpha, which recycled views need so a grayed row
      // does not pass its look on to an unfinished one.
      if(isListenComplete(this.track)) {
        complete();
      } else {
        ongoing();
      }

      // Loaded at the thumbnail size computed once in the constructor, with the placeholder shown
      // until the image arrives.
      Warhol.load(
        mContext,
        artwork,
        this.track.podcast.artwork,
        R.drawable.artwork_placeholder,
        mThumbnailSize
      );
    }

    public void complete() {
      ColorMatrix matrix = new ColorMatrix();
      // Saturation 0 strips all color, and the 0.7 alpha below dims the artwork further.
      matrix.setSaturation(0);
      ColorMatrixColorFilter grayscale = new ColorMatrixColorFilter(matrix);

      artwork.setColorFilter(grayscale);
      artwork.setAlpha(0.7f);

      podcast.setTextColor(colorCompleted);
      episode.setTextColor(colorCompleted);
      month.setTextColor(colorCompleted);
      day.setTextColor(colorCompleted);
    }

    public void ongoing() {
      artwork.setColorFilter(null);
      artwork.setAlpha(1f);

      podcast.setTextColor(colorPodcastTitle);
      episode.setTextColor(colorEpisodeTitle);
      month.setTextColor(colorEpisodeMonth);
      day.setTextColor(colorEpisodeDay);
    }

    @Override
    public void onClick(View view) {
      // Works as a toggle: pause if this very episode is playing, otherwise start this track, even
      // when another episode is playing.
      if(PlayerService.isPlaying(track.episode.getId())) {
        Broadcasting.playerPause(mContext);
      } else {
        Executor.play(mContext, track);
      }
    }

    @Override
    public boolean onLongClick(View view) {
      deleteEpisode(track);
      // Consumes the long press, so releasing the row does not also tap it.
      return true;
    }
  }
}
