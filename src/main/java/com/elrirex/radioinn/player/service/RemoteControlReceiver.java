package com.elrirex.radioinn.player.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.elrirex.radioinn.Config;
import com.elrirex.radioinn.player.PlayerHelper;
import com.elrirex.radioinn.utils.Broadcasting;

/**
 * Turns media-button key presses into player commands. Only the press (ACTION_DOWN) acts, so a
 * press and its release give one command. Previous and next act as rewind and forward when the
 * "use_convenient" setting is on, and do nothing otherwise.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                Broadcasting.playerToggle(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                Broadcasting.playerResume(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                Broadcasting.playerPause(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                Broadcasting.playerStop(context);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (!isUsingConvenience(context)) break;
                // no break; previous rewinds
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                Broadcasting.playerRewind(context, PlayerHelper.getSecRewind(context));
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (!isUsingConvenience(context)) break;
                // no break; next forwards
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                Broadcasting.playerForward(context, PlayerHelper.getSecForward(context));
                break;
        }
    }

    private static boolean isUsingConvenience(Context context) {
        return context.getSharedPreferences(Config.PREFERENCE_SETTING, Context.MODE_PRIVATE)
                .getBoolean(Config.SETTING_USE_CONVENIENT, Config.DEFAULT_CONVENIENT);
    }
}
