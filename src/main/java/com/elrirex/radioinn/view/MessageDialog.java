/*
 * A title-less dialog that shows one message, and whose single button dismisses it.
 */
package com.elrirex.radioinn.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elrirex.radioinn.R;

public class MessageDialog extends Dialog {

    public MessageDialog(Context context, String msg) {
        super(context);
        this.init(msg);
    }

    public MessageDialog(Context context, int text_id) {
        super(context);
        this.init(context.getString(text_id));
    }

    /**
     * A caller can pass either a string or a string resource id. Both constructors end here, so
     * the layout and button wiring stay the same.
     */
    public void init(String message) {
        // Requested before setContentView, as Android requires.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.dialog_default_message);

        ((TextView) findViewById(R.id.dialog_message)).setText(message);

        findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
