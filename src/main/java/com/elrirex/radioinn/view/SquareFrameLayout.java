/*
 * A FrameLayout that measures itself as a square. When the parent gives sizes, the side is the
 * smaller nonzero one, or the one nonzero size if only one is given. Both width and height are
 * then forced to that exact value for the children. If both sizes are zero, it measures normally
 * and squares to the smaller measured side.
 */
package com.elrirex.radioinn.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getSize ignores the spec mode, so AT_MOST and EXACTLY are treated alike.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (width == 0 && height == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            width = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(width, width);
        } else {
            if (width != 0 && height != 0) {
                // Example: 720 by 1280 gives a 720 by 720 square.
                width = Math.min(width, height);
            } else {
                // Example: width 0 and height 300 gives 300 by 300.
                width = Math.max(width, height);
            }

            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            // The same EXACTLY spec is passed for both axes, so the children get a square box.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
