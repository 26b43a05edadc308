/*
 * A title-less yes/no dialog showing one message. Confirm sets the confirmed flag, calls the
 * optional listener and dismisses. Cancel only dismisses, so callers can either pass a listener or
 * check isConfirmed once the dialog closes.
 */
package com.elrirex.radioinn.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elrirex.radioinn.R;

public class ConfirmDialog extends Dialog {

    public interface OnConfirmListener {
        public void onConfirmed();
    }

    private OnConfirmListener mListener;
    private boolean isConfirmed = false;

    /**
     * No listener here, so confirming only sets the flag.
     */
    public ConfirmDialog(Context context, int text_id) {
        super(context);
        this.init(context.getString(text_id), null);
    }

    public ConfirmDialog(Context context, int text_id, OnConfirmListener listener) {
        super(context);
        this.init(context.getString(text_id), listener);
    }

    public ConfirmDialog(Context context, String msg, OnConfirmListener listener) {
        super(context);
        this.init(msg, listener);
    }

    /**
     * Stays false after cancel, back or outside touch, because only the confirm button sets it.
     */
    public boolean isConfirmed() {
        return this.isConfirmed;
    }

    public void init(String msg, OnConfirmListener listener) {
        // The window feature must be requested before setContentView, or Android rejects the
        // request.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.dialog_confirm);

        ((TextView) findViewById(R.id.dialog_message)).setText(msg);

        findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isConfirmed = true;
                // mListener is read at click time, so assigning it at the end of init still
                // reaches this handler.
                if (mListener != null) {
                    mListener.onConfirmed();
                }
                dismiss();
            }
        });

    findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    });

    // This replaces any earlier listener if init is called again.
    this.mListener = listener;
}
}
