/*
 * STAND-IN for Google Analytics' entry point (the served versions of Google Analytics cannot run
 * beside the play-services 17.x that ads, Cast and Firebase need): makes the trackers.
 */
package com.google.android.gms.analytics;

public final class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance() {
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
