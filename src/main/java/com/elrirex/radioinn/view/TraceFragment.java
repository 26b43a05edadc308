/*
 * A base fragment that reports a screen view named by the subclass when it is created. It starts
 * BugTrace with its activity on create and releases it on destroy.
 */
package com.elrirex.radioinn.view;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elrirex.radioinn.wrapper.BugTrace;

public abstract class TraceFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity =getActivity();
        // When the fragment has no activity, the screen view is skipped. The cast requires the
        // Application to be TraceApplication.
        if (activity != null) {
            Tracker tracker = ((TraceApplication) activity.getApplication())
                    .getDefaultTracker();
            tracker.setScreenName(getScreenName());
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        BugTrace.init(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy, and passes whatever activity the fragment still reports at
        // that point.
        BugTrace.release(getActivity());
    }


    public abstract String getScreenName();
}
