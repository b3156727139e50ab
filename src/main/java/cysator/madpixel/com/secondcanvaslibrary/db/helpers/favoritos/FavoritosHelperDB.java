/*
 * Keeps a local SQLite set of favourite work ids in a one-column table whose column is the INTEGER
 * PRIMARY KEY, so each id is stored at most once. Each static method builds a fresh helper from
 * the given Context, opens the database, runs one query or change and closes the connection before
 * returning, so calls share no open connection and may come in any order. Errors raised while a
 * statement runs are logged and turned into a neutral result: false, -1 or an empty array.
 */
package cysator.madpixel.com.secondcanvaslibrary.db.helpers.favoritos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FavoritosHelperDB extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String TAG = FavoritosHelperDB.class.getName();
    private static final String DATABASE_NAME = "NewFavoritosBD.db";
    private static FavoritosHelperDB _instance;

    private static final String TBL_FAVORITOS = "TblFavoritos";
    private static final String COLUMN_IDOBRA = "idObra";

    /**
     * Builds CREATE TABLE "TblFavoritos" ("idObra" INTEGER PRIMARY KEY); the column is an alias of
     * the rowid, so inserting an id that is already present is rejected rather than stored twice.
     */
    private final String CREATE_FAVORITOS_TABLE = String.format("CREATE TABLE \"%s\" ".concat("(")
            .concat("\"%s\" INTEGER PRIMARY KEY").concat(");"), TBL_FAVORITOS, COLUMN_IDOBRA);

    /**
     * Counts rows matching the bound id; isFavorito treats any count above zero as a favourite.
     */
    private static final String QueryIsObraFavorita = new StringBuilder().append("SELECT COUNT(*) ")
            .append(" FROM ").append(TBL_FAVORITOS).append(" WHERE ").append(COLUMN_IDOBRA.concat(" = ? ")).toString();

    private static final String QueryObrasFavoritas = new StringBuilder().append("SELECT ").append(COLUMN_IDOBRA)
            .append(" FROM ").append(TBL_FAVORITOS).toString();

    /**
     * Only the static methods below create instances, one per call.
     */
    private FavoritosHelperDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if(db.isOpen()){
            db.execSQL(CREATE_FAVORITOS_TABLE);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(db.isOpen()){
            // Any version change discards every stored favourite; onCreate then recreates the
            // table empty.
            db.execSQL("DROP TABLE IF EXISTS " + TBL_FAVORITOS + ";");
        }
        onCreate(db);
    }

    public static boolean isFavorito(Context context, String idObra) {
        boolean existe = false;
        FavoritosHelperDB dbHelper = new FavoritosHelperDB(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = null;

        try {
            cursor = db.rawQuery(QueryIsObraFavorita, new String[]{idObra});
            // COUNT(*) yields one row even when nothing matches, so moveToFirst fails only if the
            // query itself does.
            if (cursor.moveToFirst()) {
                int cantidad = cursor.getInt(0);
                if (cantidad > 0) {
                    existe = true;
                }
            }
        } catch (Exception e) {
            // Logs the exception message, or an empty string when the message is null or empty,
            // together with the stack trace.
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals(""))? e.getMessage(): "", e);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ignored) {
            }
            // Runs after the cursor is closed, on success and on a caught exception alike.
            db.close();// Closing database connection
        }
        return existe;
    }

    public static long addFavorito(Context context, String idObra) {

        long response = -1;
        FavoritosHelperDB dbHelper = new FavoritosHelperDB(context);
        try (SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_IDOBRA, idObra);
            // insert returns the new rowid, which for this column equals the id itself (adding
            // "42" returns 42), or -1 when the row is rejected, for example because the id is
            // already a favourite.
            response = db.insert(TBL_FAVORITOS, null, values);
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals(""))? e.getMessage(): "", e);
        }

        return response;
    }

    public static boolean removeFavorito(Context context, String idObra) {
        boolean response = false;
        int deletedRows = 0;
        FavoritosHelperDB dbHelper = new FavoritosHelperDB(context);
        try(SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            // With the primary key at most one row matches, so deletedRows is 0 or 1 and the
            // method returns true only when the id was present.
            deletedRows = db.delete(TBL_FAVORITOS, COLUMN_IDOBRA.concat("=?"), new String[]{idObra});
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals(""))? e.getMessage(): "", e);
        }
        if (deletedRows > 0) {
            response = true;
        }
        return response;
    }

    public static String[] getFavoritos(Context context) {
        String[] response;

        Cursor cursor = null;
        try {
            FavoritosHelperDB dbHelper = new FavoritosHelperDB(context);
            try(SQLiteDatabase db = dbHelper.getReadableDatabase()) {
                cursor = db.rawQuery(QueryObrasFavoritas, null);
                if (cursor.moveToFirst()) {
                    // getCount gives the full row total, so the array holds every id and i never
                    // passes its end.
                    response = new String[cursor.getCount()];
                    int i = 0;
                    do {
                        response[i] = cursor.getString(0);
                        i++;
                    } while (cursor.moveToNext());
                } else {
                    // An empty table gives an empty array rather than null.
                    response = new String[0];
                }
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals(""))? e.getMessage(): "", e);
            // A failure also yields an empty array, so callers cannot tell it apart from having no
            // favourites.
            response = new String[0];
        } finally {
            try {
                if (cursor != null) {
                    // Closed here after the inner try-with-resources has already closed the
                    // database.
                    cursor.close();
                }
            } catch (Exception ignored) {
            }
        }
        return response;
    }

    public static boolean deleteAllFavoritos(Context context) {
        boolean response = false;
        int deletedRows = 0;
        FavoritosHelperDB dbHelper = new FavoritosHelperDB(context);
        try(SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            // A null where clause removes every row and returns how many; on an already empty
            // table that is 0, so the method returns false.
            deletedRows = db.delete(TBL_FAVORITOS, null, null);
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals(""))? e.getMessage(): "", e);
        }
        if (deletedRows > 0) {
            response = true;
        }
        return response;
    }

}
