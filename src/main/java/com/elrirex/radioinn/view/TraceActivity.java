/*
 * A base activity that reports a screen view with the subclass's screen name when it is created.
 * It also starts BugTrace on create and releases it on destroy.
 */
package com.elrirex.radioinn.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elrirex.radioinn.wrapper.BugTrace;

/**
 * Common activity for Google Analytics
 */
public abstract class TraceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the app's Application class to be TraceApplication. getScreenName runs
        // here, before a subclass's own onCreate code after super, so it should not depend on that
        // code.
        Tracker tracker = ((TraceApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName(getScreenName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        BugTrace.init(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        BugTrace.release(this);
    }

    /**
     * Screen name for tracker
     * @return screen name
     */
    public abstract String getScreenName();
}
