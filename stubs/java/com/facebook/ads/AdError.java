/*
 * Stand-in for the Facebook Audience Network SDK 5.x, which can't be had here. A load answers on the
 * main looper with a filled test ad, or fails while AdSettings.failingLoads is above zero.
 */
package com.facebook.ads;

public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
