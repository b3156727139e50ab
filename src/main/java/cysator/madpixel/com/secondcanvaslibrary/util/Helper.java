/*
 * Static helpers for setting up an activity: screen orientation, status bar colour, the app
 * language saved in settings, colour lookup and a network check. Each method works only on the
 * Activity or Context it is given and keeps no state between calls.
 */
package cysator.madpixel.com.secondcanvaslibrary.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.db.helpers.settings.SettingsHelperDB;

public class Helper {

    /**
     * Phones are held in portrait, tablets in landscape.
     */
    public static void setOrientation(boolean isTablet, Activity activity) {
        activity.setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        // Clearing the translucent flag and asking the window to draw system bar backgrounds are
        // both needed, or setStatusBarColor has no visible effect.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
    }

    public static void setStatusBarColor(Activity activity) {
        // The default colour is the library's colorPrimaryDark resource, resolved through
        // getColor.
        setStatusBarColor(activity, getColor(activity, R.color.colorPrimaryDark));
    }

    /**
     * Applies the language saved in SettingsHelperDB to the activity's resources; without one the
     * device's language stays.
     */
    public static void setLanguageActivity(Activity activity) {
        String language = SettingsHelperDB.getLanguage(activity);
        if (!TextUtils.isEmpty(language)) {
            Resources res = activity.getResources();
            Configuration config = res.getConfiguration();
            // The locale is built from the stored code alone, so a saved "es" gives Spanish with
            // no country part.
            config.setLocale(new Locale(language));
            // This changes the activity's resources in place, so only strings loaded after this
            // call use the new language.
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network at all also counts as not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
