/*
 * Screen queries and unit conversions: density, size class, visible width and height, action bar
 * height, orientation, dp and pixel conversions, grid column count, and status bar color. getDpi,
 * getTouchTolerance and getHeight cast the Context to Activity, so they need an Activity. getWidth
 * returns 0 for other Contexts. The size class from getSize drives both isPhone and
 * getGridColumns.
 */
package com.elrirex.radioinn.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

public class Display {
	public static final int LDPI =  DisplayMetrics.DENSITY_LOW;		// 120
	public static final int MDPI =  DisplayMetrics.DENSITY_MEDIUM;	// 160
	public static final int HDPI =  DisplayMetrics.DENSITY_HIGH;	// 240
	public static final int XHDPI = DisplayMetrics.DENSITY_XHIGH;	// 320
	
	public static final int NORMAL = 		Configuration.SCREENLAYOUT_SIZE_NORMAL; // 2
	public static final int LARGE =  		Configuration.SCREENLAYOUT_SIZE_LARGE;	// 3
	public static final int XLARGE = 		Configuration.SCREENLAYOUT_SIZE_XLARGE;	// 4
	
	/**
	 * Get the DPI of the device.
	 */
	public static int getDpi(Context ctx) {
		DisplayMetrics dm = new DisplayMetrics();

		// Throws ClassCastException if ctx is not an Activity.
		Activity activity = (Activity) ctx;
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		return dm.densityDpi;
	}
	
	public static boolean isPhone(Context ctx) {
		return getSize(ctx) == Display.NORMAL;
	}
	
	public static int getSize(Context ctx) {
		// Masking keeps only the size bits of screenLayout, so isPhone is true for NORMAL alone
		// and not for small screens.
		return ctx.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK;
	}
	
	/**
	 * Get the base of the touch tolerance, which is around 6% of the visible width.
	 */
	public static int getTouchTolerance(Context ctx) {
		Rect rect = new Rect();
		
		Activity activity = (Activity)ctx;
		Window window     = activity.getWindow();
		// The visible frame leaves out areas covered by system decorations such as the status bar.
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		
		int width  = rect.right  - rect.left;
		
		// This is about 5.6% of the width: a 1080 px wide frame gives 60.
		return width / 18;
	}
	
	/**
	 * Get the screen width in pixel
	 */
	public static int getWidth(Context ctx) {
		DisplayMetrics dm = new DisplayMetrics();
		// For any other Context the metrics are never filled, so widthPixels stays 0.
		if (ctx instanceof Activity) {
			((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
		}
		return dm.widthPixels;
	}
	
	public static int getHeight(Context ctx) {
		Rect rect = new Rect();
		
		Activity activity = (Activity)ctx;
		Window window     = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);

		return rect.height();
	}
	
	public static int getActionBarHeight(Context ctx) {
		final TypedValue style = new TypedValue();
		int barHeight  = 0;
		// Calculate ActionBar height
		if (ctx.getTheme().resolveAttribute(
				android.R.attr.actionBarSize, style, true)) {
			barHeight = TypedValue.complexToDimensionPixelOffset(
					style.data,ctx.getResources().getDisplayMetrics());
		}
		return barHeight;
	}
	
	public static int getOrientation(Context ctx) {
		WindowManager windowManager = 
				(WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		android.view.Display display = windowManager.getDefaultDisplay();
		// A square display reports portrait, because only a strictly greater width counts as
		// landscape.
		return (display.getWidth() > display.getHeight() ? 
				Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
	}
	
	public static int getHeightFromDialog(Context ctx) {
		WindowManager windowManager = 
				(WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		android.view.Display display = windowManager.getDefaultDisplay();
		// Works with any Context, because it reads the raw default display height and not a window
		// frame.
		return display.getHeight();
	}
	
	public static boolean isPortrait(Context ctx) {
		return Display.getOrientation(ctx) == Configuration.ORIENTATION_PORTRAIT;
	}

	public static int dipToPixel(Context ctx, int dip) {
		float density = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 gives 4.5
		// + 0.5 = 5.
		return (int) (dip * density + 0.5);
	}

	public static int dpToPixel(Context ctx, int dp) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Truncates instead of rounding: 5 dp at 240 dpi is 5 × 1.5 = 7.5, giving 7, where
		// dipToPixel gives 8.
		float r = metrics.densityDpi / 160.0f;
		return (int)(dp * r);
	}

	public static int pixelToDp(Context ctx, int pixel) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float r = metrics.densityDpi / 160.0f;
		// Also truncates: 7 px at 240 dpi is 7 / 1.5 ≈ 4.67, giving 4.
		return (int)(pixel / r);
	}

	public static int getGridColumns(Context ctx) {
		int size = Display.getSize(ctx);
		
		// Small, normal and undefined sizes all fall through to 3 columns.
		switch (size) {
		case LARGE: return 4;
		case XLARGE: return 5;
		}
		
		return 3;
	}
	
	/**
	 * The lint suppression covers setStatusBarColor, which exists only from API 21; the version
	 * check below guards it at runtime.
	 */
	@SuppressLint("NewApi")
	public static void changeStatusBarColor(Activity ctx, int color) {
		if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
			Window window = ctx.getWindow();
			// Without this flag the window does not draw the status bar background, so the color
			// would not show.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}
}
