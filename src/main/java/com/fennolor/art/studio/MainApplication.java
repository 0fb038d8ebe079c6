package com.fennolor.art.studio;

import android.app.Application;

/**
 * Holds the signed-in session and its token for the whole process; both are null while signed
 * out.
 */
public class MainApplication extends Application {
    public Object userSession;
    public String userToken;
}
