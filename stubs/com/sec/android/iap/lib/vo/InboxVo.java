// Stand-in for Samsung's in-app purchase library (not served by any registry): see README.md.
package com.sec.android.iap.lib.vo;

import org.json.JSONException;
import org.json.JSONObject;

/** A bought item in the user's inbox, parsed from the store's JSON: mItemId, mPurchaseDate (yyyyMMdd). */
public class InboxVo {
    private final String mItemId;
    private final String mPurchaseDate;

    public InboxVo(String json) {
        try {
            JSONObject o = new JSONObject(json);
            mItemId = o.getString("mItemId");
            mPurchaseDate = o.optString("mPurchaseDate");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getItemId() {
        return mItemId;
    }

    public String getPurchaseDate() {
        return mPurchaseDate;
    }
}
