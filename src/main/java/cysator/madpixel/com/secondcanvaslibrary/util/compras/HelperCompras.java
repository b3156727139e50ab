/*
 * Chooses the purchase backend from Constantes.MARKETACTUAL and forwards calls to it. initHelpers
 * creates the Google helper for Google Play. For either Samsung store it creates the Samsung
 * helper when the IAP library is installed, and otherwise calls the subclass hook
 * libraryIsNotInstalled. initHelpers must run before any purchase or inventory call. Samsung calls
 * also need a group ID read from DBHelper: without one, a purchase does nothing and the inventory
 * is null. dispose releases only the Samsung helper.
 */
package cysator.madpixel.com.secondcanvaslibrary.util.compras;

import android.content.ActivityNotFoundException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.sec.android.iap.lib.listener.OnPaymentListener;

import java.util.ArrayList;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.constantes.Constantes;
import cysator.madpixel.com.secondcanvaslibrary.constantes.Enumeraciones;
import cysator.madpixel.com.secondcanvaslibrary.db.DBHelper;
import cysator.madpixel.com.secondcanvaslibrary.interfaces.ICompras;

/**
 * In-app purchase helper for Google Play or Samsung
 */

abstract public class HelperCompras{

	private static final String TAG = HelperCompras.class.getName();
	FragmentActivity mContext;
	
	private BillingGoogleHelper mGoogleBillingHelper = null;
	private BillingSamsungHelper mSamsungBillingHelper = null;
	
	public HelperCompras(FragmentActivity context){
		mContext = context;
		
	}
	
	
	public void initHelpers(ICompras ICompras){

 		// Releases a previous Samsung binding before re-initialising, so repeated calls do not
 		// leave an old service bound; a Google helper is simply replaced.
 		if (mSamsungBillingHelper !=null) mSamsungBillingHelper.disposeBillingHelper();

		if (Constantes.MARKETACTUAL == Enumeraciones.Tienda.GooglePlay){
			mGoogleBillingHelper = new BillingGoogleHelper(mContext, ICompras);
		}else 
 		if ((Constantes.MARKETACTUAL == Enumeraciones.Tienda.Samsung || Constantes.MARKETACTUAL == Enumeraciones.Tienda.Samsung2) ){ 
 		 		try{
 		 			if (BillingSamsungHelper.verifySamsungLibrary(mContext)){
	 					mSamsungBillingHelper = new BillingSamsungHelper(mContext, ICompras);
	 				} else{
	 					libraryIsNotInstalled();
	
	 				}
		 		}catch(ActivityNotFoundException e){
 	                // Shows a message, then falls back to the same hook as a missing library.
 	                Toast.makeText(mContext, mContext.getResources().getString(R.string.LibreriaSamsungNoInstalada), Toast.LENGTH_LONG).show();
 	                libraryIsNotInstalled();
		 		}

 		}

	}

	/**
	 * Implemented by subclasses to react when the Samsung IAP package is absent.
	 */
	public abstract void libraryIsNotInstalled();
	
	public void purchaseItemSamsung(String itemID,final OnPaymentListener mPaymentListener){
		
		if (mSamsungBillingHelper != null ){
			
			try {
				String groupID = DBHelper.getGroupIDSamsungInApp(mContext);
				
				// An empty group ID skips the purchase silently, so the payment listener is never
				// called.
				if (!TextUtils.isEmpty(groupID)){
					mSamsungBillingHelper.purchaseItemAsync(groupID, itemID, mPaymentListener);
				}
				
			}catch (Exception e) {
				Log.e(TAG, e.getMessage()!=null && !e.getMessage().equals("")?e.getMessage():"", e);
			}
				
		}
		
	}

	public void purchaseItemGoogle(String sku){
		
		if (mGoogleBillingHelper != null ){

			try {
				// Exceptions, including one from calling before an inventory fetch, are logged and
				// not rethrown, so the caller gets no signal.
				mGoogleBillingHelper.purchaseItemAsync(sku);
				
			} catch (Exception e) {
				Log.e(TAG, e.getMessage()!=null && !e.getMessage().equals("")?e.getMessage():"", e);
			}
			
		}
		
	}
	
	/**
	 * Query the Google Play inventory for the given skus
	 */
	public void getInventoryGoogle(ArrayList<String> skus){
		
		// Not null-checked like the purchase methods, so this needs the Google Play market and a
		// prior initHelpers call.
		mGoogleBillingHelper.getInventory(skus);
		
	}

	
	/**
	 * Get item sale and item sold to groupid of Samsung In-App
	 * @return
	 */
	 public InventorySamsung getInventorySamsung(ArrayList<String> ids){
	 	
		String groupID = DBHelper.getGroupIDSamsungInApp(mContext);
		
		if (!TextUtils.isEmpty(groupID)){
			
			if (mSamsungBillingHelper != null){
				
				try {
					return mSamsungBillingHelper.getInventory(groupID, ids);
				}catch (Exception e) {
					Log.e(TAG, e.getMessage()!=null && !e.getMessage().equals("")?e.getMessage():"", e);
				}
			}
		}
		
		// Null when the group ID is empty, the Samsung helper is missing, or the query threw.
		return null;
		
	}

	public void dispose(){
		
		if (mSamsungBillingHelper !=null){
			mSamsungBillingHelper.disposeBillingHelper();
		}

	}

}
