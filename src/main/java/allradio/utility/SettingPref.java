/*
 * Reads and writes app settings by key in one private SharedPreferences file, each public method
 * delegating to one of four private helpers for strings and booleans. Getters take only a context;
 * setters take the value first and the context second. Writes go through apply, so a read in the
 * same process sees the new value at once while the disk write happens in the background.
 */
package allradio.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in one SharedPreferences file: a static getter and setter per value.
 * Strings default to "", except the chosen category ("All Stations") and the ad service
 * ("google").
 */
public class SettingPref {
    /**
     * Every key below lives in this one file; renaming it would leave settings saved earlier
     * behind in the old file.
     */
    private static final String FILE = "allradio_settings";

    /**
     * Looked up on every call rather than held in a field, so any Context works and nothing keeps
     * a reference to it; Android hands back the same cached instance for a given file name.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getPackageName(Context context) { return getString(context, "package_name", ""); }
    public static void setPackageName(String value, Context context) { putString(context, "package_name", value); }

    /**
     * The default matches StationCRUD's "All Stations" check, so before any choice is saved the
     * station query returns every station.
     */
    public static String getPrefStation(Context context) { return getString(context, "pref_station", "All Stations"); }
    public static void setPrefStation(String value, Context context) { putString(context, "pref_station", value); }

    /**
     * Unset, the ad service reads as "google"; the tests switch banners to the Amazon layout by
     * storing "amazon" here.
     */
    public static String getAdServiceName(Context context) { return getString(context, "ad_service_name", "google"); }
    public static void setAdServiceName(String value, Context context) { putString(context, "ad_service_name", value); }

    /** The last now-playing text reported to analytics. */
    public static String getMetaData(Context context) { return getString(context, "last_meta_data", ""); }
    /**
     * Writes the same "last_meta_data" key that getMetaData reads, though the two method names
     * differ.
     */
    public static void setLastMetaData(String value, Context context) { putString(context, "last_meta_data", value); }

    /**
     * Unlike the other flags, this one reads true until something stores false.
     */
    public static boolean getUseLinear(Context context) { return getBoolean(context, "use_linear", true); }
    public static void setUseLinear(boolean value, Context context) { putBoolean(context, "use_linear", value); }

    public static boolean getXmlDownlaoded(Context context) { return getBoolean(context, "xml_downloaded", false); }
    public static void setXmlDownlaoded(boolean value, Context context) { putBoolean(context, "xml_downloaded", value); }

    /**
     * The tests wait for this flag to turn true after the first Podcasts selection, as the sign
     * that the first podcast download has finished.
     */
    public static boolean hasFirstPodcastDownloadDone(Context context) { return getBoolean(context, "first_podcast_download_done", false); }
    public static void setHasFirstPodcastDownloadDone(boolean value, Context context) { putBoolean(context, "first_podcast_download_done", value); }

    public static boolean getFromNotif(Context context) { return getBoolean(context, "from_notif", false); }
    public static void setFromNotif(boolean value, Context context) { putBoolean(context, "from_notif", value); }

    public static void setHasRadioTabSelection(boolean value, Context context) { putBoolean(context, "radio_tab_selection", value); }

    public static String getLastPlayedStation(Context context) { return getString(context, "last_played_station", ""); }
    public static void setLastPlayedStation(String value, Context context) { putString(context, "last_played_station", value); }

    public static void setPodcastCategorySelection(String value, Context context) { putString(context, "podcast_category_selection", value); }

    public static void setSelectedStationLogoUrl(String value, Context context) { putString(context, "selected_station_logo_url", value); }

    public static String getSelectedStationMrl(Context context) { return getString(context, "selected_station_mrl", ""); }
    public static void setSelectedStationMrl(String value, Context context) { putString(context, "selected_station_mrl", value); }

    /**
     * This pair and the next three hold strings under "notif_" keys, each reading "" until set.
     */
    public static String getStartFromNotifStationId(Context context) { return getString(context, "notif_station_id", ""); }
    public static void setStartFromNotifStationId(String value, Context context) { putString(context, "notif_station_id", value); }

    public static String getStartFromNotifIncomingPackage(Context context) { return getString(context, "notif_incoming_package", ""); }
    public static void setStartFromNotifIncomingPackage(String value, Context context) { putString(context, "notif_incoming_package", value); }

    public static String getStartFromNotifUpdatedVersion(Context context) { return getString(context, "notif_updated_version", ""); }
    public static void setStartFromNotifUpdatedVersion(String value, Context context) { putString(context, "notif_updated_version", value); }

    public static String getStartFromNotifRemoveAdsId(Context context) { return getString(context, "notif_remove_ads_id", ""); }
    public static void setStartFromNotifRemoveAdsId(String value, Context context) { putString(context, "notif_remove_ads_id", value); }

    /**
     * The getter and setter share one name and differ by parameters: the one-argument form reads
     * and the two-argument form writes, defaulting to false. The next pair works the same way.
     */
    public static boolean shouldPlayLastStation(Context context) { return getBoolean(context, "play_last_station", false); }
    public static void shouldPlayLastStation(boolean value, Context context) { putBoolean(context, "play_last_station", value); }

    public static boolean shouldShowPodcastList(Context context) { return getBoolean(context, "show_podcast_list", false); }
    public static void shouldShowPodcastList(boolean value, Context context) { putBoolean(context, "show_podcast_list", value); }
}
