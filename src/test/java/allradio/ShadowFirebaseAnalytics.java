package allradio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each event the app logs to Firebase Analytics (which sends nothing here) before handing
 * it on, so that a test can read them: "name item" per event.
 */
@Implements(FirebaseAnalytics.class)
public class ShadowFirebaseAnalytics {
    static final List<String> events = new ArrayList<>();

    @RealObject
    private FirebaseAnalytics real;

    @Implementation
    protected void logEvent(String name, Bundle params) {
        String item = params.getString(FirebaseAnalytics.Param.ITEM_NAME, params.getString(FirebaseAnalytics.Param.ITEM_ID));
        events.add(name + " " + item);
        reflector(FirebaseAnalyticsReflector.class, real).logEvent(name, params);
    }

    @ForType(FirebaseAnalytics.class)
    interface FirebaseAnalyticsReflector {
        @Direct
        void logEvent(String name, Bundle params);
    }
}
