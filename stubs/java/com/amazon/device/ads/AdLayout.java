/*
 * STAND-IN for Amazon's mobile ads SDK banner view (the SDK is not served here and no ad server
 * answers). It can be inflated from layouts, remembers the load it was asked for and logs it;
 * no ad ever fills it.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout {
    private AdTargetingOptions lastLoad;
    private boolean destroyed;

    public AdLayout(Context context) {
        super(context);
    }

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Asks for a banner for the registered app key; true when the request was made. */
    public boolean loadAd(AdTargetingOptions options) {
        if (destroyed || AdRegistration.getAppKey() == null) return false;
        lastLoad = options;
        Log.i("AmazonAds", "banner requested for app key " + AdRegistration.getAppKey());
        return true;
    }

    /** The options of the last banner request, or null when none was made. */
    public AdTargetingOptions getLastLoad() {
        return lastLoad;
    }

    public void destroy() {
        destroyed = true;
        lastLoad = null;
    }
}
