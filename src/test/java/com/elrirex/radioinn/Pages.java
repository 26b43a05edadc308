package com.elrirex.radioinn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.transition.Transition;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrirex.radioinn.data.Podcast;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests that walk the app's pages: the stand-in and media info, a new
 * database per test (the table classes keep their handle in statics, which outlive a test and
 * would reopen an earlier test's file), activities opened as Android opens them and destroyed
 * after the test (so none stays on the event bus), and the end of the shared element transition,
 * which Robolectric never runs.
 */
public class Pages extends ExternalResource {

    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @Override
    protected void before() {
        Host.server();
        Host.mediaInfo();
        Host.fresh();
    }

    @Override
    protected void after() {
        for (int i = mOpened.size() - 1; i >= 0; i--) {
            mOpened.get(i).close();
        }
        Host.fresh();
    }

    public <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mOpened.add(controller);
        return controller;
    }

    /** Opens the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the activity that the given one started last, and ends its enter transition. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Activity from) throws Exception {
        T activity = start(shadowOf(from).getNextStartedActivity());
        Transition enter = activity.getWindow().getSharedElementEnterTransition();
        Field listeners = Transition.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        if (enter != null && listeners.get(enter) != null) {
            for (Object listener : new ArrayList<>((List<Object>) listeners.get(enter))) {
                ((Transition.TransitionListener) listener).onTransitionEnd(enter);
            }
        }
        return activity;
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits until the image view shows a loaded bitmap of that width (the stand-in's art is 600). */
    public static boolean shows(View root, int id, int width) {
        ImageView image = (ImageView) root.findViewById(id);
        return Host.until(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == width);
    }

    /** A finger held at (x, y) on the view for a second, then lifted. */
    public static void hold(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.idle(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idle(100);
    }

    /** A podcast of the stand-in's catalogue, as its lookup answer gives it. */
    public static Podcast podcast(String id, String title, String owner) {
        String base = Host.server().base();
        return new Podcast(title, owner, base + "feed/" + id + ".xml", base + "art/" + id + ".png");
    }
}
