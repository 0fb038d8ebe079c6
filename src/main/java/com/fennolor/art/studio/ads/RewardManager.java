package com.fennolor.art.studio.ads;

/**
 * Says which network fills the feed's empty native-ad slots: AdMob once an AdMob native ad has
 * loaded, Facebook otherwise.
 */
public class RewardManager {
    /**
     * Created lazily under the class lock; the flag itself is read without it.
     */
    private static RewardManager instance;
    private boolean admobNativeReady;

    public static synchronized RewardManager getInstance() {
        if (instance == null) {
            instance = new RewardManager();
        }
        return instance;
    }

    public boolean useAdmobNative() {
        return admobNativeReady;
    }

    /**
     * Package-private, so only classes of this package change it.
     */
    void setAdmobNativeReady(boolean ready) {
        admobNativeReady = ready;
    }
}
