/*
 * Declares how a Play billing wrapper reports back: whether the connection is ready, results of
 * purchase and product queries for one-time items and subscriptions, and how a purchase flow ended
 * (bought, canceled, already owned or acknowledged).
 */
package cysator.madpixel.com.secondcanvaslibrary.util.compras.comprasv3;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * What BillingProcess reports of the Play billing connection, queries and purchases.
 */
public interface BillingCallbacks {

    void billingInitialized(boolean initialized);

    void queryPurchaseResultInApp(List<Purchase> purchases);

    void queryPurchaseResultSubscription(List<Purchase> purchases);

    void onInAppSkuDetailsAndPurchasesFetched(List<ProductDetails> skuDetailsList, List<Purchase> purchases);

    void onQuerySkuDetailsInApp(List<ProductDetails> skuDetails);

    void onQuerySkuDetailsSubscription(List<ProductDetails> skuDetails);

    void billingCanceled();

    void billingPurchased(List<Purchase> purchaseList);

    void itemAlreadyOwned();

    void onPurchaseAknoweledged(Purchase purchase);
}
