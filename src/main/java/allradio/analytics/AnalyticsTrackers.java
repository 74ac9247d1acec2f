/*
 * Lazily creates and caches one Google Analytics tracker for each Target value behind a
 * synchronized singleton, so repeated calls to get for the same target return the same tracker.
 */
package allradio.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one Google Analytics tracker per target, made on first use.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;
    private final Map<Target, Tracker> mTrackers = new HashMap<>();

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) sInstance = new AnalyticsTrackers();
        return sInstance;
    }

    public synchronized Tracker get(Target target) {
        Tracker tracker = mTrackers.get(target);
        if (tracker == null) {
            // The tracker is made with the target's enum name, e.g. "APP", and kept for later
            // calls.
            tracker = GoogleAnalytics.getInstance().newTracker(target.name());
            mTrackers.put(target, tracker);
        }
        return tracker;
    }
}
