/*
 * Edits one integer preference in the "setting" file. The constructor picks the starting value and
 * guide text from the key. Done saves the parsed input at once, then dismisses once a short
 * animation ends. Callers read the result with getValue from a dismiss listener.
 */
package com.elrirex.radioinn;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.elrirex.radioinn.utils.Pixar;

public class SettingValueDialog extends Dialog
{
    private TextView mGuide;
    private EditText mInput;
    private String mSetting;
    /**
     * The value loaded for the key, replaced by the parsed input on a successful save; it stays 0
     * for "sleep_time" and for any unlisted key.
     */
    private int mValue;

    public SettingValueDialog(Context context, String setting)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_setting_value);
        SharedPreferences p = context.getSharedPreferences("setting", Context.MODE_PRIVATE);

        mGuide = (TextView) findViewById(R.id.setting_value_guide);
        mInput = (EditText) findViewById(R.id.setting_value);
        if("forward".equals(setting)) {
            mValue = p.getInt(setting, Config.DEFAULT_FORWARD);
            mGuide.setText(R.string.setting_player_skip_forward);
        } else if("rewind".equals(setting)) {
            mValue = p.getInt(setting, Config.DEFAULT_REWIND);
            mGuide.setText(R.string.setting_player_skip_backward);
        } else if("sleep_time".equals(setting)) {
            // "sleep_time" always starts at 0 without reading preferences, but saving still writes
            // it under that key.
            mValue = 0;
            mGuide.setText(R.string.player_sleep_select_min);
        }
        mInput.setText(String.valueOf(mValue));
        // Places the cursor after the prefilled number so typing appends to it.
        mInput.setSelection(mInput.getText().length());

        mSetting = setting;
        findViewById(R.id.setting_value_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Pixar.jelly(view, 80, 1.3f, new Pixar.OnAnimationEnd() {
                    @Override
                    public void onAnimationEnd() {
                        dismiss();
                    }
                });
                // Runs before the animation finishes, so the value is stored before dismiss fires
                // and any listener reads it.
                updateValue();
            }
        });
    }

    public void updateValue()
    {
        try {
            SharedPreferences p = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = p.edit();
            // Empty or non-numeric text makes parseInt throw before anything is written, so mValue
            // and the preference keep their old values. Signed input such as "-5" parses and is
            // saved.
            mValue = Integer.parseInt(mInput.getText().toString());
            e.putInt(mSetting, mValue); e.apply();
        } catch (NumberFormatException e) { e.printStackTrace(); }
    }

    public int getValue() {
        return mValue;
    }
}
