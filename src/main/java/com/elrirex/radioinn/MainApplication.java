/*
 * Sets up the whole process at start-up, before any activity: it passes a fixed RGB colour to
 * Customizer.brandGlowEffect, initialises Path with the application context and initialises the
 * notification channel.
 */
package com.elrirex.radioinn;

import android.graphics.Color;

import com.elrirex.radioinn.utils.Customizer;
import com.elrirex.radioinn.utils.NotificationHelper;
import com.elrirex.radioinn.utils.Path;
import com.elrirex.radioinn.view.TraceApplication;

public class MainApplication extends TraceApplication
{
    @Override
    public void onCreate() {
        super.onCreate();
        Customizer.brandGlowEffect(this, Color.rgb(170, 163, 134));
        Path.init(getApplicationContext());
        NotificationHelper.initChannel(this);
    }
}
