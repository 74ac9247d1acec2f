/*
 * Stores the station catalogue in SQLite and reads it back as cursors or StationModel lists.
 * Writes clear the Station table and then replace row by row inside an open/close pair on the
 * shared database manager. Reads go through executeQuery, which opens the database itself, and the
 * list and single-value readers close their cursors before returning. Category filtering matches
 * one id inside the comma-separated category column.
 */
package allradio.utility.database.crud;

import allradio.utility.database.utils.AllRadioDatabaseManager;
import allradio.utility.models.StationModel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Stations live in the Station table; their category column holds comma-separated category ids.
 */
public class StationCRUD {

    /**
     * Compared ignoring case, so "all stations" also selects the unfiltered query.
     */
    private static final String ALL_STATIONS = "All Stations";

    private static void deleteAllRecords() {
        AllRadioDatabaseManager.manager(null).open();
        try {
            AllRadioDatabaseManager.manager(null).delete("Station", null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AllRadioDatabaseManager.manager(null).close();
        }
    }

    /**
     * Like CategoryCRUD.insertElseUpdateRadio: a non-empty list replaces the stored stations;
     * "DONE" unless the last replace failed, and an empty or null list gives "FAILED".
     */
    public static String insertElseUpdate(Context mContext, List<StationModel> stations) {
        if (stations == null || stations.isEmpty()) return "FAILED";
        // Old rows go first, in their own open/close pair; if the loop below stops early, only the
        // rows written so far remain.
        deleteAllRecords();
        AllRadioDatabaseManager.manager(null).open();
        long i = -1;
        try {
            for (StationModel station : stations) {
                ContentValues contentValues = new ContentValues();
                // _id is the Station primary key, so two stations with the same id leave only the
                // later one.
                contentValues.put("_id", station.getId());
                contentValues.put("name", station.getName());
                contentValues.put("url", station.getUrl());
                contentValues.put("logo", station.getLogo());
                contentValues.put("bitrate", station.getBitrate());
                contentValues.put("category", station.getCategory());
                contentValues.put("country", station.getCountry());
                contentValues.put("loc", station.getLoc());
                contentValues.put("genre_category", station.getGenre_category());
                contentValues.put("country_culture", station.getCountry_culture());
                contentValues.put("comment", station.getComment());
                // i keeps only the latest result; an exception stops the loop and is only printed,
                // so the result then depends on the last replace that returned.
                i = AllRadioDatabaseManager.manager(null).replace("Station", contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AllRadioDatabaseManager.manager(null).close();
        }
        return i != -1 ? "DONE" : "FAILED";
    }

    /**
     * Every station for "All Stations" (or no category), else the stations whose comma-separated
     * category list holds the given id; sorted by name.
     */
    public static Cursor getNumberOfStationPerCategory(String category) {
        if (category == null || category.equalsIgnoreCase(ALL_STATIONS)) {
            return AllRadioDatabaseManager.manager(null)
                    .executeQuery("SELECT * FROM Station ORDER BY name COLLATE NOCASE ASC");
        }
        // Commas go round both the column and the id so that only whole ids match: category "5"
        // becomes the pattern "%,5,%", which matches a stored "3,5,7" (tested as ",3,5,7,") but
        // not "15,25".
        return AllRadioDatabaseManager.manager(null).executeQuery(
                "SELECT * FROM Station WHERE ',' || category || ',' LIKE ? ORDER BY name COLLATE NOCASE ASC",
                "%," + category + ",%");
    }

    /**
     * Walks the cursor the query above returns, turning each row into a model, and closes it even
     * if a row fails to convert.
     */
    public static ArrayList<StationModel> getNumberOfStationPerCategoryAsList(String category) {
        ArrayList<StationModel> stations = new ArrayList<>();
        Cursor cursor = getNumberOfStationPerCategory(category);
        try {
            while (cursor.moveToNext()) {
                stations.add(intoModel(cursor));
            }
        } finally {
            cursor.close();
        }
        return stations;
    }

    public static StationModel getStationById(String id) {
        Cursor cursor = AllRadioDatabaseManager.manager(null).executeQuery("SELECT * FROM Station WHERE _id = ?", id);
        try {
            // null when no row has the id; otherwise the first row.
            return cursor.moveToFirst() ? intoModel(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public static String getStationNameForUrl(String url, Context context) {
        return getColumnForUrl("name", url);
    }

    public static String getStationCommentForUrl(String url, Context context) {
        return getColumnForUrl("comment", url);
    }

    /**
     * The column of the first station with that stream URL; null when none has it.
     */
    private static String getColumnForUrl(String column, String url) {
        if (url == null) return null;
        // column is spliced into the SQL text while url is bound as an argument; the two callers
        // pass only "name" or "comment".
        Cursor cursor = AllRadioDatabaseManager.manager(null)
                .executeQuery("SELECT " + column + " FROM Station WHERE url = ?", url);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Expects a SELECT * row, since each lookup throws IllegalArgumentException for a missing
     * column; the ad field is never set, so models read here are never ad rows.
     */
    private static StationModel intoModel(Cursor c) {
        StationModel station = new StationModel();
        station.setId(c.getString(c.getColumnIndexOrThrow("_id")));
        station.setName(c.getString(c.getColumnIndexOrThrow("name")));
        station.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
        station.setLogo(c.getString(c.getColumnIndexOrThrow("logo")));
        station.setBitrate(c.getString(c.getColumnIndexOrThrow("bitrate")));
        station.setCategory(c.getString(c.getColumnIndexOrThrow("category")));
        station.setCountry(c.getString(c.getColumnIndexOrThrow("country")));
        station.setLoc(c.getString(c.getColumnIndexOrThrow("loc")));
        station.setGenre_category(c.getString(c.getColumnIndexOrThrow("genre_category")));
        station.setCountry_culture(c.getString(c.getColumnIndexOrThrow("country_culture")));
        station.setComment(c.getString(c.getColumnIndexOrThrow("comment")));
        return station;
    }
}
