/*
 * Stores and reads radio categories in the shared Category table, where is_podcast = 0 separates
 * them from podcast rows. Saving a list first deletes every radio row and then writes each model
 * with replace, so the table mirrors the latest list. Reads order by name, ignoring case. All
 * access goes through the manager singleton.
 */
package allradio.utility.database.crud;

import allradio.utility.database.utils.AllRadioDatabaseManager;
import allradio.utility.models.CategoryModel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

public class CategoryCRUD {

    /**
     * Removes only radio rows and leaves podcast rows intact. Errors are printed and swallowed,
     * and the return value is always null.
     */
    private static Cursor deleteAllRecordsRadio() {
        AllRadioDatabaseManager.manager(null).open();
        try {
            AllRadioDatabaseManager.manager(null).delete("Category","is_podcast = 0");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AllRadioDatabaseManager.manager(null).close();
        }
        return null;
    }

    public static String insertElseUpdateRadio(Context mContext, List<CategoryModel> categories){
        // The wipe runs only for a non-empty list, so an empty list leaves the stored categories
        // as they were.
        if (categories != null && categories.size()>0)
            CategoryCRUD.deleteAllRecordsRadio();
        AllRadioDatabaseManager.manager(null).open();
        // Holds only the result of the last replace call, and -1 means nothing was written. For an
        // empty list the loop never runs and the result is "FAILED". With three categories, only
        // the third write decides the outcome.
        long i=-1;
        try {
            for (CategoryModel category:categories) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_id",category.getId());
                // _id keeps the original case while this column holds a lowercased copy. A null id
                // is stored as an empty string.
                contentValues.put("id",category.getId()!=null?category.getId().toLowerCase():"");
                // Stores the literal text "null", not a SQL NULL.
                contentValues.put("refresh_date","null");
                contentValues.put("name",category.getName());
                contentValues.put("is_podcast",0);
                i = AllRadioDatabaseManager.manager(null).replace("Category",contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AllRadioDatabaseManager.manager(null).close();
        }
        if(i!=-1) return "DONE"; else return "FAILED";
    }

    /**
     * Returns the cursor positioned on its first row and still open, so the caller must close it.
     * Unlike the other methods, this one neither opens nor closes the manager.
     */
    public static Cursor getAllCategoriesRadio() {
        Cursor cursor = null;
        try {
            String sSql = "SELECT * FROM Category " + "WHERE is_podcast = 0 " + " ORDER BY Name COLLATE NOCASE ASC  ;";
            cursor = AllRadioDatabaseManager.manager(null).executeQuery(sSql);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Matches on the original-case _id without filtering on is_podcast, so a podcast row with the
     * same _id can also match. Returns an empty string when no row matches.
     */
    public static String getCategoryNameRadio(String refId) {
        Cursor cursor = null;
        AllRadioDatabaseManager.manager(null).open();
        try {
            // escape quotes so the id cannot break out of the SQL literal
            String safeId = refId != null ? refId.replace("'", "''") : null;
            String sSql = "SELECT name FROM Category " + "WHERE"
                    + " _id = '" + safeId + "'"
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
