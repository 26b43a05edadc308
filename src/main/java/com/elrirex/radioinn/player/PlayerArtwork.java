/*
 * Sleep timer control on the player artwork. A popup offers preset durations or a custom value
 * from a dialog, and choosing one stores an alarm time through PlayerHelper, swaps the sleep
 * button for a countdown, and starts a self-repeating handler that redraws the remaining time each
 * second. Tapping the countdown, or a PLAYER_REQ_SLEEP broadcast, clears the alarm and restores
 * the button. Attach and detach register and remove the receiver, the bus subscription and the
 * ticking.
 */
package com.elrirex.radioinn.player;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.SettingValueDialog;
import com.elrirex.radioinn.event.EventBus;
import com.elrirex.radioinn.event.UI;
import com.elrirex.radioinn.utils.Media;
import com.squareup.otto.Subscribe;

public class PlayerArtwork extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

  private ImageButton mSleep;
  private ListPopupWindow mListPopupWindow;
  private TextView mCountDown;

  private boolean mPanelOpen = false;
  /**
   * Absolute alarm time in epoch milliseconds, -1 until one is set or restored.
   */
  private long mAlarmTime = -1;

  /**
   * Minutes by popup position; position 0 opens the custom dialog instead of reading this table.
   */
  private static final int[] MINUTES = {0, 30, 15, 5};

  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if ("PLAYER_REQ_SLEEP".equals(intent.getAction())) {
        // On this action the stored alarm is deleted and the view returns to the sleep button.
        Toast.makeText(context, R.string.sleep_alarm_toast, Toast.LENGTH_LONG).show();
        clearAlarm();
        mCountDown.setVisibility(GONE);
        mSleep.setVisibility(VISIBLE);
      }
    }
  };

  @SuppressLint("HandlerLeak")
  private Handler mSleepTimer = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Clamped at 0, so a countdown still shown after the alarm time reads zero instead of going
      // negative.
      long diff = Math.max(0, mAlarmTime - System.currentTimeMillis());
      mCountDown.setText(Media.decorateTime((int) diff));
      // Reschedules itself every second until clearAlarm or a detach removes message 0.
      mSleepTimer.sendEmptyMessageDelayed(0, 1000);
    }
  };

  public PlayerArtwork(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public void onFinishInflate() {
    super.onFinishInflate();
    mCountDown = (TextView) findViewById(R.id.player_sleep_countdown);
    mSleep = (ImageButton) findViewById(R.id.player_sleep);

    mListPopupWindow = new ListPopupWindow(getContext());
    mListPopupWindow.setAdapter(new ArrayAdapter<>(getContext(), R.layout.player_sleep_time_item,
        getResources().getStringArray(R.array.player_sleep_time)));
    mListPopupWindow.setAnchorView(mSleep);
    mListPopupWindow.setWidth((int) getResources().getDimension(R.dimen.player_sleep_time_width));
    mListPopupWindow.setHeight((int) getResources().getDimension(R.dimen.player_sleep_time_height));
    mListPopupWindow.setModal(true);
    mListPopupWindow.setOnItemClickListener(this);

    mCountDown.setOnClickListener(this);
    mSleep.setOnClickListener(this);

    // Restores the countdown when PlayerHelper still holds an alarm from earlier.
    if (PlayerHelper.hasAlarm(getContext())) {
      mSleep.setVisibility(GONE);
      mCountDown.setVisibility(VISIBLE);
      mAlarmTime = PlayerHelper.getAlarmTime(getContext());
      mSleepTimer.sendEmptyMessage(0);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    getContext().registerReceiver(mReceiver, new IntentFilter("PLAYER_REQ_SLEEP"));
    EventBus.register(this);
    // Restarts a countdown that onDetachedFromWindow stopped.
    if (mCountDown.getVisibility() == VISIBLE && !mSleepTimer.hasMessages(0)) {
      // The hasMessages check keeps a single ticking chain, since each handled message posts one
      // more and a second chain would run alongside it.
      mSleepTimer.sendEmptyMessage(0);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // This must pair with the registration in onAttachedToWindow, because unregistering a receiver
    // that is not registered throws.
    getContext().unregisterReceiver(mReceiver);
    EventBus.unregister(this);
    mSleepTimer.removeMessages(0);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.player_sleep:
        mListPopupWindow.show();
        break;
      case R.id.player_sleep_countdown:
        clearAlarm();
        mCountDown.setVisibility(GONE);
        mSleep.setVisibility(VISIBLE);
        break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // Position 0 asks for a custom minute count, and the alarm is set only if the dialog holds a
    // value above 0 when it is dismissed.
    if (position == 0) {
      final SettingValueDialog dialog = new SettingValueDialog(getContext(), "sleep_time");
      dialog.show();
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
          int value = dialog.getValue();
          if (value > 0) {
            setAlarm(value);
            mCountDown.setVisibility(VISIBLE);
            mSleep.setVisibility(GONE);
          }
        }
      });
    } else {
      setAlarm(MINUTES[position]);
      mCountDown.setVisibility(VISIBLE);
      mSleep.setVisibility(GONE);
    }
    // The popup closes right away, before any custom dialog is dismissed.
    mListPopupWindow.dismiss();
  }

  @Subscribe
  public void onPlayerStateChanged(final UI.PlayerSheet event) {
    // Records the sheet state 16 ms later on this view's message queue, and the flag changes only
    // when the state actually flips.
    postDelayed(new Runnable() {
      @Override
      public void run() {
        if (event.open && !mPanelOpen) {
          mPanelOpen = true;
        } else if (!event.open && mPanelOpen) {
          mPanelOpen = false;
        }
      }
    }, 16);
  }

  private void setAlarm(long minutes) {
    // For example, 15 minutes gives now plus 15 × 60 × 1000 = 900000 ms, and the long suffixes
    // keep the product in long arithmetic.
    mAlarmTime = System.currentTimeMillis() + minutes * 60l * 1000l;
    // Sends message 0 at once so the countdown text appears before the first one-second delay.
    mSleepTimer.sendEmptyMessage(0);
    PlayerHelper.setAlarm(getContext(), mAlarmTime);
  }

  private void clearAlarm() {
    // Stops the ticking and deletes the stored alarm; callers swap the countdown and sleep button
    // themselves.
    mSleepTimer.removeMessages(0);
    PlayerHelper.deleteAlarm(getContext());
  }
}
