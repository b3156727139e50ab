// Stand-in for Samsung's in-app purchase library (not served by any registry): see README.md.
package com.sec.android.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/** The receipt of a payment, parsed from the store's JSON: mItemId. */
public class PurchaseVo {
    private final String mItemId;

    public PurchaseVo(String json) {
        try {
            mItemId = new JSONObject(json).getString("mItemId");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getItemId() {
        return mItemId;
    }
}
