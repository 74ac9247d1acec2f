/*
 * STAND-IN for Amazon's mobile ads SDK registration (the SDK is not served here): keeps the app
 * key that banners are requested for.
 */
package com.amazon.device.ads;

public final class AdRegistration {
    private static String appKey;

    private AdRegistration() {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    static String getAppKey() {
        return appKey;
    }
}
