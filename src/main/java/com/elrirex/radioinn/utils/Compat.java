/*
 * Static helpers that get a color through ContextCompat and add or remove a global-layout listener
 * on a view's tree observer.
 */
package com.elrirex.radioinn.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;

public class Compat {

    public static int color(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static void addLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Removal needs the same listener object that was added; a different instance leaves the
        // original running on every layout pass.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
