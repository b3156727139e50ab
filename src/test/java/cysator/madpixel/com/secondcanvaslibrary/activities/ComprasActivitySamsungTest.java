/*
 * Robolectric tests of ComprasActivity with the Samsung store. They cover prices and bought items
 * when the store app is present, the redirect to the store page when it is absent, pricing of
 * items beyond the first catalogue page, a missing group id, and payment outcomes. Each test
 * installs the store package and stores a group id as it needs, then loads catalogue items and
 * purchases into SamsungIapHelper's static state. tearDown resets that state along with the
 * market. Every test opens obra 7, which has three products.
 */
package cysator.madpixel.com.secondcanvaslibrary.activities;

import static cysator.madpixel.com.secondcanvaslibrary.activities.ComprasActivityGooglePlayTest.addCompraEnVenta;
import static cysator.madpixel.com.secondcanvaslibrary.activities.ComprasActivityGooglePlayTest.column;
import static cysator.madpixel.com.secondcanvaslibrary.activities.ComprasActivityGooglePlayTest.idle;
import static cysator.madpixel.com.secondcanvaslibrary.activities.ComprasActivityGooglePlayTest.message;
import static cysator.madpixel.com.secondcanvaslibrary.activities.ComprasActivityGooglePlayTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;

import com.sec.android.iap.lib.helper.SamsungIapHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.constantes.Constantes;
import cysator.madpixel.com.secondcanvaslibrary.constantes.Enumeraciones;
import cysator.madpixel.com.secondcanvaslibrary.db.DBHelper;
import cysator.madpixel.com.secondcanvaslibrary.db.helpers.compras.ComprasHelperDB;

@RunWith(RobolectricTestRunner.class)
public class ComprasActivitySamsungTest {

