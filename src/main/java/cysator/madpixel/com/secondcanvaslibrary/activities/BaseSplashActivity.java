/*
 * Splash screen base: onCreate sets orientation and a black status bar, records the start time,
 * then either asks for four permissions (API 23+) or goes straight to the Google Play Services
 * check. The permission result and every Play Services outcome both end in gotoIntent, which posts
 * the subclass's gotoHome on the shared mHandler so that the splash stays up at least 5000 ms
 * after startTime. Because gotoHome is always posted and never called directly, it runs after
 * onCreate has returned, so after FirebaseApp.initializeApp. onDestroy clears mHandler so a
 * pending gotoHome does not fire after the activity is gone.
 */
package cysator.madpixel.com.secondcanvaslibrary.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.constantes.Constantes;
import cysator.madpixel.com.secondcanvaslibrary.db.DBHelper;
import cysator.madpixel.com.secondcanvaslibrary.db.helpers.settings.SettingsHelperDB;
import cysator.madpixel.com.secondcanvaslibrary.util.Helper;
import cysator.madpixel.com.secondcanvaslibrary.util.push.NotificationManager;
import cysator.madpixel.com.secondcanvaslibrary.util.push.UtilPush;

public abstract class BaseSplashActivity extends Activity {

    /**
     * Shares the value 1 with INSTALL_GOOGLEPLAYSERVICES_REQUEST, but the two arrive through
     * different callbacks (onRequestPermissionsResult and onActivityResult), so they do not clash.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1;
    private final int INSTALL_GOOGLEPLAYSERVICES_REQUEST = 1;
    /**
     * Minimum time in milliseconds between startTime and the call to gotoHome.
     */
    private final int ELAPSETIME_UNTIL_EXIT_MILIS = 5000;

    private long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation and status bar are set before InitializeUI, which may open the permission
        // dialog or the Play Services dialog.
        setOrientation();
        setStatusBarColor();
        InitializeUI();

        Log.i("BaseSplashActivity", "onCreate: ");
        FirebaseApp.initializeApp(this.getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();


    }


    private void setOrientation() {
        Helper.setOrientation(getResources().getBoolean(R.bool.isTablet), this);
    }

    private void setStatusBarColor() {
        Helper.setStatusBarColor(this, Color.BLACK);
    }

    private void InitializeUI() {
        // The clock starts before permissions are asked, so time spent in the permission dialog
        // counts toward the 5000 ms; if the user takes 7 s to answer, getTimeToExit returns 0.
        startTime = System.currentTimeMillis();

        // Below API 23 the manifest grants these permissions at install, so the request is skipped
        // and the Play Services check runs at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermissionsApp()) {
                requestPermissions(new String[]{
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.WAKE_LOCK,
                        "com.android.vending.CHECK_LICENSE",}, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            } else {
                verifyGooglePlayServices();
            }
        } else {
            verifyGooglePlayServices();
        }
    }

    /**
     * True only when all four are granted; if any one is missing, InitializeUI requests all four
     * again.
     */
    private boolean checkPermissionsApp() {
        if (ContextCompat.checkSelfPermission(BaseSplashActivity.this, Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(BaseSplashActivity.this, Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(BaseSplashActivity.this, Manifest.permission.WAKE_LOCK)
                == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(BaseSplashActivity.this, "com.android.vending.CHECK_LICENSE")
                == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Built during field initialisation on the main thread, so the runnables posted by gotoIntent
     * run on the UI thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message, including a delayed gotoHome.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void gotoIntent(final boolean needStartNotificationManager) {

        // gotoHome is posted even when the delay is 0, so it still runs after the current callback
        // returns.
        long timeToExit = getTimeToExit();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                gotoHome(needStartNotificationManager);
            }
        }, timeToExit);

    }

    private long getTimeToExit() {
        long returnValue;

        // Example: if 1200 ms have passed since startTime, the wait is 3800 ms; if 6000 ms have
        // passed, it is 0.
        long difTime = System.currentTimeMillis() - startTime;

        if (difTime < ELAPSETIME_UNTIL_EXIT_MILIS) {
            returnValue = ELAPSETIME_UNTIL_EXIT_MILIS - difTime;
        } else {
            returnValue = 0;
        }

        return returnValue;
    }

    /**
     * The flag is true only when Play Services reported success or its resolution activity
     * returned RESULT_OK; subclasses can use it to decide whether to call
     * startNotificationManager.
     */
    public abstract void gotoHome(boolean startPushRegistration);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // Every entry starts as granted, so only permissions actually reported in the
                // result arrays can fail the check below.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WAKE_LOCK, PackageManager.PERMISSION_GRANTED);
                perms.put("com.android.vending.CHECK_LICENSE", PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                // All four must be granted to continue; otherwise the activity finishes after the
                // toast and gotoHome is never scheduled.
                if (perms.get(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED
                        && perms.get("com.android.vending.CHECK_LICENSE") == PackageManager.PERMISSION_GRANTED) {
                    verifyGooglePlayServices();
                } else {
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case INSTALL_GOOGLEPLAYSERVICES_REQUEST:
                // Any result other than RESULT_OK, such as a cancel, still moves on to gotoHome,
                // but with the flag false.
                boolean startIt = resultCode == RESULT_OK;
                gotoIntent(startIt);
                break;
        }
    }

    private boolean verifyGooglePlayServices() {
        boolean returnValue = false;

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        // Only a SUCCESS result leads to gotoHome(true); every other path below leads to
        // gotoHome(false) or waits for a dialog callback.
        if (resultCode == ConnectionResult.SUCCESS) {

            gotoIntent(true);
            returnValue = true;
        } else {
            if (!UtilPush.isInstallationGooglePlayAsked(this)) {

                // The flag is set before any dialog is shown, so once it reads back true, later
                // checks skip the prompt and go straight to gotoIntent(false).
                UtilPush.setInstallationGooglePlayAsked(this, true);

                if (googleApiAvailability.isUserResolvableError(resultCode)) {
                    // If the user cancels, the listener proceeds with false; if the user starts
                    // the fix, the outcome comes back through onActivityResult with
                    // INSTALL_GOOGLEPLAYSERVICES_REQUEST.
                    googleApiAvailability.getErrorDialog(this, resultCode, INSTALL_GOOGLEPLAYSERVICES_REQUEST,
                            dialog -> gotoIntent(false)).show();
                } else {
                    Toast.makeText(this,
                            "Google Play Services must be installed.",
                            Toast.LENGTH_LONG).show();
                    gotoIntent(false);
                }
            } else {
                gotoIntent(false);
            }
        }

        return returnValue;
    }

    protected void startNotificationManager() {
        // Registration starts only when a language is stored and the "idproyecto" parameter is
        // non-empty; otherwise the method does nothing.
        if (!TextUtils.isEmpty(SettingsHelperDB.getLanguage(this))) {
            String projectId = DBHelper.getParamValue(this, "idproyecto");
            if (!TextUtils.isEmpty(projectId)) {
                NotificationManager notificationManager = new NotificationManager(this, Constantes.GOOGLE_PROJECT_ID, projectId);
                notificationManager.startRegistration();
            }
        }
    }
}
