package com.elrirex.radioinn.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one Otto bus of the app. Subscribers always run on the main thread: an event posted from
 * another thread is handed to the main looper and delivered from there.
 */
public class EventBus {

    private static final Bus sBus = new Bus(ThreadEnforcer.MAIN);

    public static void register(Object object) {
        sBus.register(object);
    }

    public static void unregister(Object object) {
        sBus.unregister(object);
    }

    public static void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sBus.post(event);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sBus.post(event);
                }
            });
        }
    }
}
