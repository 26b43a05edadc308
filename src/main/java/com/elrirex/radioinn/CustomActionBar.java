/*
 * A RelativeLayout subclass adding no behaviour; its two-argument constructor lets XML layouts
 * inflate it.
 */
package com.elrirex.radioinn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomActionBar extends RelativeLayout {

    public CustomActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



}
