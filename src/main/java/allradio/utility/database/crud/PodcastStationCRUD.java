package allradio.utility.database.crud;

import allradio.podcast.models.podcast.Podcast;
import allradio.utility.database.utils.AllRadioDatabaseManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Podcasts live in the Podcast table; their category column holds comma-separated category ids.
 */
public class PodcastStationCRUD {

    /**
     * A non-empty list replaces the stored podcasts; "DONE" unless the last replace failed, and an
     * empty or null list gives "FAILED".
     */
    public static String insertElseUpdate(Context mContext, List<Podcast> podcasts) {
        if (podcasts == null || podcasts.isEmpty()) return "FAILED";
        AllRadioDatabaseManager.manager(null).open();
        long i = -1;
        try {
            AllRadioDatabaseManager.manager(null).delete("Podcast", null);
            for (Podcast podcast : podcasts) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("name", podcast.getName());
                contentValues.put("pub", podcast.getPub());
                contentValues.put("category", podcast.getCategory());
                contentValues.put("google", podcast.getGoogle());
                contentValues.put("logo", podcast.getLogo());
                i = AllRadioDatabaseManager.manager(null).replace("Podcast", contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AllRadioDatabaseManager.manager(null).close();
        }
        return i != -1 ? "DONE" : "FAILED";
    }

    /**
     * Every stored podcast whose name holds the given text (all of them for ""), sorted by name.
     */
    public static ArrayList<Podcast> getAllStations(String name) {
        ArrayList<Podcast> podcasts = new ArrayList<>();
        Cursor c = AllRadioDatabaseManager.manager(null).executeQuery(
                "SELECT * FROM Podcast WHERE name LIKE ? ORDER BY name COLLATE NOCASE ASC", "%" + name + "%");
        try {
            while (c.moveToNext()) {
                Podcast podcast = new Podcast();
                podcast.setName(c.getString(c.getColumnIndexOrThrow("name")));
                podcast.setPub(c.getString(c.getColumnIndexOrThrow("pub")));
                podcast.setCategory(c.getString(c.getColumnIndexOrThrow("category")));
                podcast.setGoogle(c.getString(c.getColumnIndexOrThrow("google")));
                podcast.setLogo(c.getString(c.getColumnIndexOrThrow("logo")));
                podcasts.add(podcast);
            }
        } finally {
            c.close();
        }
        return podcasts;
    }

    /**
     * The podcasts whose comma-separated category list holds the given category id.
     */
    public static Cursor getNumberOfStationPerCategory(String categoryId) {
        return AllRadioDatabaseManager.manager(null).executeQuery(
                "SELECT * FROM Podcast WHERE ',' || category || ',' LIKE ?", "%," + categoryId + ",%");
    }
}
