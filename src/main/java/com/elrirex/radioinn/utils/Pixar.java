/*
 * View animation and layout helpers: a scale-up-and-back "jelly" pulse, making a view square after
 * layout, setting margins, and a circular reveal started from a clicked view. Everything acts
 * directly on the given views' layout params or animators. The pulse can report its end through
 * the OnAnimationEnd callback interface.
 */
package com.elrirex.radioinn.utils;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

public class Pixar {

    private static final int DEFAULT_JELLY_DURATION = 160;

    /**
     * Uses the default 160 ms duration and a 1.3 scale.
     */
    public static void jelly(final View view) {
        jelly(view, DEFAULT_JELLY_DURATION, 1.3f, null);
    }

    public static void jelly(final View view, float scale) {
        jelly(view, DEFAULT_JELLY_DURATION, scale, null);
    }

    /**
     * Scales up to the given factor, then back to 1 over the same duration. With the defaults that
     * is 160 ms up and 160 ms down. The callback is posted one duration after the shrink starts,
     * so it fires after the view is back to normal size, about 320 ms in.
     */
    public static void jelly(final View view, final int duration, float scale, final OnAnimationEnd onAnimationEnd) {
        view.animate()
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(duration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // ViewPropertyAnimator keeps its listener between animations, so it is
                        // cleared here; otherwise the end of the shrink would call this method
                        // again and pulse forever.
                        view.animate().scaleY(1f).scaleX(1f).setDuration(duration).setListener(null).start();

                        if (onAnimationEnd != null) {
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    onAnimationEnd.onAnimationEnd();
                                }
                            }, duration);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();
    }

    /**
     * Does nothing if the view already has equal, nonzero sides. Otherwise it posts a check to run
     * after the pending layout pass. If the view then has a size, height is set to width: a 300 by
     * 200 view becomes 300 by 300.
     */
    public static void rectize(final View view) {
        final int width = view.getWidth();
        final int height = view.getHeight();

        if (width == 0 || height == 0 || width != height) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (view.getWidth() != 0 && view.getHeight() != 0) {
                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        params.width = view.getWidth();
                        params.height = view.getWidth();
                        view.setLayoutParams(params);
                    }
                }
            });
        }
    }

    /**
     * Keeps the current top, left and right margins and changes only the bottom.
     */
    public static void marginBottom(View view, int marginBottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            margin(view, p.topMargin, p.leftMargin, p.rightMargin, marginBottom);
        }
    }

    /**
     * Views whose layout params carry no margins are left unchanged.
     */
    public static void margin(View view, int top, int left, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.topMargin = top;
            p.leftMargin = left;
            p.rightMargin = right;
            p.bottomMargin = bottom;
            view.setLayoutParams(p);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void circularReveal(View clickedView, View targetView) {
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            int[] clickedViewLocation = new int[2];
            clickedView.getLocationInWindow(clickedViewLocation);
            int clickedViewWidth = clickedView.getWidth();
            int clickedViewHeight = clickedView.getHeight();
            int viewCenterX = clickedViewLocation[0] + clickedViewWidth / 2;
            int viewCenterY = clickedViewLocation[1] + clickedViewHeight / 2 - Display.getActionBarHeight(clickedView.getContext());
            float maxRadius = Math.max(targetView.getWidth(), targetView.getHeight());

            Animator anim = ViewAnimationUtils.createCircularReveal(targetView,
                    viewCenterX, viewCenterY, 0, maxRadius);
            targetView.setVisibility(View.VISIBLE);
            anim.setDuration(640);
            anim.start();
        }
    }

    /**
     * Receives the end of a jelly pulse after the view has returned to its normal scale.
     */
    public interface OnAnimationEnd {
        void onAnimationEnd();
    }
}
