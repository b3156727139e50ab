/*
 * Robolectric tests of ComprasActivity with Google Play as the store. They cover the error when
 * billing cannot start, prices and owned items from an inventory, purchase outcomes, and how
 * BillingGoogleHelper and BillingProcess pass billing events on to ICompras. Set-up inserts three
 * products for sale, two for obra 7 and one for obra 8; every test opens obra 7, so two rows are
 * expected. Billing work runs on other threads, so the static helpers here alternate sleeps with
 * draining the main looper. The Samsung and splash tests reuse these helpers.
 */
package cysator.madpixel.com.secondcanvaslibrary.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.constantes.Constantes;
import cysator.madpixel.com.secondcanvaslibrary.constantes.Enumeraciones;
import cysator.madpixel.com.secondcanvaslibrary.db.DBHelper;
import cysator.madpixel.com.secondcanvaslibrary.db.helpers.compras.ComprasHelperDB;
import cysator.madpixel.com.secondcanvaslibrary.interfaces.ICompras;
import cysator.madpixel.com.secondcanvaslibrary.util.compras.BillingGoogleHelper;
import cysator.madpixel.com.secondcanvaslibrary.util.compras.comprasv3.BillingProcess;

@RunWith(RobolectricTestRunner.class)
public class ComprasActivityGooglePlayTest {

    @Before
    public void setUp() {
        // Selects the Play path in ComprasActivity; the Samsung test also sets this field back to
        // GooglePlay when it ends.
        Constantes.MARKETACTUAL = Enumeraciones.Tienda.GooglePlay;
        // A key is needed for the activity to go on with billing set-up; it is cleared again in
        // tearDown.
        Constantes.base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtest";
        addCompraEnVenta(7, "obra7.audio", "Audio");
        addCompraEnVenta(7, "obra7.video", "Video");
        addCompraEnVenta(8, "obra8.audio", "Other obra");
    }

    @After
    public void tearDown() {
        Constantes.base64EncodedPublicKey = "";
    }

    @Test
    public void billingUnavailableShowsNotAvailableAndFinishesWithNoChange() throws Exception {
        ComprasActivity activity = start();

        // With no billing service to connect to, the first dialog is the not-available message,
        // and start() returns once it appears.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.ErrorCompraNoDisponible), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        // The default of true makes the assertion fail if the extra is missing, so it checks that
        // false was really set.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra(ComprasActivity.PARAM_EXTRA_UPDATE_COMPRAS, true));
    }

