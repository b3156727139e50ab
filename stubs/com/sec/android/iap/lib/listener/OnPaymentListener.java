// Stand-in for Samsung's in-app purchase library (not served by any registry): see README.md.
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {
    void onPayment(ErrorVo error, PurchaseVo purchase);
}
