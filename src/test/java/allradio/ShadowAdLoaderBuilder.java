package allradio;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Keeps the native ad listener that the app hands the Mobile Ads SDK, so that a test can deliver
 * ads where the SDK would (no ad server answers here).
 */
@Implements(AdLoader.Builder.class)
public class ShadowAdLoaderBuilder {
    static UnifiedNativeAd.OnUnifiedNativeAdLoadedListener lastListener;

    @RealObject
    private AdLoader.Builder real;

    @Implementation
    protected AdLoader.Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
        lastListener = listener;
        return reflector(BuilderReflector.class, real).forUnifiedNativeAd(listener);
    }

    @ForType(AdLoader.Builder.class)
    interface BuilderReflector {
        @Direct
        AdLoader.Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener);
    }
}