    @Test
    public void inventoryGivesPricesAndOwnedItems() throws Exception {
        ComprasActivity activity = start();
        // The test calls the ICompras callbacks itself, in the order the billing helper would
        // after a successful connection.
        activity.dealWithIabSetupSuccess();
        idle();
        // Only obra 7's products are listed, in insertion order; the obra 8 row is left out.
        assertEquals(Arrays.asList("Audio", "Video"), column(activity, R.id.tvTitulo));

        // Each price comes from formattedPrice in its ProductDetails. Here a purchaseState of 0
        // marks an item as bought, while the helper test below uses 4 for a pending one.
        activity.onInventoryFetched(Arrays.asList(details("obra7.audio", "0,99 €"), details("obra7.video", "1,99 €")),
                Collections.singletonList(purchase("obra7.video", 0)));
        idle();

        assertEquals(Arrays.asList("0,99 €", "1,99 €"), column(activity, R.id.tvPrecio));
        // Owning obra7.video changes its button text and also records the product as bought in the
        // local database.
        assertEquals(Arrays.asList("Buy", "Bought"), column(activity, R.id.btnComprar));
        assertTrue(ComprasHelperDB.isProductoComprado(activity, "obra7.video"));

        // A null inventory counts as a failure and brings back the not-available dialog.
        activity.onInventoryFetched(null, null);
        idle();
        assertEquals(activity.getString(R.string.ErrorCompraNoDisponible), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void purchaseResults() throws Exception {
        ComprasActivity activity = start();
        activity.dealWithIabSetupSuccess();
        idle();

        // Tapping the first row's buy button starts a purchase and shows a progress dialog with
        // the pending message.
        rows(activity).getChildAt(0).findViewById(R.id.btnComprar).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.compra_pending), shadowOf((ProgressDialog) progress).getMessage());
        assertTrue(progress.isShowing());

        // A null purchase, which BillingProcess sends on cancel or error as the last test shows,
        // only closes the progress dialog.
        activity.onPurchase(null);
        assertFalse(progress.isShowing());

        // Starts a second purchase through the listener method directly; it opens a new progress
        // dialog, which is read again below.
        activity.onCompraClick("obra7.audio");
        progress = ShadowDialog.getLatestDialog();
        activity.onPurchase(purchase("obra7.audio", 0));
        idle();
        assertFalse(progress.isShowing());
        // Audio, the first row, is now bought; the row order does not change.
        assertEquals(Arrays.asList("Bought", "Buy"), column(activity, R.id.btnComprar));
        assertTrue(ComprasHelperDB.isProductoComprado(activity, "obra7.audio"));

        // The anonymous subclass forces UNSPECIFIED_STATE, which this JSON alone does not produce,
        // so that the item error dialog is reached.
        activity.onPurchase(new Purchase(purchaseJson("obra7.video", 0), "") {
            @Override
            public int getPurchaseState() {
                return Purchase.PurchaseState.UNSPECIFIED_STATE;
            }
        });
        idle();
        assertEquals(activity.getString(R.string.ErrorCompraItem), message(ShadowDialog.getLatestDialog()));

        // Unlike the not-available case, finishing after a purchase sets the update extra to true.
        activity.finish();
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(ComprasActivity.PARAM_EXTRA_UPDATE_COMPRAS, false));
    }

    @Test
    public void billingCallbacksReachICompras() throws Exception {
        ComprasActivity activity = start();
        List<Purchase> reported = new ArrayList<>();
        ICompras listener = new ICompras() {
            public void dealWithIabSetupSuccess() {}
            public void dealWithIabSetupFailure() {}
            public void onInventoryFetched(List<ProductDetails> inv, List<Purchase> purchases) {}
            public void onPurchase(Purchase purchase) {
                reported.add(purchase);
            }
        };
        // The helper gets the recording listener instead of the activity, so every onPurchase call
        // can be checked.
        BillingGoogleHelper helper = new BillingGoogleHelper(activity, listener);
        Purchase bought = purchase("obra7.audio", 0);

        // bought items are reported only once acknowledged, pending ones not at all
        helper.queryPurchaseResultInApp(Arrays.asList(bought, purchase("obra7.video", 4)));
        idle();
        assertTrue(reported.isEmpty());
        helper.onPurchaseAknoweledged(bought);
        assertEquals(Collections.singletonList(bought), reported);

        reported.clear();
        // Each response code below passes through BillingProcess to the helper and then to the
        // recording listener.
        BillingProcess process = new BillingProcess(activity, helper, null, null, false);
        process.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(bought));
        process.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        process.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        process.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        // OK passes the bought purchase on. User cancel, already owned and a general error each
        // end in one onPurchase(null), which gives four calls in all.
        assertEquals(Arrays.asList(bought, null, null, null), reported);
    }

    private ComprasActivity start() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComprasActivity.class)
                .putExtra(ComprasActivity.PARAM_EXTRA_IDOBRA, 7);
        // setup takes the activity through create, start and resume before billing set-up begins.
        ComprasActivity activity = Robolectric.buildActivity(ComprasActivity.class, intent).setup().get();
        // the billing set-up runs on a thread of its own
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        return activity;
    }

    /**
     * Ten rounds of a 50 ms sleep and a looper drain, about half a second in all. This lets other
     * threads post their results and the main thread run them.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, about ten seconds, then calls idle once more so work posted just
        // after the condition became true also runs. A timeout does not fail here; the assertions
        // that follow do.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
    }

    static void addCompraEnVenta(int idObra, String codigo, String titulo) {
        ContentValues values = new ContentValues();
        // Every row gets purchase id 1; rows differ only by obra id and product code.
        values.put(DBHelper.COLUMN_IDCOMPRA, 1);
        values.put(DBHelper.COLUMN_IDOBRA, idObra);
        values.put(DBHelper.COLUMN_CODCOMPRAPRODUCTO, codigo);
        values.put(DBHelper.COLUMN_TITULO, titulo);
        // try-with-resources closes the database right after the insert.
        try (SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            db.insert(DBHelper.TBL_COMPRAS_EN_VENTA, null, values);
        }
    }

    /**
     * The children of rvCompras are the rows that are currently laid out.
     */
    static ViewGroup rows(Activity activity) {
        return activity.findViewById(R.id.rvCompras);
    }

    /**
     * Collects the text of the view with the given id from each row, top to bottom; with the id
     * tvTitulo this gives [Audio, Video].
     */
    static List<String> column(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows(activity).getChildCount(); i++)
            texts.add(((TextView) rows(activity).getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    static String message(Dialog dialog) {
        // android.R.id.message is the message view in an AlertDialog's layout.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Minimal purchase JSON: one product id, a token built from it, the given state and
     * acknowledged set to false. purchase() passes an empty signature to Purchase.
     */
    private static String purchaseJson(String sku, int state) {
        return "{\"orderId\":\"GPA.1\",\"packageName\":\"cysator.madpixel.com.secondcanvaslibrary\",\"productIds\":[\"" + sku
                + "\"],\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + sku
                + "\",\"acknowledged\":false}";
    }

    private static Purchase purchase(String sku, int state) throws Exception {
        return new Purchase(purchaseJson(sku, state), "");
    }

    private static ProductDetails details(String sku, String price) throws Exception {
        // ProductDetails offers no public constructor, so reflection opens the declared String
        // constructor and builds the object from JSON that carries the formatted price.
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"title\":\"" + sku + "\",\"name\":\"" + sku
                + "\",\"skuDetailsToken\":\"t\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,"
                + "\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"" + price + "\"}}");
    }
}
