/*
 * Sends analytics hits through the default Tracker of the app's TraceApplication. Each hit kind
 * (event with label or value, and screen view) has two overloads. The Context overload forwards
 * only when the context is a non-null Activity and otherwise does nothing. The Activity overload
 * does the sending, casting getApplication() to TraceApplication, so it throws ClassCastException
 * under any other Application class. The string constants are category and action names for
 * callers to pass in.
 */
package com.elrirex.radioinn.wrapper;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elrirex.radioinn.view.TraceApplication;

public class Tracer {

    public static final String ACTION_ADD_BOOKMARK = "Add-Bookmark";
    public static final String ACTION_DEL_BOOKMARK = "Del-Bookmark";
    public static final String ACTION_DRAG         = "Drag"        ;
    public static final String ACTION_SHARE        = "Share"       ;

    public static final String METRICS_PODCASTS    = "Podcast"     ;
    public static final String METRICS_PODCAST     = "Podcast-rank";

    public static final String EVENT_SHARE         = "Event-share" ;

    public static final String CATEGORY_ACTION     = "Action"      ;
    public static final String CATEGORY_EVENT      = "Event"       ;
    public static final String CATEGORY_METRICS    = "Metrics"     ;

	/**
	 * A null or non-Activity context, such as an application or service context, drops the hit
	 * without error.
	 */
	public static void action(Context context, String category, String action) {
		if ((context != null) && (context instanceof Activity)) {
			action((Activity)context, category, action);
		}
	}

    public static void action(Activity activity, String category, String action) {
        ((TraceApplication)activity.getApplication()).getDefaultTracker().send(
                new HitBuilders.EventBuilder()
                               .setCategory(category)
                               .setAction  (action  )
                               .build());
    }

    /**
     * Same as the two-string form, but also sets an event label.
     */
    public static void action(Activity activity, String category, String action, String label) {
        ((TraceApplication)activity.getApplication()).getDefaultTracker().send(
                new HitBuilders.EventBuilder()
                               .setCategory(category)
                               .setAction  (action  )
                               .setLabel   (label  )
                               .build());
    }

    /**
     * Sends an event with a numeric value; the hit is built the same way as event with the same
     * arguments.
     */
    public static void metric(Context context, String category, String action, long value) {
        if ((context != null) && (context instanceof Activity)) {
            metric((Activity)context, category, action, value);
        }
    }

    public static void metric(Activity activity, String category, String action, long value) {
        ((TraceApplication)activity.getApplication()).getDefaultTracker().send(
                new HitBuilders.EventBuilder()
                               .setCategory(category)
                               .setAction  (action  )
                               .setValue   (value )
                               .build());
    }

    /**
     * Builds the same hit as action with a label.
     */
    public static void metric(Activity activity, String category, String action, String label) {
        ((TraceApplication)activity.getApplication()).getDefaultTracker().send(
                new HitBuilders.EventBuilder()
                               .setCategory(category)
                               .setAction  (action  )
                               .setLabel   (label  )
                               .build());
    }

    public static void screen(Context context, String screen) {
        if ((context != null) && (context instanceof Activity)) {
            screen((Activity) context, screen);
        }
    }

    /**
     * The screen name is set on the shared tracker before sending, so it stays set on that tracker
     * for later hits too.
     */
    public static void screen(Activity activity, String screen) {
        Tracker tracker = ((TraceApplication) activity.getApplication()).getDefaultTracker();
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Forwards only when the context is an Activity.
     */
    public static void event(Context context, String category, String action, long value) {
        if ((context != null) && (context instanceof Activity)) {
            event((Activity)context, category, action, value);
        }
    }

    public static void event(Activity activity, String category, String action, long value) {
        ((TraceApplication)activity.getApplication()).getDefaultTracker().send(
                new HitBuilders.EventBuilder()
                               .setCategory(category)
                               .setAction  (action  )
                               .setValue   (value  )
                               .build());
    }
}
