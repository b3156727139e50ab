/*
 * Keeps two maps keyed by item id: items on sale with their details, and the user's purchases.
 * Adding a second entry with the same id replaces the first. Looking up an unknown id returns
 * null.
 */
package cysator.madpixel.com.secondcanvaslibrary.util.compras;

import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.util.HashMap;
import java.util.Map;

/**
 * Items on sale and items bought in the Samsung store, by item id.
 */
public class InventorySamsung {

    private final Map<String, ItemVo> mSkuMap = new HashMap<>();
    private final Map<String, InboxVo> mPurchaseMap = new HashMap<>();

    public void addSkuDetails(ItemVo item) {
        mSkuMap.put(item.getItemId(), item);
    }

    public void addPurchase(InboxVo purchase) {
        mPurchaseMap.put(purchase.getItemId(), purchase);
    }

    public ItemVo getSkuDetails(String itemId) {
        return mSkuMap.get(itemId);
    }

    public InboxVo getPurchase(String itemId) {
        return mPurchaseMap.get(itemId);
    }
}
