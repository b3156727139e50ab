/*
 * Purchase screen: reads the work and purchase ids, builds a HelperCompras and runs its setup on a
 * worker thread. The helper answers through the ICompras callbacks, and each one moves its work
 * onto the UI thread. On setup success the layout and a ComprasFragment are created.
 * updatePreciosProducts fills in prices: for Google Play it stores the map in mCompras and waits
 * for onInventoryFetched, and for Samsung it fetches and applies the inventory in the same call.
 * onCompraClick starts a purchase in the current store. mComprasUpdated records any purchase that
 * is bought or already owned, and finish hands it back to the caller as a result extra.
 */
package cysator.madpixel.com.secondcanvaslibrary.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.beans.Compra;
import cysator.madpixel.com.secondcanvaslibrary.constantes.Constantes;
import cysator.madpixel.com.secondcanvaslibrary.constantes.Enumeraciones;
import cysator.madpixel.com.secondcanvaslibrary.fragments.ComprasFragment;
import cysator.madpixel.com.secondcanvaslibrary.interfaces.ICompras;
import cysator.madpixel.com.secondcanvaslibrary.interfaces.MainInterfaces;
import cysator.madpixel.com.secondcanvaslibrary.util.Helper;
import cysator.madpixel.com.secondcanvaslibrary.util.compras.BillingSamsungHelper;
import cysator.madpixel.com.secondcanvaslibrary.util.compras.HelperCompras;
import cysator.madpixel.com.secondcanvaslibrary.util.compras.InventorySamsung;

public class ComprasActivity extends AppCompatActivity implements MainInterfaces.OnComprasFragmentListener, ICompras {

    /**
     * Intent and saved-state key for the work id; -1 means absent.
     */
    public static final String PARAM_EXTRA_IDOBRA = "idObra";
    public static final String PARAM_EXTRA_IDCOMPRA = "idCompra";
    /**
     * Key of the boolean result extra that finish always writes.
     */
    public static final String PARAM_EXTRA_UPDATE_COMPRAS = "comprasParam";

    public static final int REQUEST_COMPRAACTIVITY = 1;

    private static final String TAG = ComprasActivity.class.getName();

    /**
     * Tag under which drawCompras adds the fragment.
     */
    private static final String TAGNAME_COMPRAS = "comprasFragment";

    private Integer mIdObra;
    private Integer mIdCompra;

    private ComprasFragment _comprasFragment;

    /**
     * Set only on the Google Play path of updatePreciosProducts, before the inventory request,
     * because onInventoryFetched reads it when the result arrives.
     */
    private LinkedHashMap<String, Compra> mCompras;
    private HelperCompras mHelperCompras;
    /**
     * Created on the main thread, so everything posted here runs on the UI thread.
     */
    private Handler mhandler = new Handler();
    private ProgressDialog buyInProgressDialog;

