/*
 * Shows a non-cancelable prompt asking the user to share or rate the app, with an extra messenger
 * share button when that package is installed. The dialog guesses that the user acted by watching
 * window focus. If focus comes back more than 10 seconds after the previous focus change away, it
 * marks the user as recommended by storing "never_recommend" as false. Rules reads that flag to
 * stop future prompts. Every dismiss logs a tracking event with 1 or 0 for that outcome.
 */
package com.elrirex.radioinn.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Packages;
import com.elrirex.radioinn.wrapper.Tracer;

public class RecommendDialog extends Dialog implements View.OnClickListener {
    /**
     * Reported by dismiss and set only by setHasRecommend.
     */
    private boolean mRecommended = false;
    /**
     * Holds the hasFocus value from the previous focus change.
     */
    private boolean mLastFocus = false;
    /**
     * Holds the time of the previous focus change. 0 means none has happened yet.
     */
    private long mLeaveTime  = 0;

    public RecommendDialog(Context context) {
        super(context);

        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.dialog_recommender);
        // Back presses and outside touches no longer cancel the dialog, which is why onKeyDown
        // handles back itself.
        super.setCancelable(false);

        // Targeted Distribution //
        if (Packages.isInstalled(context, "com.kakao.talk")) {
            // Made visible and clickable only when that messenger is installed.
            findViewById(R.id.recommend_kakao).setVisibility(View.VISIBLE);
            findViewById(R.id.recommend_kakao).setOnClickListener(this);
        }
        findViewById(R.id.recommend_share).setOnClickListener(this);
        findViewById(R.id.recommend_rate).setOnClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Example: focus lost at t=0 is recorded as false, and any focus change at t=12s gives
        // 12,000 > 10,000, so the user is marked. A return within 10 seconds is not counted.
        // mLeaveTime != 0 skips the first call.
        if (mLeaveTime != 0 && mLastFocus == false &&
                (System.currentTimeMillis() - mLeaveTime) > 1000 * 10) {
            setHasRecommend();
        }

        // Recorded on every call, so each check compares only against the previous focus change.
        mLastFocus = hasFocus;
        mLeaveTime = System.currentTimeMillis();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // This runs after every dismiss path (back key, or any caller), so the share event is
        // logged each time the prompt closes.
        Tracer.event(getContext(), "Event", "Event-share", mRecommended ? 1L : 0L);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Needed because setCancelable(false) blocks the default back handling.
            dismiss();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();
        switch (v.getId()) {
            // This and the share case format the same string resource with the app's store page,
            // built from getPackageName().
            case R.id.recommend_kakao:
                Executor.shareKakao(context, context.getString(R.string.share_radio_inn,
                        "http://play.google.com/store/apps/details?id=" + context.getPackageName()),
                        "https://lh3.ggpht.com/eSdsMX6dQbXmCVQfG7hlYQBuwYrG4-2rI3vPYAq0KW1_HfnCHL0-9bXPPSmP04andg",
                        512,
                        250);
                break;
            case R.id.recommend_rate:
                Executor.rate(context);
                break;
            case R.id.recommend_share:
                Executor.share(context, context.getString(R.string.share_radio_inn,
                        "http://play.google.com/store/apps/details?id=" + context.getPackageName()));
                break;
        }
    }

    /**
     * Stores false, which makes Rules.isRequired return false on every later check.
     */
    private void setHasRecommend() {
        SharedPreferences shared = getContext().getSharedPreferences("environment",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean("never_recommend", false);
        editor.apply();

        mRecommended = true;
    }
}
