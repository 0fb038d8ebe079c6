/*
 * Gson fills ads from the JSON's "ads" array; it stays null when that key is missing.
 */
package com.fennolor.art.studio.model;

import java.util.ArrayList;

public class AdListResponse {
    private ArrayList<AdItem> ads;

    public ArrayList<AdItem> getAds() {
        return ads;
    }
}
