/*
 * Wraps a Play Billing client for one activity: construction builds the client and starts
 * connecting, and a successful connection triggers product-detail and owned-purchase queries for
 * the stored in-app and subscription product id lists. Every result is passed out through
 * BillingCallbacks, and results of purchase flows arrive in onPurchasesUpdated because this object
 * is the client's listener. While queryingFullInventory is set, the in-app details query and the
 * in-app purchases query run in parallel and share inAppDetailList and inAppPurchases. Whichever
 * of the two finishes second delivers both in one combined callback. Acknowledgement runs in a
 * coroutine.
 */
package cysator.madpixel.com.secondcanvaslibrary.util.compras.comprasv3

import android.app.Activity
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A product id list left null skips both the detail and purchase queries for that product type;
 * retryOnConnectionFailed chooses between reconnecting and reporting failure when the service
 * disconnects.
 */
class BillingProcess
    (
        private val activity: Activity,
        private val billingCallbacks: BillingCallbacks,
        private var skuListInApp: ArrayList<String>? = null,
        private var skuListSubscription: ArrayList<String>? = null,
        private var retryOnConnectionFailed: Boolean
) : PurchasesUpdatedListener {
    // True from queryFullInventory until one of the two in-app callbacks delivers the combined
    // result, which also clears it.
    private var queryingFullInventory = false

    // Null means in-app purchases have not arrived for the current full query, while an empty list
    // means they arrived and there were none; the details callback relies on this difference.
    private var inAppPurchases: List<Purchase>? = null

    // Null until an in-app details query succeeds; queryFullInventory resets it.
    private var inAppDetailList: List<ProductDetails>? = null

    private var subscriptionDetailList: List<ProductDetails>? = null

    // Assigned during construction, so it is non-null for the object's whole life.
    var billingClient: BillingClient? = null
        private set

    init {
        initBillingProcess()
    }

    private fun initBillingProcess() {
        // Registering this object as the listener routes every purchase flow result to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()
        establishConnection()
    }

    private fun establishConnection() {
        // startConnection returns at once; the outcome arrives later in onBillingSetupFinished.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val connectionStatus: Boolean
                // Each branch reports billingInitialized exactly once, and the cancel and
                // already-owned codes first fire their own callbacks; only OK starts the queries.
                when (billingResult.responseCode) {
                    OK -> {
                        connectionStatus = true
                        querySkuDetails()
                        queryPurchases()
                    }
                    USER_CANCELED -> {
                        billingCallbacks.billingCanceled()
                        connectionStatus = false
                    }
                    ITEM_ALREADY_OWNED -> {
                        billingCallbacks.itemAlreadyOwned()
                        connectionStatus = false
                    }
                    else -> connectionStatus = false
                }
                billingCallbacks.billingInitialized(connectionStatus)
            }

            override fun onBillingServiceDisconnected() { // Reconnect right away when retrying is enabled.
                // Each disconnect with retrying enabled starts a new connection on the same
                // client, so billingInitialized is only reported again after the next setup
                // finishes.
                if (retryOnConnectionFailed)
                    establishConnection()
                else billingCallbacks.billingInitialized(false)
            }
        })
    }

    // A null argument keeps the previously stored list, so queryFullInventory() with no arguments
    // re-queries the current ids.
    fun queryFullInventory(inApplist: ArrayList<String>? = null, subscriptionList: ArrayList<String>? = null) {
        queryingFullInventory = true
        // Results of an earlier query are not combined with this one.
        inAppPurchases = null
        inAppDetailList = null
        if (inApplist != null) {
            skuListInApp = inApplist
        }
        if (subscriptionList != null) {
            skuListSubscription = subscriptionList
        }
        // Both queries run concurrently and may finish in either order; the shared fields and flag
        // decide which callback combines them.
        querySkuDetails()
        queryPurchases()
    }

    private fun querySkuDetails() {
        if (skuListInApp != null) {
            val productList = skuListInApp!!.map {
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
            }
            val params = QueryProductDetailsParams
                .newBuilder()
                .setProductList(productList)
            // A non-OK result produces no callback at all. For example, during a full query, if
            // purchases already stored two items, this branch sends the details plus those two
            // purchases together and clears the flag; otherwise only onQuerySkuDetailsInApp fires.
            billingClient!!.queryProductDetailsAsync(params.build()) { billingResult, skuDetailsList -> if (billingResult.responseCode == OK) {
                inAppDetailList = skuDetailsList
                if (queryingFullInventory && inAppPurchases !=null) {
                    queryingFullInventory = false
                    billingCallbacks.onInAppSkuDetailsAndPurchasesFetched(skuDetailsList as MutableList<ProductDetails>, inAppPurchases as MutableList<Purchase>?)
                } else {
                    billingCallbacks.onQuerySkuDetailsInApp(skuDetailsList)
                }
            } }
        }
        if (skuListSubscription != null) {
            val productList = skuListSubscription!!.map {
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
            }
            val params = QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(productList)
            // Subscription details are always reported on their own, with no combined path.
            billingClient!!.queryProductDetailsAsync(params.build()) { billingResult, skuDetailsList -> if (billingResult.responseCode == OK) {
                subscriptionDetailList = skuDetailsList
                billingCallbacks.onQuerySkuDetailsSubscription(skuDetailsList)
            } }
        }
    }

    fun waitALittleAndQueryPendingPurchases(lifecycleOwner: LifecycleOwner) {
        // Runs in the owner's lifecycle scope, so the query is dropped if the owner is destroyed
        // within the 2000 ms delay.
        lifecycleOwner.lifecycleScope.launch {
            delay(2000)
            queryPurchases()
        }
    }

    private fun queryPurchases() {
        if (skuListInApp != null) {
            if (billingClient != null) {
                billingClient!!.queryPurchasesAsync(BillingClient.ProductType.INAPP) { billingResult, myPurchases -> if (billingResult.responseCode == OK) {
                    // An empty result is stored as an empty list, not null, so a later details
                    // callback sees that purchases have arrived; callers get null both for no
                    // purchases and for a failed query.
                    if (myPurchases.size <= 0) {
                        inAppPurchases = ArrayList()
                        billingCallbacks.queryPurchaseResultInApp(null)
                        if (queryingFullInventory && inAppDetailList != null) {
                            queryingFullInventory = false
                            billingCallbacks.onInAppSkuDetailsAndPurchasesFetched(inAppDetailList as MutableList<ProductDetails>, inAppPurchases as MutableList<Purchase>?)
                            return@queryPurchasesAsync
                        }
                    } else {
                        inAppPurchases = myPurchases
                        billingCallbacks.queryPurchaseResultInApp(myPurchases)
                        // If details arrived first, this callback sends the combined result;
                        // otherwise only queryPurchaseResultInApp fires and the details callback
                        // combines later.
                        if (queryingFullInventory && inAppDetailList != null) {
                            queryingFullInventory = false
                            billingCallbacks.onInAppSkuDetailsAndPurchasesFetched(inAppDetailList as MutableList<ProductDetails>, inAppPurchases as MutableList<Purchase>?)
                            return@queryPurchasesAsync
                        }
                    }
                } else {
                    // A failed query leaves inAppPurchases unchanged, so after queryFullInventory
                    // reset it to null the combined callback is not sent for that query.
                    billingCallbacks.queryPurchaseResultInApp(null)
                } }
            }
        }
        if (skuListSubscription != null) {
            if (billingClient != null) {
                billingClient!!.queryPurchasesAsync(BillingClient.ProductType.SUBS) { billingResult, myPurchases -> if (billingResult.responseCode == OK) {
                    // Subscription purchases report null both when none are owned and, in the
                    // branch below, when the query fails.
                    if (myPurchases.size <= 0) {
                        billingCallbacks.queryPurchaseResultSubscription(null)
                    } else {
                        billingCallbacks.queryPurchaseResultSubscription(myPurchases)
                    }
                } else {
                    billingCallbacks.queryPurchaseResultSubscription(null)
                } }
            }
        }
    }

    /**
     * Starts the purchase flow for the given product.
     *
     * @param skuDetails
     */
    fun launchPurchaseFlow(skuDetails: ProductDetails) {
        // Uses the first subscription offer's token; in-app products have no subscription offers,
        // so an empty string is passed for them.
        val offerToken: String = skuDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                .setProductDetails(skuDetails)
                // to get an offer token, call ProductDetails.subscriptionOfferDetails()
                // for a list of offers that are available to the user
                .setOfferToken(offerToken)

                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()
        // The returned result is ignored; the purchase outcome arrives through onPurchasesUpdated.
        billingClient!!.launchBillingFlow(activity, billingFlowParams)
    }

    fun launchBillingFlow(activity: Activity?, params: BillingFlowParams): Int {
        // Unlike launchPurchaseFlow, this returns the launch response code to the caller; the
        // purchase itself is still reported through onPurchasesUpdated.
        val responseCode = billingClient!!.launchBillingFlow(activity!!, params).responseCode
        return responseCode
    }


    private fun showToastMessage(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: List<Purchase>?) {
            // An OK result with a null list produces no callback, and every code other than OK and
            // already-owned is reported as billingCanceled.
            when (billingResult.responseCode) {
                OK -> {
                    if (purchaseList != null) {
                        billingCallbacks.billingPurchased(purchaseList as MutableList<Purchase>)
                    }
                }
                USER_CANCELED -> billingCallbacks.billingCanceled()
                ITEM_ALREADY_OWNED -> billingCallbacks.itemAlreadyOwned()
                else -> {
                    billingCallbacks.billingCanceled()
                }
            }
    }

    /**
     * @return true if play api is connected and ready, false otherwise
     */
    val isBillingProcessReady: Boolean
        get() = billingClient!!.isReady


    fun getPurchasedInfo() {
        // Reruns the owned-purchase queries without setting queryingFullInventory, so only the
        // per-type purchase callbacks fire.
        queryPurchases()
    }

    /**
     * Acknowledges the purchase in the background if it is purchased and not yet acknowledged.
     *
     * @param purchase
     */
    fun acknowledgePurchase(purchase: Purchase) = GlobalScope.launch {
        // Runs in GlobalScope, so the work is not tied to the activity's lifecycle; the returned
        // Job lets the caller wait for it or cancel it.
        doAcknowledgePurchase(purchase)
    }

    /**
     * Acknowledges the purchase on the IO dispatcher and notifies the callbacks on success.
     *
     * @param purchase
     * @see BillingProcess acknowledgePurchase
     */
    private suspend fun doAcknowledgePurchase(purchase: Purchase) {
        // Pending purchases and those already acknowledged are skipped without any callback.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)

            withContext(Dispatchers.IO) {
                // acknowledgePurchase is itself asynchronous; only an OK response reaches
                // onPurchaseAknoweledged, and failures are not reported.
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build()) { if (it.responseCode == OK) {
                    billingCallbacks.onPurchaseAknoweledged(purchase)
                } }
            }
        }
    }
}
