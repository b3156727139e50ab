// Stand-in for Samsung's in-app purchase library (not served by any registry): see README.md.
// It keeps the store's side here: the catalogue that a run gives it (JSON item strings by group
// id), the inbox of recorded purchases, and the payment answer, which is unpaid unless a test's
// own call sets it to succeed.
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnIapBindListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SamsungIapHelper {

    public static final String IAP_PACKAGE_NAME = "com.sec.android.iap";

    public static final int IAP_RESPONSE_RESULT_OK = 0;
    public static final int IAP_RESPONSE_RESULT_UNAVAILABLE = 2;

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_NOT_INITIALIZED = -1000;
    public static final int IAP_ERROR_INVALID_DATE = -1001;
    public static final int IAP_ERROR_ITEM_NOT_FOUND = -1002;
    public static final int IAP_ERROR_ALREADY_PURCHASED = -1003;

    private static SamsungIapHelper sInstance;

    private static final Map<String, List<String>> sCatalogue = new HashMap<>();
    private static final Map<String, List<String>> sInbox = new HashMap<>();
    private static boolean sPaymentSucceeds = false;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mBound;
    private boolean mInitialized;

    private SamsungIapHelper(Context context) {
        mContext = context;
    }

    public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
        if (sInstance == null)
            sInstance = new SamsungIapHelper(context.getApplicationContext());
        return sInstance;
    }

    /** The run's catalogue: one item on sale in the group, as the store's JSON. */
    public static synchronized void addCatalogueItem(String groupId, String itemJson) {
        sCatalogue.computeIfAbsent(groupId, g -> new ArrayList<>()).add(itemJson);
    }

    /** Records a purchase in the group's inbox, as the store's JSON. */
    public static synchronized void recordPurchase(String groupId, String inboxJson) {
        sInbox.computeIfAbsent(groupId, g -> new ArrayList<>()).add(inboxJson);
    }

    /** Only a test's own call makes payments succeed. */
    public static synchronized void setPaymentSucceeds(boolean succeeds) {
        sPaymentSucceeds = succeeds;
    }

    /** Empties the store and makes payments unpaid again. */
    public static synchronized void reset() {
        sCatalogue.clear();
        sInbox.clear();
        sPaymentSucceeds = false;
    }

    /** Binds only when the store package is installed; the answer comes on the main thread. */
    public void bindIapService(OnIapBindListener listener) {
        try {
            mContext.getPackageManager().getApplicationInfo(IAP_PACKAGE_NAME, 0);
            mBound = true;
        } catch (PackageManager.NameNotFoundException e) {
            mBound = false;
        }
        int result = mBound ? IAP_RESPONSE_RESULT_OK : IAP_RESPONSE_RESULT_UNAVAILABLE;
        mHandler.post(() -> listener.onBindIapFinished(result));
    }

    public void init(ErrorVo errorVo) {
        mInitialized = mBound;
        errorVo.setError(mInitialized ? IAP_ERROR_NONE : IAP_ERROR_NOT_INITIALIZED, mInitialized ? "" : "Service not bound");
    }

    /** Items startNum to endNum (from 1, both included) of the group's catalogue. */
    public Bundle getItemList(String groupId, int startNum, int endNum, String itemType) {
        synchronized (SamsungIapHelper.class) {
            if (!mInitialized)
                return answer(IAP_ERROR_NOT_INITIALIZED, null);
            List<String> items = sCatalogue.get(groupId);
            if (items == null)
                return answer(IAP_ERROR_ITEM_NOT_FOUND, null);
            return answer(IAP_ERROR_NONE, page(items, startNum, endNum));
        }
    }

    /** Purchases startNum to endNum (from 1, both included) made between the two dates (yyyyMMdd, ASCII digits). */
    public Bundle getItemsInbox(String groupId, int startNum, int endNum, String startDate, String endDate) {
        synchronized (SamsungIapHelper.class) {
            if (!mInitialized)
                return answer(IAP_ERROR_NOT_INITIALIZED, null);
            if (!startDate.matches("[0-9]{8}") || !endDate.matches("[0-9]{8}"))
                return answer(IAP_ERROR_INVALID_DATE, null);
            List<String> inRange = new ArrayList<>();
            for (String json : sInbox.getOrDefault(groupId, new ArrayList<>())) {
                String date = new InboxVo(json).getPurchaseDate();
                if (date.compareTo(startDate) >= 0 && date.compareTo(endDate) <= 0)
                    inRange.add(json);
            }
            return answer(IAP_ERROR_NONE, page(inRange, startNum, endNum));
        }
    }

    /** Answers on the main thread: unpaid unless set to succeed, and never twice for one item. */
    public void startPayment(String groupId, String itemId, boolean showSuccessDialog, OnPaymentListener listener) {
        ErrorVo error = new ErrorVo();
        PurchaseVo purchase = null;
        synchronized (SamsungIapHelper.class) {
            if (!mInitialized) {
                error.setError(IAP_ERROR_NOT_INITIALIZED, "Service not bound");
            } else if (find(sCatalogue.get(groupId), itemId) == null) {
                error.setError(IAP_ERROR_ITEM_NOT_FOUND, "Item not found: " + itemId);
            } else if (find(sInbox.get(groupId), itemId) != null) {
                error.setError(IAP_ERROR_ALREADY_PURCHASED, "Already purchased: " + itemId);
            } else if (!sPaymentSucceeds) {
                error.setError(IAP_PAYMENT_IS_CANCELED, "Payment canceled");
            } else {
                String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                recordPurchase(groupId, "{\"mItemId\":" + JSONObject.quote(itemId) + ",\"mPurchaseDate\":\"" + today + "\"}");
                purchase = new PurchaseVo(find(sInbox.get(groupId), itemId));
            }
        }
        PurchaseVo finalPurchase = purchase;
        mHandler.post(() -> listener.onPayment(error, finalPurchase));
    }

    public void dispose() {
        mBound = false;
        mInitialized = false;
        synchronized (SamsungIapHelper.class) {
            if (sInstance == this)
                sInstance = null;
        }
    }

    /** The item's or the purchase's JSON with that mItemId (both parse as an ItemVo), or null. */
    private static String find(List<String> jsons, String itemId) {
        if (jsons != null) {
            for (String json : jsons) {
                if (new ItemVo(json).getItemId().equals(itemId))
                    return json;
            }
        }
        return null;
    }

    private static ArrayList<String> page(List<String> all, int startNum, int endNum) {
        int from = Math.min(Math.max(startNum - 1, 0), all.size());
        return new ArrayList<>(all.subList(from, Math.max(from, Math.min(endNum, all.size()))));
    }

    private static Bundle answer(int statusCode, ArrayList<String> results) {
        Bundle bundle = new Bundle();
        bundle.putInt("STATUS_CODE", statusCode);
        bundle.putStringArrayList("RESULT_LIST", results != null ? results : new ArrayList<>());
        return bundle;
    }
}
