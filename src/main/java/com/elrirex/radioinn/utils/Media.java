/*
 * Media helpers: saves a bitmap as JPEG, reads a file's duration through MediaPlayer, and formats
 * milliseconds as minutes or clock time. getDuration returns 0 when the source cannot be prepared.
 * Its callers then show "0min".
 */
package com.elrirex.radioinn.utils;

import android.graphics.Bitmap;
import android.media.MediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class Media {
    private static final int HOUR = 60 * 60 * 1000;
    private static final int MINUTE = 60 * 1000;

    /**
     * A null bitmap still creates or truncates the file, leaving it empty.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * The player is released in finally, so it is freed on failure too.
     */
    public static int getDuration(String path) {
        int duration = 0;

        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        } finally {
            mediaPlayer.release();
        }

        return duration;
    }

    public static String getMinute(String path) {
        return getMinutes(getDuration(path));
    }

    /**
     * Whole minutes, rounded down: 150000 ms gives "2min". Zero or negative gives "0min".
     */
    public static String getMinutes(int msec) {
        msec = msec > 0 ? msec / 1000 / 60 : 0;
        return msec + "min";
    }

    /**
     * 3725000 ms gives h=1, leaving 125000, then m=2, leaving 5000, then s=5, so "01:02:05".
     * 125000 ms gives "02:05". The English locale keeps the digits ASCII.
     */
    public static String decorateTime(int duration) {
        int h, m, s;

        h = duration / HOUR;
        duration %= HOUR;

        m = duration / MINUTE;
        duration %= MINUTE;

        s = duration / 1000;

        if (h > 0) {
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", h, m, s);
        } else {
            return String.format(Locale.ENGLISH, "%02d:%02d", m, s);
        }
    }

    /**
     * Scales the position to the range 0 to max: position 30000 of 120000 with max 1000 gives 250.
     */
    public static int getProgress(int max, int position, int duration) {
        return (int) (((float) position / (float) duration) * max);
    }
}
