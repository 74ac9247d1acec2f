/*
 * STAND-IN for a Google Analytics tracker (the served versions of Google Analytics cannot run
 * beside the play-services 17.x that ads, Cast and Firebase need). There is no analytics server:
 * each hit it is sent is written to the log under the tag "Tracker".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", trackingId + " " + hit);
    }
}
