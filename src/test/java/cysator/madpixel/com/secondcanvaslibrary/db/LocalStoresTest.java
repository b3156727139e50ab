/*
 * Exercises three database-backed stores through the Robolectric application context: bought
 * products, favourite obras and the saved language. Each test first checks that its store is
 * empty, then adds, queries and removes entries. It also pins the return values that report
 * whether anything changed.
 */
package cysator.madpixel.com.secondcanvaslibrary.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cysator.madpixel.com.secondcanvaslibrary.db.helpers.compras.ComprasHelperDB;
import cysator.madpixel.com.secondcanvaslibrary.db.helpers.favoritos.FavoritosHelperDB;
import cysator.madpixel.com.secondcanvaslibrary.db.helpers.settings.SettingsHelperDB;

@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void comprasStoreKeepsBoughtProducts() {
        assertArrayEquals(new String[0], ComprasHelperDB.getProductosComprados(context));
        assertFalse(ComprasHelperDB.isProductoComprado(context, "a"));
        // Clearing an empty store returns false, so the result reports whether rows were deleted.
        assertFalse(ComprasHelperDB.clearProductosComprados(context));

        // A positive result marks a successful insert.
        assertTrue(ComprasHelperDB.addProductoComprado(context, "a") > 0);
        assertTrue(ComprasHelperDB.addProductoComprado(context, "b") > 0);
        assertTrue(ComprasHelperDB.isProductoComprado(context, "a"));
        assertTrue(ComprasHelperDB.isProductoComprado(context, "b"));
        assertFalse(ComprasHelperDB.isProductoComprado(context, "c"));
        // Returned in the order the products were added.
        assertArrayEquals(new String[]{"a", "b"}, ComprasHelperDB.getProductosComprados(context));

        assertTrue(ComprasHelperDB.removeProductoComprado(context, "a"));
        // A second removal finds nothing and returns false.
        assertFalse(ComprasHelperDB.removeProductoComprado(context, "a"));
        assertArrayEquals(new String[]{"b"}, ComprasHelperDB.getProductosComprados(context));
        assertTrue(ComprasHelperDB.clearProductosComprados(context));
        assertArrayEquals(new String[0], ComprasHelperDB.getProductosComprados(context));
    }

    @Test
    public void favoritosStoreKeepsEachObraOnce() {
        assertArrayEquals(new String[0], FavoritosHelperDB.getFavoritos(context));

        // The result equals the obra id given as text: 42 here and 7 on the next line.
        assertEquals(42, FavoritosHelperDB.addFavorito(context, "42"));
        assertEquals(7, FavoritosHelperDB.addFavorito(context, "7"));
        // Adding the same obra again returns -1, so each obra is stored only once.
        assertEquals(-1, FavoritosHelperDB.addFavorito(context, "42"));
        assertTrue(FavoritosHelperDB.isFavorito(context, "42"));
        assertFalse(FavoritosHelperDB.isFavorito(context, "8"));
        // "7" comes before "42" although 42 was added first, so this list is not in insertion
        // order.
        assertArrayEquals(new String[]{"7", "42"}, FavoritosHelperDB.getFavoritos(context));

        assertTrue(FavoritosHelperDB.removeFavorito(context, "42"));
        assertFalse(FavoritosHelperDB.removeFavorito(context, "42"));
        assertFalse(FavoritosHelperDB.isFavorito(context, "42"));
        assertTrue(FavoritosHelperDB.deleteAllFavoritos(context));
        // Deleting all from an already empty table returns false.
        assertFalse(FavoritosHelperDB.deleteAllFavoritos(context));
        assertArrayEquals(new String[0], FavoritosHelperDB.getFavoritos(context));
    }

    @Test
    public void settingsStoreKeepsTheLastLanguage() {
        // Null, not an empty string, when nothing has been saved.
        assertNull(SettingsHelperDB.getLanguage(context));

        assertTrue(SettingsHelperDB.saveLanguage(context, "es") > 0);
        assertEquals("es", SettingsHelperDB.getLanguage(context));
        // The second save wins: reads return the newest language.
        SettingsHelperDB.saveLanguage(context, "en");
        assertEquals("en", SettingsHelperDB.getLanguage(context));

        SettingsHelperDB.deleteAllLanguages(context);
        assertNull(SettingsHelperDB.getLanguage(context));
    }
}
