/*
 * Wraps the Samsung IAP helper for one item type. The constructor binds the IAP service and
 * reports setup success or failure to ICompras from the bind callback. getInventory then builds an
 * InventorySamsung in two passes: first the items on sale, filtered to the requested ids, then
 * every purchase in the inbox. Each pass pages through results in windows of 200 until a page
 * comes back short. Payments start through startPayment with a listener supplied by the caller.
 * Two static helpers check whether the Samsung IAP package is installed and open its store page,
 * and disposeBillingHelper releases the service.
 */
package cysator.madpixel.com.secondcanvaslibrary.util.compras;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnIapBindListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.interfaces.ICompras;
import cysator.madpixel.com.secondcanvaslibrary.util.Helper;

public class BillingSamsungHelper {

	private static final String TAG = BillingSamsungHelper.class.getName();
	
	private final int MODE = 0;
	/**
	 * Item type code passed to getItemList, so only items of this type are listed for sale.
	 */
	private final String ITEM_TYPE_NONCONSUMABLE = "01";
	
	Activity mContext;
	ICompras mICompras;
	
	private SamsungIapHelper mBillingHelper = null;
   
	public BillingSamsungHelper(Activity context, ICompras iCompras){
		
		this.mContext = context;
		this.mICompras = iCompras;
	
		init();
	}

	private void init(){
		
		mBillingHelper = SamsungIapHelper.getInstance(mContext, MODE);

		mBillingHelper.bindIapService(new OnIapBindListener() {

			@Override
			public void onBindIapFinished(int result) {
				
				// A result of 0 counts as a successful bind; the helper is then initialised with a
				// fresh ErrorVo before success is reported.
				if (result == 0) {
					
					ErrorVo errorVo = new ErrorVo();
					mBillingHelper.init(errorVo);
					
					Log.d(TAG, "In-app Billing set up" + result);
					mICompras.dealWithIabSetupSuccess();
					
				}
				else{
					//bindService error
					Log.d(TAG, "No connection setting up In-app Billing: ");
					
					mICompras.dealWithIabSetupFailure();
					// On a failed bind the listener is told first, then the helper is disposed.
					mBillingHelper.dispose();
					
				}
				
				
			}

		});
		
	}
	
	
	public void disposeBillingHelper(){
		if (mBillingHelper !=null){
			mBillingHelper.dispose();
		}
		
		// Cleared so a second dispose call skips the helper.
		mBillingHelper = null;
		
	}
	

	/**
	 * Both passes start at window 1..200 and recurse into 201..400, 401..600 and so on while full
	 * pages keep arriving.
	 */
	public InventorySamsung getInventory(String groupID, ArrayList<String> ids){
		
		InventorySamsung inventory = new InventorySamsung();
		
		//ProductosEnVenta	
		int initialStartNum = 1;
		int finalEndNum = 200;
		getProductosEnVenta(inventory, groupID, ids, initialStartNum, finalEndNum);
		
		//ProductosComprados
		initialStartNum = 1;
		finalEndNum = 200;
		getProductosComprados(inventory, groupID, ids, initialStartNum, finalEndNum);
		
		return inventory;
	}
	
	private void getProductosEnVenta(InventorySamsung inventory, String groupID, ArrayList<String> ids, int startNum, int endNum){
		
		// limit is one less than the window size: for 1..200 it is 199, so a full page of 200
		// results meets size >= limit+1, and the next call asks for 201..400, which keeps the same
		// difference of 199.
		int limit = endNum-startNum;
		boolean moreItems = false;
		
		Bundle extraParams = mBillingHelper.getItemList(groupID, startNum, endNum, ITEM_TYPE_NONCONSUMABLE);
				
		int statusCode = extraParams.getInt("STATUS_CODE");
		
		// A non-zero status ends paging without an error, keeping whatever earlier pages added.
		if (statusCode == 0){
			ArrayList<String> rawDataList = extraParams.getStringArrayList("RESULT_LIST");
			
			if (!rawDataList.isEmpty()){
				// a full page means there may be more items to fetch
				moreItems = rawDataList.size() >= limit+1;
				for (String s : rawDataList){
					ItemVo vo = new ItemVo(s);
					// Only ids the caller asked for are kept, but paging still runs over the whole
					// catalogue.
					if (ids.contains(vo.getItemId())){
						inventory.addSkuDetails(vo);
					}
				}
			}
		}
		
		if (moreItems){
			getProductosEnVenta(inventory, groupID, ids, endNum+1, endNum+1+limit);
		}
		
	}
	
