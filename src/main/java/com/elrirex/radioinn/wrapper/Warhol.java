/*
 * Loads podcast artwork into image views and bitmaps, and derives colours from it. A URL starting
 * with http goes through Picasso from the network, and any other string is treated as a local file
 * path. URLs contained in Podcast.NO_IMAGE get a bitmap of the title text instead, tinted by
 * getRandomMaterialColor from the title's hash. get produces a bitmap synchronously. The colour
 * helpers build a Palette from that bitmap, keep the most populous swatch that is not near-white,
 * and may darken very light results. getNotification shrinks a bitmap for notification use.
 */
package com.elrirex.radioinn.wrapper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Palette.Swatch;
import android.text.TextUtils;
import android.widget.ImageView;

import com.elrirex.radioinn.R;
import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.utils.Beautifier;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Warhol {

    /**
     * This prefix decides between network and file loading; it also matches https.
     */
    protected static final String  HTTP_PREFIX = "http" ;
    /**
     * Thresholds on 0-255 channels: a swatch counts as distinguished if any channel is below 220,
     * and it is darkened by 35 per channel when every channel is above 200.
     */
    private   static final int     DARKEN      = 35 ;
    private   static final int     WHITE_BOUNDARY       = 220 ;
    private   static final int     NEED_TO_BE_DARKEN    = 200 ;
    private   static final int     MAX_NOTIFICATION_SIZE= 480;

    /**
     * One lock guards get, so only one bitmap is fetched or decoded at a time across threads.
     */
    private static final Object synchronizer = new Object();

    public Warhol() {
    }

    /**
     * Clears Picasso's cached entry under the same key that load uses, either the URL string or a
     * File.
     */
    public static void invalidate(Context context, String url) {
        if (url.startsWith(HTTP_PREFIX)) {
            Picasso.with(context).invalidate(url);
        } else {
            Picasso.with(context).invalidate(new File(url));
        }
    }

    public static void load(Context context, ImageView imageView, String title, String url) {
        load(context, imageView, title, url, false);
    }

    /**
     * For a placeholder URL, the title bitmap is sized from the view's current width, with a tenth
     * of it as padding. The title's hashCode picks the colour, so the same title always gets the
     * same colour. With animation on, the view's current drawable stays shown as the placeholder
     * until the new image is ready.
     */
    public static void load(Context context, ImageView imageView, String title, String url, boolean animation) {
        if (Podcast.NO_IMAGE.contains(url)) {
            int color    = getRandomMaterialColor(context, title.hashCode());
            int size     = imageView.getWidth();
            int padding  = size/10;
            Bitmap image = Beautifier.textAsBitmap(title, color, size, padding);
            imageView.setImageBitmap(image);
        } else {
            RequestCreator creator = null ;
            if (url.startsWith(HTTP_PREFIX)) {
                creator = Picasso.with(context).load(url);
            } else {
                creator = Picasso.with(context).load(new File(url));
            }
            if ((creator != null) && (animation)) {
                creator.placeholder(imageView.getDrawable());
            }
            if ((creator != null) && (imageView != null)) {
                creator.into(imageView);
            }
        }
    }

    public static void load(Context context, ImageView imageView, String url, int placeholder) {
        if (url.startsWith(HTTP_PREFIX)) {
            Picasso.with(context).load(url).placeholder(placeholder).into(imageView);
        } else {
            Picasso.with(context).load(new File(url)).placeholder(placeholder).into(imageView);
        }
    }

    public static void load(Context context, ImageView imageView, String url, int placeholder, int size) {
        if (url.startsWith(HTTP_PREFIX)) {
            Picasso.with(context).load(url).resize(size, size).placeholder(placeholder).into(imageView);
        } else {
            Picasso.with(context).load(new File(url)).resize(size, size).placeholder(placeholder).into(imageView);
        }
    }

    /**
     * Returns at once for a null or empty url. Unlike the width-based overload, the text bitmap
     * uses the given size, e.g. 200 with a padding of 20.
     */
    public static void load(Context context, ImageView imageView, String title, String url, int placeholder, int size) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (Podcast.NO_IMAGE.contains(url)) {
            int color          = getRandomMaterialColor(context, title.hashCode());
            Bitmap image       = Beautifier.textAsBitmap(title, color, size, size/10);
            imageView.setImageBitmap(image);
        } else if (url.startsWith(HTTP_PREFIX)) {
            Picasso.with(context).load(url).resize(size, size).placeholder(placeholder).into(imageView);
        } else {
            Picasso.with(context).load(new File(url)).resize(size, size).placeholder(placeholder).into(imageView);
        }
    }

    /**
     * Blocks the calling thread. Returns null for a web URL requested on the main thread, when
     * Picasso throws IOException, or when the file cannot be decoded.
     */
    public static Bitmap get(Context context, String url) {
        Bitmap result = null;
        synchronized (synchronizer) {
            try {
                if (url.startsWith(HTTP_PREFIX))
                {
                    // Network loading is skipped on the main thread
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        result = Picasso.with(context).load(url).get();
                    }
                } else {
                    result = BitmapFactory.decodeFile(url);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Bitmap getNotification(Context context, Bitmap source) {
        Bitmap result = source;
        if (source != null) {
            // The bounds are twice the platform's large notification icon size in pixels, each
            // capped at 480.
            int maxHeight = (int) (2 * context.getResources().getDimension(android.R.dimen.notification_large_icon_height));
            int maxWidth  = (int) (2 * context.getResources().getDimension(android.R.dimen.notification_large_icon_width ));
            maxHeight     = Math.min(maxHeight, MAX_NOTIFICATION_SIZE);
            maxWidth      = Math.min(maxWidth , MAX_NOTIFICATION_SIZE);
            // Scaled only when both width and height exceed the bounds, keeping its proportions
            // within both.
            if ((source.getWidth() > maxWidth) && (source.getHeight() > maxHeight)) {
                // Example: with bounds of 128x128, a 1000x800 source gives scale min(0.128, 0.16)
                // = 0.128, so 128x102. A 1000x100 source is returned unscaled because its height
                // already fits.
                float scale = Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight());
                result = Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale), Math.round(source.getHeight() * scale), true);
            }
        }
        return result;
    }

    public static int getRepresentColor(Context context, String url) {
        // -1 means no usable colour; as an int it equals opaque white.
        int    result = -1;
        Bitmap image  = get(context, url);
        if (image != null) {
            Palette          palette   = Palette.from(image).generate();
            List<Swatch>     swatches  = palette.getSwatches();
            int              count     = 0;
            Palette.Swatch   chosen    = null;
            if (swatches.size() > 0) {
                for (Palette.Swatch swatch : swatches) {
                    // Keeps the highest-population swatch among those with at least one channel
                    // under 220. A swatch must beat the running count, so the first of equal
                    // populations wins.
                    if ((swatch != null) && (swatch.getPopulation()>count) && (isDistinguished(swatch))) {
                        count  = swatch.getPopulation();
                        chosen = swatch;
                    }
                }
                if ((chosen != null) && (isDistinguished(chosen))) {
                    result = chosen.getRgb();
                }
            }
        }
        return result;
    }

    /**
     * Uses the same selection as the two-argument form, except that placeholder URLs get the
     * title's material colour and very light results are darkened.
     */
    public static int getRepresentColor(Context context, String title, String url )
    {
        int    result = -1;
        if (Podcast.NO_IMAGE.contains(url)) {
            result  = getRandomMaterialColor(context, title.hashCode());
        } else {
            Bitmap image = get(context, url);
            if (image != null) {
                Palette palette = Palette.from(image).generate();
                List<Swatch> swatches = palette.getSwatches();
                int count = 0;
                Swatch chosen = null;
                if ((swatches != null) && (swatches.size() > 0)) {

                    for (Palette.Swatch swatch : swatches) {
                        if ((swatch != null) && (swatch.getPopulation() > count) && (isDistinguished(swatch))) {
                            count = swatch.getPopulation();
                            chosen = swatch;
                        }
                    }
                    if ((chosen != null) && (isDistinguished(chosen))) {
                        result = chosen.getRgb();
                        // Example: rgb(210, 215, 205) passes isDistinguished through its red
                        // channel and needs darkening since all channels exceed 200, giving
                        // rgb(175, 180, 170). The result cannot drop below 165 per channel, so
                        // Color.rgb always gets valid channels.
                        if (requireDarken(chosen)) {
                            result = darkenColor(chosen);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Picks the most populous swatch with no near-white filter and returns its title text colour.
     * Returns -1 when there is no bitmap or no swatch.
     */
    public static int getTitleColor(Context context, String url) {
        int    result = -1;
        Bitmap image  = get(context, url);
        if (image != null) {
            Palette          palette   = Palette.from(image).generate();
            List<Swatch>     swatches  = palette.getSwatches();
            if (swatches.size() > 0) {
                // The first swatch seeds the comparison, so ties keep the earliest one.
                Swatch chosen = swatches.get(0);
                for (Swatch swatch : swatches) {
                    if ((swatch != null) && (swatch.getPopulation() > chosen.getPopulation())) {
                        chosen = swatch;
                    }
                }
                result = chosen.getTitleTextColor();
            }
        }
        return result;
    }

    private static boolean isDistinguished(Palette.Swatch color) {
        int rgb = color.getRgb();
        // Extracts the 8-bit red, green and blue channels from the packed ARGB int.
        int r   = (rgb >> 16) & 0x000000FF;
        int g   = (rgb >>  8) & 0x000000FF;
        int b   = (rgb      ) & 0x000000FF;
        return ((r < WHITE_BOUNDARY) || (g < WHITE_BOUNDARY) || (b < WHITE_BOUNDARY) );
    }

    private static boolean requireDarken(Palette.Swatch color) {
        int rgb = color.getRgb();
        int r   = (rgb >> 16) & 0x000000FF;
        int g   = (rgb >>  8) & 0x000000FF;
        int b   = (rgb      ) & 0x000000FF;
        return ((r > NEED_TO_BE_DARKEN) && (g > NEED_TO_BE_DARKEN) && (b > NEED_TO_BE_DARKEN) );
    }

    private static int darkenColor(Palette.Swatch color) {
        int rgb = color.getRgb();
        int r   = ((rgb >> 16) & 0x000000FF) - DARKEN;
        int g   = ((rgb >>  8) & 0x000000FF) - DARKEN;
        int b   = ((rgb      ) & 0x000000FF) - DARKEN;
        return Color.rgb(r,g,b);
    }

    /**
     * Maps any hash to an index into the material_colors array, falling back to black when that
     * entry is not a colour. Example: hash -7 with 5 colours gives index 7 % 5 = 2. The TypedArray
     * is recycled once read, as the platform expects.
     */
    public static int getRandomMaterialColor(Context context, int hash)
    {
        int      result = Color.BLACK;
        TypedArray arr  = context.getResources().obtainTypedArray(R.array.material_colors);
        result = arr.getColor(Math.abs(hash) % arr.length(), Color.BLACK);
        arr.recycle();
        return result;
    }
}
