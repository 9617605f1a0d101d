/*
 * Publishes the Application in a static at process start, then readies and opens the home plug-in.
 */
package com.elmerex.video;

import android.app.Application;

import com.elmerex.homeplugin.PluginControl;

public class VenusApplication extends Application {

    private static VenusApplication sInstance;

    public static VenusApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance is non-null once onCreate has begun.
        sInstance = this;
        // The plug-in comes back as the user left it.
        PluginControl.getInstance().init(this);
        PluginControl.getInstance().open();
    }
}
