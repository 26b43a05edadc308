/*
 * A title-less dialog built from a layout. Tapping its love view passes that view to Pixar.jelly,
 * and nothing else is wired, so closing relies on the standard Dialog cancel behaviour.
 */
package com.elrirex.radioinn.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.utils.Pixar;

public class MosimoDialog extends Dialog {

    public MosimoDialog(Context context) {
        super(context);

        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.dialog_mosimo);

        findViewById(R.id.dialog_love).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pixar.jelly(v);
            }
        });
    }
}
