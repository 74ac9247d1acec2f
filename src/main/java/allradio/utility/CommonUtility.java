/*
 * Provides app-wide helpers: a network connectivity check, a choice between two banner ad
 * providers, and a lookup from an app package name to a pair of feed URLs. whichAdServiceToUse
 * sets the shared static flag showGoogleAds from the saved setting, and loadBannerAds reads that
 * flag to pick which view loads. The setting must therefore be applied before loading banners, or
 * the default value of true decides.
 */
package allradio.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.blumedialab.allradio.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class CommonUtility {

   /**
    * Static state shared by every caller. It starts as true, so the Google view is used until
    * whichAdServiceToUse runs.
    */
   public static boolean showGoogleAds = true;

    public static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no default network, and a network that is present
        // but not connected also yields false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    public static void  whichAdServiceToUse(Context mContext){

        // The comparison ignores case, so "Google" also selects the Google path, and any other
        // saved name selects the Amazon path.
        if(SettingPref.getAdServiceName(mContext).equalsIgnoreCase("google")){
            showGoogleAds = true;
        }else{
            showGoogleAds = false;
        }
    }

    /**
     * Returns a two-element array: index 0 is the categories feed URL and index 1 the second feed
     * for that app variant, matched ignoring case. The debug package reuses the country pair. An
     * unrecognised package gets two empty strings rather than null entries.
     */
    public static String[] getUrlsBasedOnPackageName(String packageName){
        String[] urlArray = new String[2];
        if (packageName.equalsIgnoreCase("com.blumedialab.valentineradio")) {
            urlArray[0] = "http://radio-feeds.example/streamitall/valentine-categories.xml";
            urlArray[1] = "http://radio-feeds.example/streamitall/valentine9.0.xml";
        } else if (packageName.equalsIgnoreCase("com.blumedialab.countryradio")) {
            urlArray[0] = "http://radio-feeds.example/streamitall/country-categories.xml";
            urlArray[1] = "http://radio-feeds.example/streamitall/country9.0.xml";
        } else if (packageName.equalsIgnoreCase("com.blumedialabs.indianradio")) {
            urlArray[0] = "http://radio-feeds.example/streamitall/india-categories.xml";
            urlArray[1] = "http://radio-feeds.example/streamitall/india9.0.xml";
        } else if (packageName.equalsIgnoreCase("com.blumedialab.christmasradio")) {
            urlArray[0] = "http://radio-feeds.example/streamitall/xmas-categories.xml";
            urlArray[1] = "http://radio-feeds.example/streamitall/xmas9.0.xml";
        } else if (packageName.equalsIgnoreCase("com.blumedialab.chinaradio")) {
            urlArray[0] = "http://radio-feeds.example/streamitall/china-categories.xml";
            urlArray[1] = "http://radio-feeds.example/streamitall/china9.0.xml";
        } else if (packageName.equalsIgnoreCase("com.blumedialab.brasilradio")) {
            urlArray[0] = "http://radio-feeds.example/streamitall/brasil-categories.xml";
            urlArray[1] = "http://radio-feeds.example/streamitall/brasil9.0.xml";
        } else if (packageName.equalsIgnoreCase("com.example.debugfirebase")) {
            urlArray[0] = "http://radio-feeds.example/streamitall/country-categories.xml";
            urlArray[1] = "http://radio-feeds.example/streamitall/country9.0.xml";
        } else{
            // Callers receive empty strings here, so they must test for empty rather than for
            // null.
            urlArray[0] = "";
            urlArray[1] = "";

        }
        return urlArray;
    }


    /**
     * Only one of the two views is asked to load, chosen by showGoogleAds, and the other argument
     * is left untouched. On the Amazon path, the app key from resources is registered before each
     * load.
     */
    public static void loadBannerAds(AdLayout amazonAdLayout, AdView mGoogleAdView, Context mContext){

        if(showGoogleAds){
            AdRequest adRequest = new AdRequest.Builder().build();
            mGoogleAdView.loadAd(adRequest);
        }else{
            AdRegistration.setAppKey(mContext.getResources().getString(R.string.amazon_app_key));
            amazonAdLayout.loadAd(new AdTargetingOptions());
        }
    }

}
