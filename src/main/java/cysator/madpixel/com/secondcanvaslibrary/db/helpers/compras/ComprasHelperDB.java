/*
 * Keeps purchased product codes in a one-table SQLite database. Each static method builds a new
 * helper, opens the database in try-with-resources so it closes on exit, and runs one statement.
 * On any exception it logs the error and returns a neutral value: an empty array, false or -1.
 * onUpgrade drops and recreates the table, so raising DATABASE_VERSION discards every stored
 * purchase.
 */
package cysator.madpixel.com.secondcanvaslibrary.db.helpers.compras;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ComprasHelperDB extends SQLiteOpenHelper {
    /**
     * Log tag built from the package and simple class name.
     */
    private static final String TAG = ComprasHelperDB.class.getPackage().getName() + "." + ComprasHelperDB.class.getSimpleName();

    // Versión de la base de datos
    private static final int DATABASE_VERSION = 1;

    // Nombre de la Base de datos
    protected static final String DATABASE_NAME = "NewComprasBD.db";

    protected static final String TBL_COMPRAS = "TblCompras";

    protected static final String COLUMN_ID = "_id";
    protected static final String COLUMN_PRODUCTOCOMPRADO = "cProductoComprado";

    /**
     * The ? placeholder is bound to the product code, so the code is passed as a parameter instead
     * of being concatenated into the SQL.
     */
    private static final String QueryIsProductoComprado;

    static {
        QueryIsProductoComprado = "SELECT " + "COUNT(*)" + " FROM " + TBL_COMPRAS + " WHERE " + COLUMN_PRODUCTOCOMPRADO
                + " = ? ";
    }

    private static final String QueryProductosComprados;

    static {
        QueryProductosComprados = "SELECT " + COLUMN_PRODUCTOCOMPRADO + " FROM " + TBL_COMPRAS;
    }

    /**
     * Built per instance when the helper is constructed. It yields a table whose _id is an INTEGER
     * PRIMARY KEY, assigned by SQLite, plus a TEXT code column with no UNIQUE constraint, so the
     * same code can be stored more than once.
     */
    private final String CREATE_COMPRAS_TABLE =
            String.format("CREATE TABLE \"%s\" ".concat("(")

                    .concat("\"%s\" INTEGER PRIMARY KEY,")  //id

                    .concat("\"%s\" TEXT")

                    .concat(");"),
                    TBL_COMPRAS, COLUMN_ID, COLUMN_PRODUCTOCOMPRADO);

    private static ComprasHelperDB _instance;

    /////////////////////////////////////////////////////////////////
    // Constructor
    /////////////////////////////////////////////////////////////////
    public ComprasHelperDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /////////////////////////////////////////////////////////////////
    // Creation, upgrade and Downgrading handlers
    /////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creation is skipped if the database handle is already closed.
        if (db.isOpen())
            db.execSQL(CREATE_COMPRAS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db.isOpen()) {
            db.execSQL("DROP TABLE IF EXISTS " + TBL_COMPRAS + ";");
        }

        // Recreation runs even when the drop was skipped.
        onCreate(db);
    }

    /////////////////////////////////////////////////////////////////
    // Public Methods
    /////////////////////////////////////////////////////////////////
    /**
     * Obtiene los codigos de los productos comprados.
     */
    public static String[] getProductosComprados(Context context) {
        // The cursor is declared outside the try-with-resources block so finally can close it. The
        // database itself is closed by the try.
        Cursor cursor = null;
        try (SQLiteDatabase db = new ComprasHelperDB(context).getReadableDatabase()) {
            cursor = db.rawQuery(QueryProductosComprados, null);
            if (cursor.moveToFirst()) {
                // Sized from the row count and filled in query order, so duplicate codes appear
                // once per row.
                String[] listaProductosComprados = new String[cursor.getCount()];
                int cont = 0;
                do {
                    listaProductosComprados[cont++] = cursor.getString(0);
                } while (cursor.moveToNext());
                return listaProductosComprados;

            }
            // No rows and an error both return an empty array, so callers cannot tell them apart.
            return new String[0];
        } catch (Exception e) {
            // Logs an empty message when the exception has none.
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals("")) ? e.getMessage() : "", e);
        } finally {
            if (cursor != null) {
                try {
                    // Failures while closing the cursor are swallowed so they cannot replace the
                    // result.
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }

        return new String[0];
    }

    /**
     * Consulta si el producto está o no comprado.
     *
     */
    public static boolean isProductoComprado(Context context, String cCodProducto) {
        Cursor cursor = null;
        boolean isProductoComprado = false;

        try (SQLiteDatabase db = new ComprasHelperDB(context).getReadableDatabase()){
            // COUNT(*) always returns one row, so moveToFirst only fails on error. Any count above
            // zero, duplicates included, means purchased.
            cursor = db.rawQuery(QueryIsProductoComprado, new String[]{cCodProducto});

            if (cursor.moveToFirst()) {
                isProductoComprado = (cursor.getInt(0) > 0);
            }
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals("")) ? e.getMessage() : "", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }

        return isProductoComprado;
    }

    /**
     * Asocia el Producto como comprado.
     *
     */
    public static long addProductoComprado(Context context, String cCodProducto) {
        // Stays -1 if an exception occurs, which matches what SQLiteDatabase.insert returns on
        // failure.
        long nParticipationId = -1;

        try (SQLiteDatabase db = new ComprasHelperDB(context).getWritableDatabase()) {
            ContentValues values = new ContentValues();
            // No check for an existing code is made, so adding a code twice stores two rows.
            values.put(COLUMN_PRODUCTOCOMPRADO, cCodProducto);

            nParticipationId = db.insert(TBL_COMPRAS, null, values);
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals("")) ? e.getMessage() : "", e);
        }

        return nParticipationId;
    }

    /**
     * Desasocia el producto.
     *
     */
    public static boolean removeProductoComprado(Context context, String cCodProducto) {
        int affected = 0;
        try (SQLiteDatabase db = new ComprasHelperDB(context).getWritableDatabase()) {
            // Deletes every row with this code, removing duplicates together. The result is true
            // if at least one row went.
            affected = db.delete(TBL_COMPRAS, COLUMN_PRODUCTOCOMPRADO + "=?", new String[]{cCodProducto});
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals("")) ? e.getMessage() : "", e);
        }

        return affected > 0;
    }

    /**
     * Deja todos los productos como no comprado.
     */
    public static boolean clearProductosComprados(Context context) {
        int affected = 0;
        try (SQLiteDatabase db = new ComprasHelperDB(context).getWritableDatabase()) {
            // A null where clause deletes all rows and returns their count, so this yields false
            // when the table was already empty.
            affected = db.delete(TBL_COMPRAS, null, null);
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals("")) ? e.getMessage() : "", e);
        }

        return affected > 0;
    }

}
