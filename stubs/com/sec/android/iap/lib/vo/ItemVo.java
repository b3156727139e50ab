// Stand-in for Samsung's in-app purchase library (not served by any registry): see README.md.
package com.sec.android.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/** An item on sale, parsed from the store's JSON: mItemId, mItemPrice, mCurrencyUnit. */
public class ItemVo {
    private final String mItemId;
    private final double mItemPrice;
    private final String mCurrencyUnit;

    public ItemVo(String json) {
        try {
            JSONObject o = new JSONObject(json);
            mItemId = o.getString("mItemId");
            mItemPrice = o.optDouble("mItemPrice", 0);
            mCurrencyUnit = o.optString("mCurrencyUnit");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getItemId() {
        return mItemId;
    }

    public double getItemPrice() {
        return mItemPrice;
    }

    public String getCurrencyUnit() {
        return mCurrencyUnit;
    }
}
