package com.elrirex.radioinn.view.sap;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.ShareActionProvider;

/**
 * A ShareActionProvider whose share intent goes to one given app. Its constructor takes only a
 * Context, so a menu item can name it as its actionProviderClass.
 */
public class CustomShareActionProvider extends ShareActionProvider {

    public CustomShareActionProvider(Context context) {
        super(context);
    }

    /**
     * The intent is limited to the app of packageName, so only that app is offered. A null intent
     * clears the share target.
     */
    public void setShareIntent(String packageName, Intent intent) {
        if (intent != null) {
            intent.setPackage(packageName);
        }
        setShareIntent(intent);
    }
}
