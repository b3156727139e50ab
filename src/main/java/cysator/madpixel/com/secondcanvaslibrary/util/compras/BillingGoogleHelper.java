/*
 * Adapts the BillingProcess callbacks to the app's ICompras listener for Google Play in-app
 * products. The constructor sets billing up only when there is a connection and a public key, and
 * otherwise reports setup failure at once. getInventory starts a product query, and when the
 * details are delivered back they are stored so that purchaseItemAsync can find the matching
 * ProductDetails; purchases therefore need an inventory fetch first. Purchase outcomes then arrive
 * through the callbacks: purchased items are acknowledged or passed on, pending ones trigger a
 * delayed re-query, and a cancelled or already-owned purchase reports a null purchase.
 */
package cysator.madpixel.com.secondcanvaslibrary.util.compras;

import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import cysator.madpixel.com.secondcanvaslibrary.constantes.Constantes;
import cysator.madpixel.com.secondcanvaslibrary.interfaces.ICompras;
import cysator.madpixel.com.secondcanvaslibrary.util.Helper;
import cysator.madpixel.com.secondcanvaslibrary.util.compras.comprasv3.BillingCallbacks;
import cysator.madpixel.com.secondcanvaslibrary.util.compras.comprasv3.BillingProcess;

public class BillingGoogleHelper implements BillingCallbacks {

    private static String TAG = BillingGoogleHelper.class.getName();
    /**
     * Set only by onInAppSkuDetailsAndPurchasesFetched, so it stays null until an inventory fetch
     * has completed.
     */
    private List<ProductDetails> skuDetailsList;
    FragmentActivity mContext;
    ICompras mICompras;

    private BillingProcess billingProcess;

    /**
     * Set once a purchase flow is launched, so a null query result is reported to the listener
     * only after a purchase was attempted.
     */
    private boolean purchasing = false;

    public BillingGoogleHelper(FragmentActivity context, ICompras iCompras){
        this.mContext = context;
        this.mICompras = iCompras;

        init();
    }

    private void init(){
        // Billing is only set up when there is a connection and a public key
        if (Helper.isConnected(mContext) && !TextUtils.isEmpty(Constantes.base64EncodedPublicKey)) {
            // Registers this object as the receiver of the billing events handled below.
            billingProcess = new BillingProcess(mContext, this, null, null, true);
        } else {
            Log.d(TAG, "No connection setting up In-app Billing: ");
            // billingProcess stays null on this path, so getInventory and purchaseItemAsync must
            // not be called after this failure.
            mICompras.dealWithIabSetupFailure();
        }
    }

    /**
     * Purchase one item in the business
     * @param sku
     */
    public void purchaseItemAsync(String sku) {
        // Linear search by product id; a sku missing from the fetched list launches nothing and
        // tells the listener nothing.
        for (ProductDetails s : skuDetailsList){
            if (s.getProductId().equals(sku)){
                purchasing = true;
                billingProcess.launchPurchaseFlow(s);
            }
        }
    }

    public void getInventory(ArrayList<String> skus){
        // Nothing is returned here; skuDetailsList is only replaced when
        // onInAppSkuDetailsAndPurchasesFetched is called.
        billingProcess.queryFullInventory(skus, null);
    }


    @Override
    public void billingInitialized(boolean initialized) {
        if (initialized) {
            // IAB is fully set up.

            Log.d(TAG, "In-app Billing set up" + initialized);

            mICompras.dealWithIabSetupSuccess();
        }else{
            Log.d(TAG, "Problem setting up In-app Billing: "+initialized);

            mICompras.dealWithIabSetupFailure();
        }
    }

    @Override
    public void queryPurchaseResultInApp(List<Purchase> purchases) {
        Log.d(TAG, "queryPurchaseResultInApp");
        // A null list reaches the listener as onPurchase(null) only if a purchase was launched
        // earlier, so queries made without a purchase stay silent.
        if (purchases == null) {
            if (purchasing){
                if (mICompras !=null) mICompras.onPurchase(null);
            }

        }else {
            for (Purchase purchase : purchases) {

                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        //@PurchaseState int PURCHASED = 1;
                        Log.d(TAG, "queryPurchaseResultInApp: PURCHASED");

                        // Purchased items are not reported here; the listener hears of them once
                        // onPurchaseAknoweledged is called with the acknowledged purchase.
                        billingProcess.acknowledgePurchase(purchase);

                        break;
                    case Purchase.PurchaseState.PENDING:
                        //@PurchaseState int PENDING = 2;
                        Log.d(TAG, "queryPurchaseResultInApp: PENDING");

                        // A pending purchase is not final yet, so it is queried again later
                        // instead of being reported.
                        billingProcess.waitALittleAndQueryPendingPurchases(mContext);
                        break;
                    default:
                        Log.d(TAG, "queryPurchaseResultInApp: OTHER");

                        break;
                }

            }
        }
    }

    /**
     * Left empty, so subscription results are ignored.
     */
    @Override
    public void queryPurchaseResultSubscription(List<Purchase> purchases) {
    }

    @Override
    public void onInAppSkuDetailsAndPurchasesFetched(List<ProductDetails> skuDetailsList, List<Purchase> purchases) {
        this.skuDetailsList = skuDetailsList;
        // The stored list is what purchaseItemAsync searches; the listener gets both the details
        // and the existing purchases.
        if (mICompras !=null) mICompras.onInventoryFetched(skuDetailsList, purchases);
    }

    @Override
    public void onQuerySkuDetailsInApp(List<ProductDetails> skuDetails) {

    }

    @Override
    public void onQuerySkuDetailsSubscription(List<ProductDetails> skuDetails) {

    }

    @Override
    public void billingCanceled() {
        // Cancellation and an already-owned item both reach the listener as a null purchase, so it
        // cannot tell them apart.
        if (mICompras !=null) mICompras.onPurchase(null);
    }

    @Override
    public void billingPurchased(List<Purchase> purchaseList) {

        // Unlike queryPurchaseResultInApp, purchased items here go straight to the listener
        // without an acknowledge call in this class.
        for (Purchase purchase : purchaseList){
                int purchaseState = purchase.getPurchaseState();
                switch (purchaseState) {
                    case Purchase.PurchaseState.PENDING:
                        billingProcess.waitALittleAndQueryPendingPurchases(mContext);

                        break;

                    case Purchase.PurchaseState.PURCHASED:
                        if (mICompras !=null) mICompras.onPurchase(purchase);

                        break;

                    default:
                        break;
                }


        }
    }

    @Override
    public void itemAlreadyOwned() {
        if (mICompras !=null) mICompras.onPurchase(null);
    }

    @Override
    public void onPurchaseAknoweledged(Purchase purchase) {
        if (mICompras !=null) mICompras.onPurchase(purchase);
    }




}
