/*
 * An empty FrameLayout container that can be inflated from XML.
 */
package com.elrirex.radioinn.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlayerEpisodes extends FrameLayout {
    public PlayerEpisodes(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
