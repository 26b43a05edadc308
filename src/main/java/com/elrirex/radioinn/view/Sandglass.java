/*
 * A dimmed, title-less dialog that shows a frame animation in an ImageView as a busy indicator.
 * The animation starts when the window's focus changes, which happens once the dialog is on
 * screen. Attach and detach callbacks track whether the window exists, and dismiss checks that
 * state so a dialog shown against a context that has gone away can be closed without crashing.
 */
package com.elrirex.radioinn.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elrirex.radioinn.R;

public class Sandglass extends Dialog {

    /**
     * Its background drawable is the animation, started in onWindowFocusChanged.
     */
    private ImageView iv;
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow.
     */
    private boolean isAttatched = false;

    public Sandglass(Context context) {
        super(context, R.style.Spinner);

        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        iv = new ImageView(context);
        iv.setBackgroundResource(R.animator.spinner);
        super.setContentView(iv);
        setDimming();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The cast requires R.animator.spinner to inflate to an AnimationDrawable, otherwise it
        // throws a ClassCastException.
        AnimationDrawable ad = (AnimationDrawable) iv.getBackground();
        ad.start();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        this.isAttatched = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        this.isAttatched = false;
    }

    @Override
    public void dismiss() {
        // Skips dismissing when the dialog is not showing or the window is already detached. Any
        // IllegalArgumentException the window manager still throws is caught and only printed.
        if (isShowing() && isAttached()) {
            try {
                super.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isAttached() {
        return this.isAttatched;
    }

    private void setDimming() {
        Window window =this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Dims the content behind the dialog to half strength.
        params.dimAmount = 0.5f;
        window.setAttributes(params);
    }
}
