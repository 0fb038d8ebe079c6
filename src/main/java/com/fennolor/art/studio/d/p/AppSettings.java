package com.fennolor.art.studio.d.p;

/**
 * App-wide settings. Ad mode 0: the home screen waits for the pack data before it builds its
 * lists and loads its ads.
 */
public class AppSettings {
    /**
     * A mutable static read app-wide; 0 is the mode described above.
     */
    public static int adMode = 0;
}
