/*
 * Hosts the player's two-page pager and the large artwork image, keeping the image in step with
 * the current track. The first track comes from PlayerService when it is playing, else the
 * database's last episode; later ones come from TRACK_CHANGED broadcasts and PlayerInit events,
 * and Feed.Artworked events whose URL matches the track's podcast reload the image. Pager
 * scrolling becomes ListOpacity events and page selection becomes PlayerPageChanged, which
 * PlayerPanel uses to lock the sheet. PlayListStatusChanged flips the page, and each opened sheet
 * sends a "player" screen view to analytics.
 */
package com.elrirex.radioinn.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.Feed;
import com.elrirex.radioinn.event.UI;
import com.elrirex.radioinn.player.service.PlayerService;
import com.elrirex.radioinn.utils.Display;
import com.elrirex.radioinn.view.TraceApplication;
import com.elrirex.radioinn.wrapper.Warhol;
import com.squareup.otto.Subscribe;

public class PlayerWrapper extends RelativeLayout {
  private ImageView mArtwork;
  private ViewPager mPager;
  private EpisodeTrack mTrack;

  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if("com.elrirex.player.TRACK_CHANGED".equals(intent.getAction())) {
        // A broadcast without the extra leaves mTrack null, and the image then keeps its last
        // artwork.
        mTrack = intent.getParcelableExtra("track");

        if(mTrack != null && mTrack.podcast != null) {
          Warhol.load(
            getContext(),
            mArtwork,
            mTrack.podcast.artwork,
            R.drawable.artwork_placeholder_player
          );
        }
      }
    }
  };

  public PlayerWrapper(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    mPager = (ViewPager) findViewById(R.id.player_pagers);
    mPager.setAdapter(new PlayerPagerAdapter(LayoutInflater.from(getContext())));
    mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      // Screen width, read once when the listener is created, is used as the width of one page.
      private int mWidth = Display.getWidth(getContext());
      private static final int MAX_ALPHA = 255;

      @Override
      public void onPageScrolled(int position, float offset, int offsetPixel) {
        if(offsetPixel != 0) {
          // Maps the drag offset onto 0–255: on a 1080px screen, an offset of 540 gives 540 * 255
          // / 1080 = 127. A zero offset posts nothing, and settled pages are handled by
          // onPageSelected.
          int alpha = offsetPixel * MAX_ALPHA / mWidth;
          EventBus.post(new UI.ListOpacity(alpha));
        }
      }

      @Override public void onPageScrollStateChanged(int state) { }
      @Override public void onPageSelected(int position) {
        // Page 0 (artwork) posts opacity 0 and page 1 posts 255, matching the ends of the scroll
        // mapping.
        EventBus.post(new UI.ListOpacity(position == 0 ? 0 : MAX_ALPHA));
        EventBus.post(new UI.PlayerPageChanged(position));
      }
    });

    // The playing track comes first; otherwise the last episode stored in the database is shown,
    // which may be null.
    mTrack = PlayerService.isPlaying() ?
      PlayerService.getTrack() :
      DatabaseEpisode.get(getContext()).last();

    mArtwork = (ImageView) findViewById(R.id.player_artwork_holder);

    if(mTrack != null && mTrack.podcast != null) {
      Warhol.load(
        getContext(),
        mArtwork,
        mTrack.podcast.artwork,
        R.drawable.artwork_placeholder_player
      );
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    LocalBroadcastManager.getInstance(getContext())
      .registerReceiver(mReceiver, new IntentFilter("com.elrirex.player.TRACK_CHANGED"));

    EventBus.register(this);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    LocalBroadcastManager.getInstance(getContext())
      .unregisterReceiver(mReceiver);

    EventBus.unregister(this);
  }

  @Subscribe
  public void onPlayerInit(UI.PlayerInit init) {
    // PlayerPanel posts this only with a non-null track, and the track is used here without a null
    // check.
    mTrack = init.track;

    if(mTrack.podcast != null) {
      Warhol.load(
        getContext(),
        mArtwork,
        mTrack.podcast.artwork,
        R.drawable.artwork_placeholder_player
      );
    }
  }

  @Subscribe
  public void onPodcastArtworkNewed(Feed.Artworked event) {
    if(mTrack == null || mTrack.podcast == null) {
      return;
    }

    // Matched by the podcast's feed URL, then the image is loaded from the path carried by the
    // event.
    if(event.url != null && event.url.equals(mTrack.podcast.url)) {
      Warhol.load(
        getContext(),
        mArtwork,
        event.path,
        R.drawable.artwork_placeholder_player
      );
    }
  }

  @Subscribe
  public void onPlayListStatusChanged(UI.PlayListStatusChanged changed) {
    // toggle between the playlist page (1) and the artwork page (0)
    int page = mPager.getCurrentItem() == 1 ? 0 : 1;

    mPager.setCurrentItem(page);
  }

  @Subscribe
  public void onPlayerDragStatusChanged(UI.PlayerSheet event) {
    // The cast below requires the Activity's application to be TraceApplication; closing the sheet
    // sends nothing.
    if(event.open && getContext() != null && getContext() instanceof Activity) {
      Tracker tracker = ((TraceApplication) ((Activity) getContext()).getApplication()).getDefaultTracker();
      tracker.setScreenName("player");
      tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
  }
}
