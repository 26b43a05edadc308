/*
 * Shows the settings screen. All stored values live in the "setting" preferences file, whose
 * "forward" and "rewind" keys SettingValueDialog also reads and writes. onCreate wires views and
 * listeners, and onPostCreate then loads the stored values into them. Clicks either open a
 * SettingValueDialog or hand off to Executor actions, and each checkbox change is saved at once.
 * Because listeners are attached before values are loaded, loading a checkbox can itself trigger a
 * save.
 */
package com.elrirex.radioinn;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elrirex.radioinn.alarm.Alarm;
import com.elrirex.radioinn.utils.Executor;
import com.elrirex.radioinn.utils.Packages;
import com.elrirex.radioinn.view.TraceActivity;

public class SettingActivity extends TraceActivity
        implements View.OnClickListener
        , CompoundButton.OnCheckedChangeListener
{
    /**
     * Labels showing the skip lengths in seconds; set from preferences in onPostCreate and
     * refreshed when a value dialog is dismissed.
     */
    private TextView mForward, mBackward;

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBarHandler.setSetting(this);

        // Reads this app's own package info to show its version name; if the lookup fails, the
        // label keeps its layout text.
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.setting_version)).setText("v "+ info.versionName);
        } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

        // The email row is made visible only when Executor.canMail allows it, and the share row
        // only when that messaging package is installed; otherwise both keep their layout
        // visibility.
        if(Executor.canMail(this))
            findViewById(R.id.setting_send_email).setVisibility(View.VISIBLE);
        if(Packages.isInstalled(this, "com.kakao.talk"))
            findViewById(R.id.setting_share_kakao).setVisibility(View.VISIBLE);

        mForward = ((TextView) findViewById(R.id.setting_skip_forward_value));
        mForward.setOnClickListener(this);
        mBackward = ((TextView) findViewById(R.id.setting_skip_backward_value));
        mBackward.setOnClickListener(this);

        // Click listeners are attached whether or not the rows are visible.
        findViewById(R.id.setting_share_kakao).setOnClickListener(this);
        findViewById(R.id.setting_leave_share).setOnClickListener(this);
        findViewById(R.id.setting_send_email).setOnClickListener(this);
        findViewById(R.id.setting_leave_rate).setOnClickListener(this);

        ((CompoundButton) findViewById(R.id.setting_use_convenience)).setOnCheckedChangeListener(this);
        ((CompoundButton) findViewById(R.id.setting_auto_update)).setOnCheckedChangeListener(this);
        ((CompoundButton) findViewById(R.id.setting_keep_volume)).setOnCheckedChangeListener(this);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Defaults: skip lengths come from Config, use_convenient and auto_update default to true,
        // and keep_volume defaults to false. The backward label reads the "rewind" key.
        SharedPreferences p = getSharedPreferences("setting", MODE_PRIVATE);
        mForward.setText(getString(R.string.setting_seconds, p.getInt("forward", Config.DEFAULT_FORWARD)));
        mBackward.setText(getString(R.string.setting_seconds, p.getInt("rewind", Config.DEFAULT_REWIND)));
        ((CheckBox) findViewById(R.id.setting_use_convenience))
                .setChecked(p.getBoolean("use_convenient", true));
        ((CheckBox) findViewById(R.id.setting_keep_volume))
                .setChecked(p.getBoolean("keep_volume", false));
        ((CheckBox) findViewById(R.id.setting_auto_update))
                .setChecked(p.getBoolean("auto_update", true));
    }

    @Override
    public void finish() {
        // Overriding finish gives every exit, including the home button, the reverse of the
        // transition MainActivity plays when opening this screen.
        super.finish();
        overridePendingTransition(R.anim.step_in, R.anim.slide_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home: finish(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.setting_skip_forward_value:
                // The dialog gets the preference key. Its dismiss listener shows getValue, which
                // is the saved input after Done, or the value loaded when the dialog opened if it
                // was closed some other way or the input did not parse.
                final SettingValueDialog forward =
                        new SettingValueDialog(this, "forward");
                forward.show();
                forward.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mForward.setText(getString(R.string.setting_seconds, forward.getValue()));
                    }
                });
                break;
            case R.id.setting_skip_backward_value:
                final SettingValueDialog backward =
                        new SettingValueDialog(this, "rewind");
                backward.show();
                backward.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mBackward.setText(getString(R.string.setting_seconds, backward.getValue()));
                    }
                });
                break;
            case R.id.setting_share_kakao:
                // Shares the store link and a fixed image address through the messaging app, using
                // the two fixed numbers given.
                Executor.shareKakao(this, getString(R.string.share_radio_inn, "http://play.google.com/store/apps/details?id=com.elrirex.radioinn")
                        , "https://lh3.ggpht.com/eSdsMX6dQbXmCVQfG7hlYQBuwYrG4-2rI3vPYAq0KW1_HfnCHL0-9bXPPSmP04andg"
                        , 512, 250);
                break;
            case R.id.setting_leave_share:
                Executor.share(this, getString
                        (R.string.share_radio_inn, "http://play.google.com/store/apps/details?id=com.elrirex.radioinn"));
                break;
            case R.id.setting_send_email:
                Executor.feedback(this);
                break;
            case R.id.setting_leave_rate:
                Executor.rate(this);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // apply writes each change asynchronously as soon as a box is toggled; there is no
        // separate save step.
        SharedPreferences p = getSharedPreferences("setting", MODE_PRIVATE);
        SharedPreferences.Editor e = p.edit();
        switch (buttonView.getId()) {
            case R.id.setting_use_convenience:
                e.putBoolean("use_convenient", isChecked);
                e.apply();
                break;
            case R.id.setting_auto_update:
                e.putBoolean("auto_update", isChecked);
                e.apply();
                // Auto-update also controls the alarm: checking registers it and unchecking
                // unregisters it.
                if(isChecked) Alarm.register(this);
                else          Alarm.unregister(this);
                break;
            case R.id.setting_keep_volume:
                e.putBoolean("keep_volume", isChecked);
                e.apply();
                break;
        }
    }

    @Override
    public String getScreenName() {
        return "settings";
    }
}
