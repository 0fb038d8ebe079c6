package com.fennolor.art.studio;

import android.app.Application;

import com.fennolor.art.studio.time.AppSession;

/**
 * Holds the signed-in session and its token for the whole process; both are null while signed
 * out. Starts reading the app's configuration.
 */
public class MainApplication extends Application {
    private static MainApplication instance;

    public Object userSession;
    public String userToken;

    public static MainApplication get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before loadConfig, so get() already returns this instance while the configuration is
        // read. Before onCreate, get() returns null.
        instance = this;
        AppSession.loadConfig();
    }
}
