/*
 * Keeps the content in three SQLite tables: params as name/value pairs, items on sale per obra and
 * purchase, and recognition obras. onCreate builds the tables on first open, and onUpgrade drops
 * and rebuilds them, so a version change empties all of them. Each static reader builds a fresh
 * helper and closes it through try-with-resources. On any exception a reader logs it and returns
 * what it had so far: null for a param, and an empty or partly filled collection otherwise.
 */
package cysator.madpixel.com.secondcanvaslibrary.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import cysator.madpixel.com.secondcanvaslibrary.beans.Compra;
import cysator.madpixel.com.secondcanvaslibrary.beans.RecognitionObra;

/**
 * The library's content database: params, items on sale and recognition obras. The library only
 * reads it; the app fills it. Every static method opens its own helper and closes the database
 * before returning.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = DBHelper.class.getName();

    /**
     * Raising this makes onUpgrade drop all three tables and rebuild them empty.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "NewContenidoBD.db";

    public static final String TBL_PARAMS = "TblParams";
    public static final String COLUMN_NOMBRE = "cNombre";
    public static final String COLUMN_VALOR = "cValor";

    public static final String TBL_COMPRAS_EN_VENTA = "TblComprasEnVenta";
    /**
     * _id is an INTEGER PRIMARY KEY, so SQLite fills it with the rowid when an insert leaves it
     * out; the sale query orders by it to return rows in insert order.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_IDCOMPRA = "nIdCompra";
    public static final String COLUMN_IDOBRA = "nIdObra";
    public static final String COLUMN_CODCOMPRAPRODUCTO = "cCodCompraProducto";
    public static final String COLUMN_TITULO = "cTitulo";

    public static final String TBL_RECOGNITION_OBRAS = "TblRecognitionObras";
    public static final String COLUMN_URL = "cUrl";

    public static final String PARAM_GROUPID_SAMSUNG = "groupidsamsung";

    /**
     * cNombre is the primary key, so each param name is stored once.
     */
    private static final String CREATE_PARAMS_TABLE = String.format("CREATE TABLE \"%s\" (\"%s\" TEXT PRIMARY KEY, \"%s\" TEXT);",
            TBL_PARAMS, COLUMN_NOMBRE, COLUMN_VALOR);

    private static final String CREATE_COMPRAS_EN_VENTA_TABLE = String.format("CREATE TABLE \"%s\" (\"%s\" INTEGER PRIMARY KEY, \"%s\" INTEGER, \"%s\" INTEGER, \"%s\" TEXT, \"%s\" TEXT);",
            TBL_COMPRAS_EN_VENTA, COLUMN_ID, COLUMN_IDCOMPRA, COLUMN_IDOBRA, COLUMN_CODCOMPRAPRODUCTO, COLUMN_TITULO);

    /**
     * One URL per obra, since the obra id is the primary key.
     */
    private static final String CREATE_RECOGNITION_OBRAS_TABLE = String.format("CREATE TABLE \"%s\" (\"%s\" INTEGER PRIMARY KEY, \"%s\" TEXT);",
            TBL_RECOGNITION_OBRAS, COLUMN_IDOBRA, COLUMN_URL);

    // -1 en la obra o en la compra no filtra por ese campo
    private static final String QueryComprasEnVenta = "SELECT " + COLUMN_CODCOMPRAPRODUCTO + ", " + COLUMN_TITULO
            + " FROM " + TBL_COMPRAS_EN_VENTA + " WHERE (? = '-1' OR " + COLUMN_IDOBRA + " = ?) AND (? = '-1' OR "
            + COLUMN_IDCOMPRA + " = ?) ORDER BY " + COLUMN_ID;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db.isOpen()) {
            db.execSQL(CREATE_PARAMS_TABLE);
            db.execSQL(CREATE_COMPRAS_EN_VENTA_TABLE);
            db.execSQL(CREATE_RECOGNITION_OBRAS_TABLE);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db.isOpen()) {
            db.execSQL("DROP TABLE IF EXISTS " + TBL_PARAMS + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TBL_COMPRAS_EN_VENTA + ";");
            db.execSQL("DROP TABLE IF EXISTS " + TBL_RECOGNITION_OBRAS + ";");
        }
        // Runs after the drops, so the rebuilt tables follow the current statements.
        onCreate(db);
    }

    /**
     * Returns null when the param is absent or the query throws.
     */
    public static String getParamValue(Context context, String nombre) {
        String response = null;
        try (SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
             Cursor cursor = db.query(TBL_PARAMS, new String[]{COLUMN_VALOR}, COLUMN_NOMBRE + " = ?", new String[]{nombre}, null, null, null)) {
            if (cursor.moveToFirst()) {
                response = cursor.getString(0);
            }
        } catch (Exception e) {
            // Logs the exception with its message, or with no text when the message is null or
            // empty.
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals("")) ? e.getMessage() : "", e);
        }
        return response;
    }

    public static String getGroupIDSamsungInApp(Context context) {
        return getParamValue(context, PARAM_GROUPID_SAMSUNG);
    }

    /**
     * Items on sale for the obra and the purchase, keyed by product code, in the order stored.
     */
    public static LinkedHashMap<String, Compra> getComprasEnVenta(Context context, int idObra, int idCompra) {
        // LinkedHashMap keeps the query's order; a product code seen twice keeps its first
        // position but holds the later row's Compra.
        LinkedHashMap<String, Compra> response = new LinkedHashMap<>();
        String obra = String.valueOf(idObra);
        String compra = String.valueOf(idCompra);
        try (SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
             Cursor cursor = db.rawQuery(QueryComprasEnVenta, new String[]{obra, obra, compra, compra})) {
            while (cursor.moveToNext()) {
                // Bought starts false and the price is left null here.
                response.put(cursor.getString(0), new Compra(cursor.getString(0), cursor.getString(1), false));
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals("")) ? e.getMessage() : "", e);
        }
        return response;
    }

    public static List<RecognitionObra> getRecognitionObras(Context context) {
        List<RecognitionObra> response = new ArrayList<>();
        try (SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
             Cursor cursor = db.query(TBL_RECOGNITION_OBRAS, new String[]{COLUMN_IDOBRA, COLUMN_URL}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                response.add(new RecognitionObra(cursor.getInt(0), cursor.getString(1)));
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals("")) ? e.getMessage() : "", e);
        }
        return response;
    }
}
