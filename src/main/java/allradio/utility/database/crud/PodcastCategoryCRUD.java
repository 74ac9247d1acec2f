/*
 * Stores podcast categories in the same Category table as the radio rows, marked with is_podcast =
 * 1. Saving deletes all podcast rows and writes the given list with replace. Listing runs an
 * ordered query and turns the cursor into Category models through arrayFromCursor and intoModel,
 * which closes the cursor. Every method opens the shared manager and closes it in finally.
 */
package allradio.utility.database.crud;

import allradio.podcast.models.category.Category;
import allradio.utility.database.utils.AllRadioDatabaseManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

public class PodcastCategoryCRUD {

    /**
     * Deletes only rows flagged as podcasts. Failures are printed and ignored, and null is always
     * returned.
     */
    private static Cursor deleteAllRecordsPodcast() {
        AllRadioDatabaseManager.manager(null).open();
        try {
            AllRadioDatabaseManager.manager(null).delete("Category","is_podcast = 1");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AllRadioDatabaseManager.manager(null).close();
        }
        return null;
    }

    public static String insertElseUpdatePodcast(Context mContext, List<Category> categories){
        // An empty list skips the delete, so existing podcast rows survive.
        if (categories != null && categories.size()>0)
            PodcastCategoryCRUD.deleteAllRecordsPodcast();
        AllRadioDatabaseManager.manager(null).open();
        // Stays -1 when no row was written, which maps to "FAILED". Otherwise it reflects only the
        // final replace call.
        long i=-1;
        try {
            for (Category category:categories) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_id",category.getId());
                contentValues.put("id",category.getId()!=null?category.getId().toLowerCase():"");
                contentValues.put("refresh_date","null");
                contentValues.put("name",category.getName());
                // Flag 1 marks the row as a podcast category, which both the listing and the name
                // lookup filter on.
                contentValues.put("is_podcast",1);
                i = AllRadioDatabaseManager.manager(null).replace("Category",contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AllRadioDatabaseManager.manager(null).close();
        }
        if(i!=-1) return "DONE"; else return "FAILED";
    }

    public static List<Category> getAllCategoriesPodcast() {
        Cursor cursor = null;
        try {
            AllRadioDatabaseManager.manager(null).open();
            String sSql = "SELECT * FROM Category " + "WHERE is_podcast = 1" + " ORDER BY Name COLLATE NOCASE ASC  ;";
            cursor = AllRadioDatabaseManager.manager(null).executeQuery(sSql);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AllRadioDatabaseManager.manager(null).close();
        }
        // Arrays.asList wraps the array, so the returned list has a fixed size and cannot be added
        // to. If the query threw, cursor stays null and the result is an empty list.
        return Arrays.asList(arrayFromCursor(cursor));
    }

    /**
     * Builds one model per row: with a count of 4 it fills indices 0 to 3. It stops early if the
     * cursor cannot advance, which leaves null entries at the end. The cursor is closed before
     * returning, so callers must not reuse it. A null cursor gives an empty array.
     */
    public static Category[] arrayFromCursor(Cursor c) {
        if (c == null)
            return new Category[0];

        Category[] categories = new Category[c.getCount()];

        c.moveToFirst();

        for (int i = 0; i < c.getCount(); i++) {
            categories[i] = intoModel(c);
            if (!c.moveToNext()) break;
        }

        c.close();

        return categories;
    }

    /**
     * Reads the lowercased id column rather than _id, so the model id may differ in case from the
     * key that getCategoryNamePodcast matches against.
     */
    private static Category intoModel(Cursor c) {
        Category category = new Category();
        category.setId(c.getString(c.getColumnIndex("id")));
        category.setName(c.getString(c.getColumnIndex("name")));
        return category;
    }

    /**
     * Matches the original-case _id and also requires is_podcast = 1, so a radio row sharing the
     * id is not returned. No match gives an empty string.
     */
    public static String getCategoryNamePodcast(String refId) {
        Cursor cursor = null;
        AllRadioDatabaseManager.manager(null).open();
        try {
            // escape quotes so the id cannot break out of the SQL literal
            String safeId = refId != null ? refId.replace("'", "''") : null;
            String sSql = "SELECT name FROM Category " + "WHERE"
                    + " _id = '" + safeId + "'"
                    +" AND is_podcast = 1"
                    ;
            cursor = AllRadioDatabaseManager.manager(null).executeQuery(sSql);

            if (cursor != null)
                cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AllRadioDatabaseManager.manager(null).close();
        }
        String name = "";
        if (cursor.getCount() > 0)
            name = cursor.getString(cursor.getColumnIndex("name"));
        cursor.close();

        return name;
    }
}
