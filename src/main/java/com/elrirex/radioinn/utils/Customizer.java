/*
 * Before API 21, looks up the platform overscroll glow drawable by name and tints it with the
 * given color through a MULTIPLY color filter. On API 21 and later it does nothing.
 */
package com.elrirex.radioinn.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class Customizer {
	private static final int LOLLIPOP = 21;
	/**
	 * Set Glow color for version under Lollipop
	 */
	public static void brandGlowEffect(Context context, int glowColor) {
		if (Build.VERSION.SDK_INT < LOLLIPOP) {
			int glowDrawableId = context.getResources().getIdentifier(
					"overscroll_glow", "drawable", "android");
			Drawable androidGlow = 
					context.getResources().getDrawable(glowDrawableId);
			
			if (androidGlow != null) {
				androidGlow.setColorFilter(glowColor, 
						PorterDuff.Mode.MULTIPLY);
			}
		}
	}

}