    /**
     * Returned to the caller by finish under PARAM_EXTRA_UPDATE_COMPRAS.
     */
    private boolean mComprasUpdated = false;      // flag que nos indica si se ha actualizado algún producto tras las compras para refrescar luego la actividad madre

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_bottom_top_in, 0);

        Helper.setStatusBarColor(this);

        if (savedInstanceState != null) {
            // Saved state wins over the intent; onSaveInstanceState leaves out -1 values, so the
            // default -1 brings them back unchanged.
            mIdObra = savedInstanceState.getInt(PARAM_EXTRA_IDOBRA, -1);
            mIdCompra = savedInstanceState.getInt(PARAM_EXTRA_IDCOMPRA, -1);
        } else {
            mIdObra = getIntent().getIntExtra(PARAM_EXTRA_IDOBRA, -1);
            mIdCompra = getIntent().getIntExtra(PARAM_EXTRA_IDCOMPRA, -1);
        }


        Helper.setLanguageActivity(this);


        // The override wraps the call in runOnUiThread, so the Toast and navigation in the private
        // libraryIsNotInstalled run on the UI thread whichever thread the helper calls it from.
        mHelperCompras = new HelperCompras(this) {
            @Override
            public void libraryIsNotInstalled() {
                ComprasActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        ComprasActivity.this.libraryIsNotInstalled();

                    }
                });
            }
        };

        final HelperCompras finalHelperCompras = mHelperCompras;
        // Setup runs off the main thread; until dealWithIabSetupSuccess runs, no content view is
        // set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                finalHelperCompras.initHelpers(ComprasActivity.this);
            }
        }).start();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Leaving out -1 keeps "absent" the same after restore, because getInt then falls back to
        // -1.
        if (mIdObra != -1)
            outState.putInt(PARAM_EXTRA_IDOBRA, mIdObra);
        if (mIdCompra != -1)
            outState.putInt(PARAM_EXTRA_IDCOMPRA, mIdCompra);
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, R.anim.slide_top_bottom_out);
    }


    @Override
    public void onCloseFragmentInteraction() {
        finish();
    }

    @Override
    public void dealWithIabSetupSuccess() {
        runOnUiThread(() -> {
            // The layout is inflated only after billing setup succeeds, and drawCompras puts the
            // fragment into its flContent container.
            super.setContentView(R.layout.activity_compras);
            drawCompras();
        });
    }

    @Override
    public void dealWithIabSetupFailure() {
        runOnUiThread(() -> errorCompraNoDisponible());
    }

    @Override
    public void onInventoryFetched(List<ProductDetails> inv, List<Purchase> purchases) {
        runOnUiThread(() -> {
            // Either list being null counts as unavailable billing and shows the error dialog that
            // finishes the activity.
            if ((inv == null) || (purchases == null)) {
                errorCompraNoDisponible();
            } else
                UpdatePreciosGoogle(mCompras, inv, purchases);
        });
    }


    @Override
    public void onPurchase(Purchase purchase) {
        if (purchase != null) {
            // Purchased marks the first SKU as bought and sets the flag. Pending leaves the
            // non-cancelable progress dialog on screen. Any other state dismisses it and shows an
            // error.
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    if (_comprasFragment != null)
                        _comprasFragment.updateCompraOk(this, purchase.getSkus().get(0));
                    mComprasUpdated = true;
                    hideBuyInProgressDialog();
                    break;
                case Purchase.PurchaseState.PENDING:
                    break;
                default:
                    hideBuyInProgressDialog();
                    mhandler.post(() -> getAlertDialog(ComprasActivity.this, getResources().getString(R.string.ErrorCompraItem)).show());
                    break;
            }
        } else
            hideBuyInProgressDialog();
    }

    private void libraryIsNotInstalled() {
        // The guard skips the body only when the activity is both finishing and destroyed.
        if (!isFinishing() || !isDestroyed()) {
            // Only the Samsung stores get the toast and the library download; every store then
            // goes back.
            if ((Constantes.MARKETACTUAL == Enumeraciones.Tienda.Samsung) || (Constantes.MARKETACTUAL == Enumeraciones.Tienda.Samsung2)) {
                Toast.makeText(ComprasActivity.this, getResources().getString(R.string.LibreriaSamsungNoInstalada), Toast.LENGTH_LONG).show();
                BillingSamsungHelper.downloadSamsungLibrary(ComprasActivity.this);
            }

            ComprasActivity.this.onBackPressed();
        }
    }

    private void errorCompraNoDisponible() {
        mhandler.post(new Runnable() {
            @Override
            public void run() {

                AlertDialog alertDialog = new AlertDialog.Builder(ComprasActivity.this).create();
                alertDialog.setMessage(getResources().getString(R.string.ErrorCompraNoDisponible));
                // Confirming the dialog calls finish, so the caller still receives the result
                // extra.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

                alertDialog.show();
            }
        });
    }

    private void drawCompras() {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Passes the ids as read in onCreate, which may be -1 when absent.
        _comprasFragment = ComprasFragment.newInstance(mIdObra, mIdCompra);

        ft.add(R.id.flContent, _comprasFragment, TAGNAME_COMPRAS);
        ft.commit();

    }

    @Override
    public void finish() {
        // The helper is released before the result is set; every exit that goes through finish
        // returns RESULT_OK, whether or not anything was bought.
        if (mHelperCompras != null)
            mHelperCompras.dispose();

        Intent data = new Intent();

        data.putExtra(PARAM_EXTRA_UPDATE_COMPRAS, mComprasUpdated);

        setResult(RESULT_OK, data);

        super.finish();
    }

    @Override
    public void updatePreciosProducts(final LinkedHashMap<String, Compra> cCompras) {
        // Product codes are collected in the map's insertion order.
        ArrayList<String> productsIds = new ArrayList<>();
        boolean inventoryError = false;

        for (Compra item : cCompras.values())
            productsIds.add(item.getcCodCompraProducto());

        // Google Play answers later through onInventoryFetched. Samsung returns the inventory
        // here, and null means an error. Any other store changes nothing.
        if (Constantes.MARKETACTUAL == Enumeraciones.Tienda.GooglePlay) {
                mCompras = cCompras;
                mHelperCompras.getInventoryGoogle(productsIds);
        } else
        if ((Constantes.MARKETACTUAL == Enumeraciones.Tienda.Samsung) || (Constantes.MARKETACTUAL == Enumeraciones.Tienda.Samsung2)) {
            InventorySamsung inventory = mHelperCompras.getInventorySamsung(productsIds);

            if (inventory != null)
                UpdatePreciosSamsung(cCompras, inventory);
            else
                inventoryError = true;
        }

        if (inventoryError)
            errorCompraNoDisponible();
    }


    @Override
    public void onCompraClick(String cCodCompra) {
        final String sku = cCodCompra;

        // Only the Google path shows the progress dialog, and onPurchase closes it; the Samsung
        // path reports through the listener without one.
        if (Constantes.MARKETACTUAL == Enumeraciones.Tienda.GooglePlay) {
            showBuyInProgressDialog();
            mHelperCompras.purchaseItemGoogle(sku);
        }
        else if ((Constantes.MARKETACTUAL == Enumeraciones.Tienda.Samsung) || (Constantes.MARKETACTUAL == Enumeraciones.Tienda.Samsung2)) {
            mHelperCompras.purchaseItemSamsung(sku, new OnPaymentListener() {
                @Override
                public void onPayment(ErrorVo error, PurchaseVo purchase) {
                    // As in libraryIsNotInstalled, the result is skipped only when the activity is
                    // both destroyed and finishing.
                    if (!isDestroyed() || !isFinishing()) {
                        iabPurchaseSamsungFinished(ComprasActivity.this, sku, error);
                    }
                }
            });
        }
    }


    /**
     * For each key found in the Samsung inventory, the price becomes the item price, a space and
     * the currency unit (1.99 with USD gives "1.99 USD"). Owned items are marked bought. Keys
     * missing from the inventory keep their current values. The list refresh is posted to the UI
     * thread.
     */
    private void UpdatePreciosSamsung(final LinkedHashMap<String, Compra> cCompras, final InventorySamsung inventory) {
        ItemVo producto;
        Compra item;
        String precioConMoneda;
        String cklave;

        Iterator it = cCompras.keySet().iterator();
        while (it.hasNext()) {
            cklave = (String) it.next();
            producto = inventory.getSkuDetails(cklave);

            if (producto != null) {
                precioConMoneda = String.valueOf(producto.getItemPrice()) + " " + producto.getCurrencyUnit();
                item = cCompras.get(cklave);
                item.setcPrecio(precioConMoneda);

                if (inventory.getPurchase(cklave) != null) {
                    item.setbComprado(true);
                }

            }
        }

        mhandler.post(new Runnable() {
            @Override
            public void run() {
                if (_comprasFragment != null)
                    _comprasFragment.UpdatePreciosRecyclerView(cCompras);
            }
        });
    }

    /**
     * For each key, the price is taken from the first product whose id matches, using its one-time
     * offer's formatted price. An item is owned if the first SKU of any purchase equals the key,
     * which also sets mComprasUpdated and posts updateCompraOk. One refresh of the whole list is
     * posted at the end.
     */
    private void UpdatePreciosGoogle(final LinkedHashMap<String, Compra> cCompras, final List<ProductDetails> skuDetails, final List<Purchase> purchases) {
        String cklave;
        Compra item;

        Iterator it = cCompras.keySet().iterator();
        while (it.hasNext()) {
            cklave = (String) it.next();
            item = cCompras.get(cklave);

            for (ProductDetails sku : skuDetails) {
                if (sku.getProductId().equals(cklave)) {
                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = sku.getOneTimePurchaseOfferDetails();
                    item.setcPrecio(offerDetails.getFormattedPrice());
                    break;
                }
            }

            for (final Purchase purchase : purchases) {
                if (purchase.getSkus().get(0).equals(cklave)) {
                    item.setbComprado(true);
                    mComprasUpdated = true;
                    mhandler.post(() -> {
                            if (_comprasFragment != null)
                                _comprasFragment.updateCompraOk(this, purchase.getSkus().get(0));
                    });
                    break;
                }
            }

        }

        mhandler.post(new Runnable() {
            @Override
            public void run() {
                if (_comprasFragment != null)
                    _comprasFragment.UpdatePreciosRecyclerView(cCompras);
            }
        });

    }

    private void iabPurchaseSamsungFinished(final Context context, final String sku, ErrorVo error) {
        // The caller always passes this activity as context. Error code 0 takes the else branch as
        // a success.
        if ((context != null) && (error.getErrorCode() != 0)) {
            switch (error.getErrorCode()) {
                // Code -1003 is treated the same as success, code 1 is ignored without a message,
                // and any other code is logged and shown in a dialog.
                case -1003:
                    if (_comprasFragment != null)
                        _comprasFragment.updateCompraOk(context, sku);
                    mComprasUpdated = true;
                    break;
                case 1:
                    break;
                default:
                    Log.e(TAG, error.getErrorCode() + " / " + error.getErrorString());
                    mhandler.post(new Runnable() {
                        @Override
                        public void run() {

                            getAlertDialog(context, getResources().getString(R.string.ErrorCompraItem)).show();
                        }
                    });
                    break;
            }
            return;
        } else {
            if (_comprasFragment != null)
                _comprasFragment.updateCompraOk(context, sku);
            mComprasUpdated = true;
        }
    }

    /**
     * Builds, but does not show, a dialog whose only button dismisses it.
     */
    private AlertDialog getAlertDialog(Context context, String message) {
        Resources res = getResources();

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return alertDialog;
    }

    private void showBuyInProgressDialog() {
        // A new dialog is made only if none is showing, so repeated clicks do not stack dialogs;
        // because it is non-cancelable, only hideBuyInProgressDialog closes it.
        if (buyInProgressDialog == null || !buyInProgressDialog.isShowing()) {
            buyInProgressDialog = new ProgressDialog(this);
            buyInProgressDialog.setMessage(getString(R.string.compra_pending));
            buyInProgressDialog.setIndeterminate(true);
            buyInProgressDialog.setCancelable(false);
            buyInProgressDialog.show();
        }
    }

    private void hideBuyInProgressDialog() {
        // Does nothing when no dialog exists or none is showing.
        if (buyInProgressDialog != null && buyInProgressDialog.isShowing()) {
            buyInProgressDialog.dismiss();
        }
    }
}
