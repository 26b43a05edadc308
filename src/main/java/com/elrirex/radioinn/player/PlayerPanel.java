/*
 * A bottom sheet for the player that shows itself only while the database has a last episode,
 * checking at inflation and again on each download or streaming status broadcast, which also posts
 * PlayerInit with that track. Sheet state changes keep mOpen in step and are posted as PlayerSheet
 * events, and the handle toggles between expanded and collapsed. With mPage, these events decide
 * whether the sheet keeps its BottomSheetBehavior: it is detached while the sheet is open on page
 * 1. The receiver and bus subscription last from attach to detach.
 */
package com.elrirex.radioinn.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.EpisodeTrack;
import com.elrirex.radioinn.database.DatabaseEpisode;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.UI;
import com.elrirex.radioinn.utils.Broadcasting;
import com.squareup.otto.Subscribe;

public class PlayerPanel extends RelativeLayout {
  private BottomSheetBehavior mBottomSheet;
  private boolean mOpen = false;
  /**
   * Last page reported by PlayerPageChanged; 1 is the playlist page of the pager.
   */
  private int mPage = 0;

  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any other action in the status filter falls through unhandled.
      switch(intent.getAction()) {
        case "DOWNLOAD_STATUS_CHANGED":
        case "STREAMING_STATUS_CHANGED":
          EpisodeTrack track = DatabaseEpisode.get(getContext()).last();
          if(track == null) {
            setVisibility(GONE);
          } else {
            setVisibility(VISIBLE);
            EventBus.post(new UI.PlayerInit(track));
          }
          break;
      }
    }
  };

  public PlayerPanel(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    // BottomSheetBehavior.from throws unless this view's CoordinatorLayout params already carry a
    // BottomSheetBehavior, so the layout must declare one.
    mBottomSheet = BottomSheetBehavior.from(this);
    mBottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override
      public void onStateChanged(@NonNull View bottomSheet, int newState) {
        // Dragging and settling states leave mOpen unchanged; it moves only once the sheet has
        // come to rest fully expanded or collapsed.
        switch(newState) {
          case BottomSheetBehavior.STATE_EXPANDED:
            mOpen = true;
            EventBus.post(new UI.PlayerSheet(true));
            break;
          case BottomSheetBehavior.STATE_COLLAPSED:
            mOpen = false;
            EventBus.post(new UI.PlayerSheet(false));
            break;
        }
      }

      @Override
      public void onSlide(@NonNull View bottomSheet, float slideOffset) { }
    });

    if(findViewById(R.id.player_handle) != null) {
      findViewById(R.id.player_handle).setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          if(mOpen) {
            close();
          } else {
            open();
          }
        }
      });
    }

    // Only hides here; visibility comes back through the receiver once a status broadcast finds a
    // track.
    if(DatabaseEpisode.get(getContext()).last() == null) {
      setVisibility(GONE);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    LocalBroadcastManager.getInstance(getContext())
      .registerReceiver(mReceiver, Broadcasting.getEpsStatusFilter());

    EventBus.register(this);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    LocalBroadcastManager.getInstance(getContext())
      .unregisterReceiver(mReceiver);

    EventBus.unregister(this);
  }

  public boolean isOpen() {
    return mOpen;
  }

  public void open() {
    // The null check covers calls made before onFinishInflate has set the behavior.
    if(mBottomSheet != null && mBottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
      mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
  }

  public void close() {
    if(mBottomSheet != null && mBottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
      // Reattaches the behavior first, since it may have been removed while the sheet was open on
      // page 1.
      updateSheetBehavior(true);
      mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
  }

  public void updateSheetBehavior(boolean allow) {
    CoordinatorLayout.LayoutParams params =
      (CoordinatorLayout.LayoutParams)getLayoutParams();

    if(allow) {
      params.setBehavior(mBottomSheet);
    } else {
      params.setBehavior(null);
    }

    setLayoutParams(params);
  }

  @Subscribe
  public void onPlayerDragStatusChanged(UI.PlayerSheet status) {
    // mOpen is set before PlayerSheet is posted, so this sees the new state. The behavior stays
    // attached unless the sheet is open on page 1: open on page 1 gives false and detaches it,
    // while collapsed or open on page 0 gives true.
    updateSheetBehavior(!mOpen || mPage != 1);
  }

  @Subscribe
  public void onPlayerPageChanged(UI.PlayerPageChanged event) {
    // Same rule as for sheet events, applied with the newly selected page.
    mPage = event.page;
    updateSheetBehavior(!mOpen || mPage != 1);
  }
}
