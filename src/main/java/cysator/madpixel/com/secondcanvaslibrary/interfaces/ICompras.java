package cysator.madpixel.com.secondcanvaslibrary.interfaces;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * What the store helpers report to the purchases screen.
 */
public interface ICompras {

    void dealWithIabSetupSuccess();

    void dealWithIabSetupFailure();

    void onInventoryFetched(List<ProductDetails> inv, List<Purchase> purchases);

    void onPurchase(Purchase purchase);
}
