/*
 * Drives SettingActivity and checks that each row reads from and writes to the private "setting"
 * preferences, and that the player helpers, the update alarm and outgoing intents follow those
 * values. start() destroys any earlier activity before building a new one, so a second start()
 * shows what was stored rather than what the open view holds. The static helpers resolves() and
 * installKakao() change the shadow package manager, so their effect appears only in an activity
 * started after they are called. tearDown assumes that every test has started an activity.
 */
package com.elrirex.radioinn;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elrirex.radioinn.player.PlayerHelper;
import com.elrirex.radioinn.utils.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private Application app;
    /**
     * Replaced on each start(); tearDown destroys the last one.
     */
    private ActivityController<SettingActivity> controller;

    @Before
    public void setUp() {
        Host.server();
        Host.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private SettingActivity start() {
        // Destroys the current activity first so that two activities never run at once and the new
        // one reads its values afresh.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        return controller.get();
    }

    private SharedPreferences setting() {
        // The same file and mode that AlarmTest reads, keyed as "forward", "use_convenient",
        // "keep_volume" and "auto_update" in these tests.
        return app.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /** Lets the given app take the intent, as an installed app would. */
    static void resolves(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The package name is built from the intent's scheme, e.g. a mailto intent gets
        // "app.for.mailto", so each registered intent gets its own taker.
        info.activityInfo.packageName = "app.for." + intent.getScheme();
        info.activityInfo.name = "Taker";
        // Marked default so that queries matching only default-category activities still find it.
        info.isDefault = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Installs the messenger app. */
    public static void installKakao() {
        PackageInfo kakao = new PackageInfo();
        kakao.packageName = "com.kakao.talk";
        // Registers the package by name only, which is enough for a check that asks whether the
        // package is installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kakao);
    }

    private static String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the value, types the text in SettingValueDialog and taps done. */
    private void edit(SettingActivity activity, int id, String typed) {
        // The tap opens the value dialog, and the latest dialog is then the one just shown.
        activity.findViewById(id).performClick();
        ShadowDialog.getLatestDialog().<EditText>findViewById(R.id.setting_value).setText(typed);
        ShadowDialog.getLatestDialog().findViewById(R.id.setting_value_done).performClick();
        // The result of the wait is not asserted, so a dialog that stays open surfaces only in the
        // later assertions.
        Host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showsTheVersionAndTheDefaults() {
        SettingActivity activity = start();
        // Defaults with nothing stored: 20 s forward, 10 s back, convenience on, keep-volume off
        // and auto-update on.
        assertEquals("v 1.0", text(activity, R.id.setting_version));
        assertEquals(activity.getString(R.string.setting_seconds, 20), text(activity, R.id.setting_skip_forward_value));
        assertEquals(activity.getString(R.string.setting_seconds, 10), text(activity, R.id.setting_skip_backward_value));
        assertTrue(((CheckBox) activity.findViewById(R.id.setting_use_convenience)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.setting_keep_volume)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.setting_auto_update)).isChecked());
    }

    @Test
    public void skipSecondsEditedInTheDialogAreShownAndUsedByThePlayer() {
        SettingActivity activity = start();
        // The player has read its seconds before they are edited.
        assertEquals(20, PlayerHelper.getSecForward(activity));
        assertEquals(10, PlayerHelper.getSecRewind(activity));

        // After these edits the player helpers return the new values at once, so they read storage
        // rather than copies taken at startup.
        edit(activity, R.id.setting_skip_forward_value, "45");
        edit(activity, R.id.setting_skip_backward_value, "5");
        assertEquals(activity.getString(R.string.setting_seconds, 45), text(activity, R.id.setting_skip_forward_value));
        assertEquals(activity.getString(R.string.setting_seconds, 5), text(activity, R.id.setting_skip_backward_value));
        assertEquals(45, PlayerHelper.getSecForward(activity));
        assertEquals(5, PlayerHelper.getSecRewind(activity));

        // What is no number keeps the value before it.
        edit(activity, R.id.setting_skip_forward_value, "");
        assertEquals(activity.getString(R.string.setting_seconds, 45), text(activity, R.id.setting_skip_forward_value));
        // The fallback 0 differs from 45, so a pass proves the value really was stored.
        assertEquals(45, setting().getInt("forward", 0));

        // A new activity shows the saved 45, not the default 20.
        activity = start();
        assertEquals(activity.getString(R.string.setting_seconds, 45), text(activity, R.id.setting_skip_forward_value));
    }

    @Test
    public void checkboxesAreStoredAndShownAgain() {
        SettingActivity activity = start();
        // Each tap flips its checkbox from its default.
        activity.findViewById(R.id.setting_use_convenience).performClick();
        activity.findViewById(R.id.setting_keep_volume).performClick();
        // The fallbacks passed to getBoolean are the opposite of the expected values, so they
        // cannot make the assertions pass by themselves.
        assertFalse(setting().getBoolean("use_convenient", true));
        assertTrue(setting().getBoolean("keep_volume", false));
        assertTrue(PlayerHelper.keepVolume(activity));

        activity = start();
        assertFalse(((CheckBox) activity.findViewById(R.id.setting_use_convenience)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.setting_keep_volume)).isChecked());
    }

    @Test
    public void autoUpdateArmsTheFourHourAlarmAndOffCancelsIt() {
        SettingActivity activity = start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Just opening settings with auto-update on already leaves exactly one alarm armed.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Turning the box off both stores false and cancels the alarm.
        activity.findViewById(R.id.setting_auto_update).performClick();
        assertFalse(setting().getBoolean("auto_update", true));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        activity.findViewById(R.id.setting_auto_update).performClick();
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 4 h = 14,400,000 ms, repeating and waking the device (RTC_WAKEUP).
        assertEquals(4 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals("com.elrirex.radioinn.ALARM", shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void feedbackAndMessengerRowsShowOnlyWhenAnAppCanTakeThem() {
        SettingActivity activity = start();
        // With no app able to take feedback mail or the messenger installed, both rows are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.setting_send_email).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.setting_share_kakao).getVisibility());

        resolves(Executor.getFeedback());
        installKakao();
        // A new activity is started so that both rows are shown with the new package state.
        activity = start();
        activity.findViewById(R.id.setting_send_email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        activity.findViewById(R.id.setting_share_kakao).performClick();
        Intent kakao = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.kakao.talk", kakao.getPackage());
        // The messenger gets the store link inside the text query parameter of its data URI.
        assertTrue(kakao.getData().getQueryParameter("text").contains("details?id=com.elrirex.radioinn"));
    }

    @Test
    public void shareSendsTheStoreLinkAndRateOpensTheMarketOrElseTheWeb() {
        SettingActivity activity = start();
        activity.findViewById(R.id.setting_leave_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://play.google.com/store/apps/details?id=com.elrirex.radioinn"));

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elrirex.radioinn"));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.elrirex.radioinn"));
        // With activity checking on, starting an intent that no app resolves throws, so the rate
        // row has to fall back to the web link while only that one resolves.
        shadowOf(app).checkActivities(true);
        resolves(web);
        activity.findViewById(R.id.setting_leave_rate).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Once the market scheme also resolves, the rate row opens it instead of the web page.
        resolves(market);
        activity.findViewById(R.id.setting_leave_rate).performClick();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
