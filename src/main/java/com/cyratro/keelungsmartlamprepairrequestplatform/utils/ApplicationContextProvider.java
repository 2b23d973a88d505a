package com.cyratro.keelungsmartlamprepairrequestplatform.utils;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application class (named in the manifest). It keeps the application context so code
 * without an activity at hand, such as Preferences and the request builders, can reach resources.
 */
public class ApplicationContextProvider extends Application {

    private static Context sContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    /**
     * Null until the application's onCreate has run.
     */
    public static Context getContext() {
        return sContext;
    }
}
