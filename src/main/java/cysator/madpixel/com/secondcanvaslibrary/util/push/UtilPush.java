/*
 * Stores one boolean flag in a private SharedPreferences file named UtilPush. The getter returns
 * false while the flag has never been written.
 */
package cysator.madpixel.com.secondcanvaslibrary.util.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, in SharedPreferences, whether the user was already offered Google Play services.
 */
public class UtilPush {

    private static final String PREFS_NAME = "UtilPush";
    private static final String KEY_INSTALLATION_GOOGLEPLAY_ASKED = "installationGooglePlayAsked";

    public static boolean isInstallationGooglePlayAsked(Context context) {
        return getPreferences(context).getBoolean(KEY_INSTALLATION_GOOGLEPLAY_ASKED, false);
    }

    public static void setInstallationGooglePlayAsked(Context context, boolean asked) {
        // apply writes to disk in the background, but it updates the in-memory value at once, so a
        // read right after this sees the new flag.
        getPreferences(context).edit().putBoolean(KEY_INSTALLATION_GOOGLEPLAY_ASKED, asked).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
