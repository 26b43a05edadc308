/*
 * Sizes grid cells and thumbnails from the screen width, shows HTML with clickable links in a
 * TextView, and paints text onto a square colored bitmap. Both sizes come from Display.getWidth,
 * which yields 0 for a Context that is not an Activity, so both sizes are then 0. textAsBitmap
 * gets its font size from getTextSizeByLength, which scales with the bitmap and shrinks as the
 * text gets longer.
 */
package com.elrirex.radioinn.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.elrirex.radioinn.R;

public class Beautifier {
	private static final int MAX_GRID_SIZE      = 300;
	private static final int MAX_THUMBNAIL_SIZE = 200;
	
	/**
	 * Parses the HTML into spans and wraps them in a SpannableString; LinkMovementMethod is what
	 * makes link spans respond to taps.
	 */
	public static void highlight(TextView tv, String html) {
		Spanned spanned = Html.fromHtml(html);
		tv.setText(new SpannableString(spanned));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Get the appropriate grid cell size, which is influenced by the 
	 * screen width.
	 */
	public static int getGridSize(Context ctx) {
		// The width is split across the column count from resources and capped at 300: a width of
		// 1080 with 3 columns gives 360, so 300 is returned. A column count of 0 throws
		// ArithmeticException.
		return Math.min(Beautifier.MAX_GRID_SIZE, Display.getWidth(ctx) / 
				ctx.getResources().getInteger(R.integer.grid_column_number));
	}
	
	/**
	 * Get the appropriate thumbnail size, which is influenced by the 
	 * screen width.
	 */
	public static int getThumbnailSize(Context ctx) {
		// A width of 720 gives 144, under the 200 cap.
		return Math.min(Beautifier.MAX_THUMBNAIL_SIZE, Display.getWidth(ctx) / 5);
	}
	
	public static Bitmap textAsBitmap(String text, int color, int size, int padding) {
		// RGB_565 has no alpha channel, so the result is opaque. createBitmap throws if size is
		// zero or negative.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565); // width, height
		Canvas canvas = new Canvas(bitmap);
		
		TextPaint paintTitle = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paintTitle.setAntiAlias(true);
		paintTitle.setFakeBoldText(true);
		paintTitle.setTextSize(Beautifier.getTextSizeByLength(text, size));
		paintTitle.setColor(Color.argb(192, 255, 255, 255));
		paintTitle.setTextAlign(Paint.Align.LEFT);
		
		StaticLayout textLayout = new StaticLayout(text, paintTitle, 
				size - (padding*2), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		
		canvas.drawColor(color);
		// Shifts the origin so the text starts padding pixels from the left and 2.5 times padding
		// from the top.
		canvas.translate(padding, padding*2.5f);
		textLayout.draw(canvas);
		
		return bitmap;
	}
	
	private static int getTextSizeByLength(String text, int bitmap_size) {
		int length = text.length();
		// For a 200 px bitmap, size is 2000: "News" (length 4) gets 2000/43 = 46, and a
		// 12-character title gets 2000/70 = 28.
		int size   = bitmap_size * 10;
		
		if (length < 5)       return (size / 43);
		else if (length < 10) return (size / 55);
		else if (length < 15) return (size / 70);
		else return (size / 80);
	}
}
