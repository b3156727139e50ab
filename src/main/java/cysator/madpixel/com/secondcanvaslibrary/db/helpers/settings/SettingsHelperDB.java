/*
 * Stores the chosen app language as the single row of a small SQLite table. saveLanguage clears
 * the table before inserting, so getLanguage, which reads the first row, sees the latest value;
 * deleteAllLanguages empties it so getLanguage returns null again. Each call opens its own helper
 * and closes the database through try-with-resources, and failures are only logged.
 */
package cysator.madpixel.com.secondcanvaslibrary.db.helpers.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SettingsHelperDB extends SQLiteOpenHelper{

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "NewLanguageBD.db";

    private static final String TBL_LANGUAGES = "TblLanguages";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_LANGUAGE = "cLanguage";
    private static final String TAG = SettingsHelperDB.class.getName();


    /**
     * _id is an INTEGER PRIMARY KEY that SQLite fills in, since inserts here supply only
     * cLanguage.
     */
    private static final String CREATE_LANGUAGES_TABLE = String.format("CREATE TABLE \"%s\" ".concat("(")
                        .concat("\"%s\" INTEGER PRIMARY KEY,")
                        .concat("\"%s\" TEXT")
                        .concat(");"), TBL_LANGUAGES, COLUMN_ID, COLUMN_LANGUAGE);

    public SettingsHelperDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db.isOpen()) {
            db.execSQL(CREATE_LANGUAGES_TABLE);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db.isOpen()) {
            // A version change drops the saved language; onCreate recreates the table empty.
            db.execSQL("DROP TABLE IF EXISTS " + TBL_LANGUAGES + ";");
        }
        onCreate(db);
    }

    public static String getLanguage(Context context) {
        Cursor cursor = null;
        String response = null;
        try(SQLiteDatabase db = new SettingsHelperDB(context).getReadableDatabase()) {

            cursor = db.query(TBL_LANGUAGES, new String[]{COLUMN_LANGUAGE}, null, null, null, null, null);

            // Returns null both when no language has been saved and when the query fails.
            if (cursor.moveToFirst()) {
                response = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals(""))? e.getMessage(): "", e);
        }finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {

                }
            }
        }
        return response;
    }

    public static long saveLanguage(Context context, String language) {
        long response = -1L;
        try(SQLiteDatabase db = new SettingsHelperDB(context).getWritableDatabase()) {
            // Deleting first keeps at most one row; the delete and insert are separate statements,
            // so if the insert fails the table is left empty and getLanguage returns null.
            db.delete(TBL_LANGUAGES, null, null);
            ContentValues values = new ContentValues();
            values.put(COLUMN_LANGUAGE, language);
            // Returns the new row's _id, or -1 if the insert fails or an exception is caught.
            response = db.insert(TBL_LANGUAGES, null, values);
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals(""))? e.getMessage(): "", e);
        }
        return response;
    }

    public static void deleteAllLanguages(Context context) {
        try(SQLiteDatabase db = new SettingsHelperDB(context).getWritableDatabase()) {
            // execSQL reports no row count, so callers get no indication of how many rows were
            // removed.
            db.execSQL("DELETE FROM " + TBL_LANGUAGES);
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals(""))? e.getMessage(): "", e);
        }
    }

}
