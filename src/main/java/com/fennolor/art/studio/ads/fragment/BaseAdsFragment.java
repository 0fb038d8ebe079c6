/*
 * Ad fragment base that requires a corner-radius setter and a network-ads switch.
 */
package com.fennolor.art.studio.ads.fragment;

import androidx.fragment.app.Fragment;

public abstract class BaseAdsFragment extends Fragment {
    public abstract void setCornerRadius(int radius);
    public abstract void enableNetworkAds();
}