    /**
     * Used both as the stored group id parameter and as the key under which catalogue items and
     * purchases are registered.
     */
    private static final String GROUP = "100000100001";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Constantes.MARKETACTUAL = Enumeraciones.Tienda.Samsung;
        addCompraEnVenta(7, "obra7.audio", "Audio");
        addCompraEnVenta(7, "obra7.video", "Video");
        addCompraEnVenta(7, "obra7.extra", "Extra");
    }

    @After
    public void tearDown() {
        // Resets the helper's static state, then puts the market back to GooglePlay, which the
        // Play test sets as well.
        SamsungIapHelper.reset();
        Constantes.MARKETACTUAL = Enumeraciones.Tienda.GooglePlay;
    }

    @Test
    @Config(qualifiers = "ar") // a locale whose own digits are not ASCII
    public void installedStoreGivesPricesAndBoughtItems() throws Exception {
        installStore();
        setGroupId(GROUP);
        // Only audio and video are on sale; extra gets no catalogue entry.
        catalogue("obra7.audio", 0.99);
        catalogue("obra7.video", 1.5);
        SamsungIapHelper.recordPurchase(GROUP, "{\"mItemId\":\"obra7.video\",\"mPurchaseDate\":\"20240102\"}");

        ComprasActivity activity = start();

        assertEquals(Arrays.asList("Audio", "Video", "Extra"), column(activity, R.id.tvTitulo));
        // Each price is shown as the price plus the currency, with ASCII digits even under this
        // locale. Extra is not in the catalogue, so its price stays empty.
        assertEquals(Arrays.asList("0.99 EUR", "1.5 EUR", ""), column(activity, R.id.tvPrecio));
        // Video shows as bought because of the purchase recorded above.
        assertEquals(Arrays.asList("Buy", "Bought", "Buy"), column(activity, R.id.btnComprar));

        // Closing the activity must drop the helper instance, so getInstance afterwards returns a
        // different object.
        SamsungIapHelper before = SamsungIapHelper.getInstance(app, 0);
        activity.finish();
        assertNotSame(before, SamsungIapHelper.getInstance(app, 0));
    }

    @Test
    public void notInstalledOpensTheStorePageAndGoesBack() throws Exception {
        ComprasActivity activity = start();

        // Without the store package, the activity shows a toast, opens the store's product page
        // for the IAP package and finishes.
        assertEquals(activity.getString(R.string.LibreriaSamsungNoInstalada), ShadowToast.getTextOfLatestToast());
        assertEquals("samsungapps://ProductDetail/com.sec.android.iap", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void itemsPastTheFirstPageArePriced() throws Exception {
        // Samsung2 selects the second Samsung market value; paging is tested with it.
        Constantes.MARKETACTUAL = Enumeraciones.Tienda.Samsung2;
        installStore();
        setGroupId(GROUP);
        // Registers 230 catalogue items with obra7.extra last, so it lies past the first page;
        // audio and video are not in the catalogue and stay unpriced.
        for (int i = 1; i <= 230; i++)
            catalogue(i == 230 ? "obra7.extra" : "other." + i, 3);

        ComprasActivity activity = start();

        // The price 3 is shown as "3.0", the default text of a double.
        assertEquals(Arrays.asList("", "", "3.0 EUR"), column(activity, R.id.tvPrecio));
    }

    @Test
    public void emptyGroupIdIsNotAvailable() throws Exception {
        // The store is installed but no group id is stored, so purchases are reported as not
        // available.
        installStore();
        ComprasActivity activity = start();

        assertEquals(activity.getString(R.string.ErrorCompraNoDisponible), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void paymentResults() throws Exception {
        installStore();
        setGroupId(GROUP);
        catalogue("obra7.audio", 0.99);
        catalogue("obra7.video", 1.5);
        ComprasActivity activity = start();

        // unpaid (canceled, 1): nothing happens
        activity.onCompraClick("obra7.audio");
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(ComprasHelperDB.isProductoComprado(app, "obra7.audio"));

        // an item the store does not sell: error dialog
        activity.onCompraClick("obra7.extra");
        idle();
        assertEquals(activity.getString(R.string.ErrorCompraItem), message(ShadowDialog.getLatestDialog()));

        // From here on, the helper reports payments as successful.
        SamsungIapHelper.setPaymentSucceeds(true);
        activity.onCompraClick("obra7.audio");
        idle();
        assertTrue(ComprasHelperDB.isProductoComprado(app, "obra7.audio"));
        // Buying audio updates its row at once; the order stays audio, video, extra.
        assertEquals(Arrays.asList("Bought", "Buy", "Buy"), column(activity, R.id.btnComprar));

        // already bought (-1003) counts as bought
        SamsungIapHelper.recordPurchase(GROUP, "{\"mItemId\":\"obra7.video\",\"mPurchaseDate\":\"20240102\"}");
        activity.onCompraClick("obra7.video");
        idle();
        assertTrue(ComprasHelperDB.isProductoComprado(app, "obra7.video"));

        activity.finish();
        // Successful purchases make the update extra true when the activity finishes.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(ComprasActivity.PARAM_EXTRA_UPDATE_COMPRAS, false));
    }

    private ComprasActivity start() throws InterruptedException {
        Intent intent = new Intent(app, ComprasActivity.class).putExtra(ComprasActivity.PARAM_EXTRA_IDOBRA, 7);
        ComprasActivity activity = Robolectric.buildActivity(ComprasActivity.class, intent).setup().get();
        // the store helper binds from a thread of its own
        waitUntil(() -> activity.findViewById(R.id.rvCompras) != null || ShadowDialog.getLatestDialog() != null
                || activity.isFinishing());
        return activity;
    }

    private void installStore() {
        PackageInfo store = new PackageInfo();
        // A package with the IAP package name is what makes the activity treat the store as
        // installed.
        store.packageName = SamsungIapHelper.IAP_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    private void setGroupId(String groupId) {
        ContentValues values = new ContentValues();
        // The group id is stored in the params table under PARAM_GROUPID_SAMSUNG, just as the
        // splash test stores idproyecto.
        values.put(DBHelper.COLUMN_NOMBRE, DBHelper.PARAM_GROUPID_SAMSUNG);
        values.put(DBHelper.COLUMN_VALOR, groupId);
        try (SQLiteDatabase db = new DBHelper(app).getWritableDatabase()) {
            db.insert(DBHelper.TBL_PARAMS, null, values);
        }
    }

    private static void catalogue(String itemId, double price) {
        // Catalogue entries are JSON with item id, price and currency; for example,
        // ("obra7.audio", 0.99) is listed as "0.99 EUR".
        SamsungIapHelper.addCatalogueItem(GROUP, "{\"mItemId\":\"" + itemId + "\",\"mItemPrice\":" + price + ",\"mCurrencyUnit\":\"EUR\"}");
    }
}