	private void getProductosComprados(InventorySamsung inventory, String groupID, ArrayList<String> ids, int startNum, int endNum){
		
		int limit = endNum-startNum;
		boolean moreItems = false;
		// History is queried from a fixed start date up to today; Locale.US keeps the yyyyMMdd
		// digits ASCII whatever the device locale.
		String initialStartDate = "20130101";
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		
		Bundle extraParams = mBillingHelper.getItemsInbox(groupID, startNum, endNum, initialStartDate, today);
		
		int statusCode = extraParams.getInt("STATUS_CODE");
		
		if (statusCode == 0){
			ArrayList<String> rawDataList = extraParams.getStringArrayList("RESULT_LIST");
			
			if (!rawDataList.isEmpty()){
				moreItems = rawDataList.size() >= limit+1;
				for (String s : rawDataList){
					InboxVo vo = new InboxVo(s);
					// Purchases are not filtered by ids; ids is only forwarded to the next page.
					inventory.addPurchase(vo);
				}
				
			}
		}
		
		if (moreItems){
			getProductosComprados(inventory, groupID, ids, endNum+1, endNum+1+limit);
		}
		
	}
  
	/**
	 * Purchase one item in the business
	 * @param groupID
	 * @param sku
	 */
	public void purchaseItemAsync(String groupID, String sku, OnPaymentListener mPaymentListener) {
		
		// The payment outcome is delivered to mPaymentListener, not returned.
		mBillingHelper.startPayment(groupID, sku, true, mPaymentListener);
		
	}


	/**
	 * Checks for the IAP package by asking PackageManager for its ApplicationInfo;
	 * NameNotFoundException means it is not installed.
	 */
	public static boolean verifySamsungLibrary(Context ctx){
		PackageManager mPm = ctx.getPackageManager();
		
		try {
			mPm.getApplicationInfo("com.sec.android.iap", PackageManager.GET_META_DATA);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	
	public static void downloadSamsungLibrary(Context context){

		String packageName = "com.sec.android.iap";	
				
		try {
			
			// Without a connection nothing is opened and no message is shown.
			if (Helper.isConnected(context)){
				
				// Open the Samsung Apps page of the IAP library
				Intent intent = new Intent(); 
		        intent.setData(Uri.parse("samsungapps://ProductDetail/"+packageName));
		        // FLAG_INCLUDE_STOPPED_PACKAGES exists only from HONEYCOMB_MR1;
		        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity.
		        if (Build.VERSION.SDK_INT >=  android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
		        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		        else
		        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent); 

			}
            
       } catch (ActivityNotFoundException anfe) {
           
    	   // Raised when no installed app handles the samsungapps link; it is logged and the user
    	   // gets a toast.
    	   Log.e(TAG, anfe.getMessage()!=null && !anfe.getMessage().equals("")?anfe.getMessage():"", anfe);
           
    	   if (context!=null)
    		    Toast.makeText(context, context.getResources().getString(R.string.ImposibleInstalarLibreriaSamsung), Toast.LENGTH_LONG).show();
    	   
       } catch (Exception e) { 
    	   // Any other failure is only logged.
    	   Log.e(TAG, e.getMessage()!=null && !e.getMessage().equals("")?e.getMessage():"", e);
       } 
	}
	
}
