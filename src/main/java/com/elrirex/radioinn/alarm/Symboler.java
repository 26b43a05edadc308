/*
 * Composes the large notification icon, a 65dp square, from the updated podcasts' artwork. getIcon
 * picks the layout by count: one full image, two vertical strips side by side, a top band over two
 * quarter tiles, or four quarter tiles. With four or more podcasts only the first four are drawn.
 * Each tile comes from Warhol.get and is downscaled only when wider than its target. A missing
 * image leaves its area transparent, and an empty list gives null.
 */
package com.elrirex.radioinn.alarm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.elrirex.radioinn.data.Podcast;
import com.elrirex.radioinn.utils.Display;
import com.elrirex.radioinn.wrapper.Warhol;

import java.util.ArrayList;

public class Symboler {

    private final static int ICON_SIZE_DP = 65;
    /**
     * Integer division gives 65 / 2 = 32dp, so two half tiles plus the 1dp margin span 65dp.
     */
    private final static int ICON_SIZE_HALF = ICON_SIZE_DP / 2;

    public static Bitmap getIcon(Context context, ArrayList<Podcast> updated){
        switch(updated.size()){
            case 1: return getSingle(context, updated.get(0).artwork);
            case 2: return getDuo(context, updated);
            case 3: return getTroika(context, updated);
            // Reached only for sizes other than 1 to 3, so 0 falls through to null.
            default: if(updated.size() >= 4) return getQuad(context, updated);
        }
        return null;
    }

    private static Bitmap getHalf(Context context, String url){

        int sizeHalf = Display.dpToPixel(context, ICON_SIZE_HALF);
        Bitmap half = Warhol.get(context, url);

        if(half!=null){
            // Scaling forces a square, so non-square artwork is stretched. An image no wider than
            // the target is returned at its own size and fills less of its tile.
            if(half.getWidth()>sizeHalf){
                return Bitmap.createScaledBitmap(half, sizeHalf, sizeHalf, false);
            }
        }
        return half;
    }

    private static Bitmap getLandscape(Context context, String url){

        int sizeFull = Display.dpToPixel(context, ICON_SIZE_DP);
        Bitmap full = Warhol.get(context, url);

        if(full!=null){
            if(full.getWidth()>sizeFull){
                full = Bitmap.createScaledBitmap(full, sizeFull, sizeFull, false);
                // Keeps the middle half of the rows. If sizeFull is 130 px, the crop starts at y
                // 32 and is 130 wide and 65 tall.
                return Bitmap.createBitmap(full, 0, sizeFull/4, sizeFull, sizeFull/2);
            }
        }
        return full;

    }

    private static Bitmap getPortrait(Context context, String url){

        int sizeFull = Display.dpToPixel(context, ICON_SIZE_DP);
        Bitmap full = Warhol.get(context, url);

        if(full!=null){
            if(full.getWidth()>sizeFull){
                full = Bitmap.createScaledBitmap(full, sizeFull, sizeFull, false);
                // Keeps the middle half of the columns. If sizeFull is 130 px, the crop starts at
                // x 32 and is 65 wide and 130 tall.
                return Bitmap.createBitmap(full, sizeFull/4, 0, sizeFull/2, sizeFull);
            }
        }
        return full;

    }

    private static Bitmap getSingle(Context context, String url){

        int sizeFull = Display.dpToPixel(context, ICON_SIZE_DP);
        Bitmap full = Warhol.get(context, url);

        if(full!=null){
            if(full.getWidth()>sizeFull){
                return Bitmap.createScaledBitmap(full, sizeFull, sizeFull, false);
            }
        }
        return full;
    }

    private static Bitmap getDuo(Context context, ArrayList<Podcast> updated){
        // The right strip starts at half the width plus a margin, which leaves a gap. If dpToPixel
        // gives 130 for sizeFull and 2 for the margin, the right strip starts at x 67.
        int margin = Display.dpToPixel(context, 1); // margin 1dp
        int sizeFull = Display.dpToPixel(context, ICON_SIZE_DP);
        Bitmap out = Bitmap.createBitmap(sizeFull, sizeFull, Bitmap.Config.ARGB_8888);

        Bitmap left = getPortrait(context, updated.get(0).artwork);
        Bitmap right = getPortrait(context, updated.get(1).artwork);

        Canvas canvas = new Canvas(out);

        if(left!=null){
            canvas.drawBitmap(left, 0, 0, null);
        }
        if(right!=null){
            canvas.drawBitmap(right, (sizeFull/2)+margin, 0, null);
        }

        return out;

    }

    private static Bitmap getTroika(Context context, ArrayList<Podcast> updated){
        int margin = Display.dpToPixel(context, 1); // margin 1dp
        int sizeFull = Display.dpToPixel(context, ICON_SIZE_DP);
        // Offsets use half of the converted pixel size, while getHalf sizes its tiles from the
        // 32dp constant.
        int sizeHalf = sizeFull/2;
        Bitmap out = Bitmap.createBitmap(sizeFull, sizeFull, Bitmap.Config.ARGB_8888);

        Bitmap land = getLandscape(context, updated.get(0).artwork);
        Bitmap left = getHalf(context, updated.get(1).artwork);
        Bitmap right = getHalf(context, updated.get(2).artwork);

        Canvas canvas = new Canvas(out);

        if(land !=null){
            canvas.drawBitmap(land, 0, 0, null);
        }
        if(left!=null){
            // The landscape band fills the top half. The two quarter tiles start one margin below
            // it, the left at x 0 and the right at sizeHalf+margin.
            canvas.drawBitmap(left, 0, sizeHalf+margin, null);
        }
        if(right!=null){
            canvas.drawBitmap(right, sizeHalf+margin, sizeHalf+margin, null);
        }

        return out;
    }

    private static Bitmap getQuad(Context context, ArrayList<Podcast> updated){
        int margin = Display.dpToPixel(context, 1); // margin 1dp
        int sizeFull = Display.dpToPixel(context, ICON_SIZE_DP);
        int sizeHalf = sizeFull/2;

        Bitmap out = Bitmap.createBitmap(sizeFull, sizeFull, Bitmap.Config.ARGB_8888);

        // Tiles fill left to right, then top to bottom, in list order.
        Bitmap top1 = getHalf(context, updated.get(0).artwork);
        Bitmap top2 = getHalf(context, updated.get(1).artwork);
        Bitmap bot1 = getHalf(context, updated.get(2).artwork);
        Bitmap bot2 = getHalf(context, updated.get(3).artwork);

        Canvas canvas = new Canvas(out);
        if(top1!=null){
            canvas.drawBitmap(top1, 0, 0, null);
        }
        if(top2!=null){
            canvas.drawBitmap(top2, sizeHalf+margin, 0, null);
        }
        if(bot1!=null){
            canvas.drawBitmap(bot1, 0, sizeHalf+margin, null);
        }
        if(bot2!=null){
            canvas.drawBitmap(bot2, sizeHalf+margin, sizeHalf+margin, null);
        }

        return out;
    }
}
