/*
 * Robolectric tests of the splash flow through ExampleSplashActivity. They check orientation and
 * status bar colour, the runtime permission request, the single offer to install Play services,
 * the timed move to InfoActivity, the exit when a permission is denied, and when push registration
 * starts. The main looper's clock is moved by hand with idleFor, so the five-second wait costs no
 * real time. Tests set state through SharedPreferences, the library database and static Constantes
 * fields.
 */
package cysator.madpixel.com.secondcanvaslibrary.activities;

import static cysator.madpixel.com.secondcanvaslibrary.activities.ComprasActivityGooglePlayTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import cysator.madpixel.com.secondcanvaslibrary.constantes.Constantes;
import cysator.madpixel.com.secondcanvaslibrary.db.DBHelper;
import cysator.madpixel.com.secondcanvaslibrary.db.helpers.settings.SettingsHelperDB;
import cysator.madpixel.com.secondcanvaslibrary.example.ExampleSplashActivity;
import cysator.madpixel.com.secondcanvaslibrary.util.push.NotificationManager;
import cysator.madpixel.com.secondcanvaslibrary.util.push.UtilPush;

@RunWith(RobolectricTestRunner.class)
public class BaseSplashActivityTest {

    /**
     * The exact permissions the splash must request, in this order; the test compares the
     * requested array with this list.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK, "com.android.vending.CHECK_LICENSE"};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void reachesGotoHomeAfterFiveSeconds() throws Exception {
        long started = System.currentTimeMillis();
        ExampleSplashActivity splash = Robolectric.buildActivity(ExampleSplashActivity.class).setup().get();
        // The default qualifiers describe a phone, so portrait is expected; the sw600dp test
        // checks the tablet case.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());
        assertEquals(Color.BLACK, splash.getWindow().getStatusBarColor());
        // List.of turns both arrays into lists, so assertEquals compares them element by element
        // and in order.
        assertEquals(List.of(PERMISSIONS), List.of(shadowOf(splash).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Request code 1 with four results of 0 (PERMISSION_GRANTED) acts as the user accepting
        // every permission.
        splash.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, 0, 0});
        // Play services are not available here: the install dialog is offered once
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The flag is already stored while the dialog is showing, so a later start would not offer
        // the install again.
        assertTrue(UtilPush.isInstallationGooglePlayAsked(app));

        // the splash counts its 5 s in wall time from its start; the looper's clock is Robolectric's
        long elapsed = System.currentTimeMillis() - started;
        // Returns from the install dialog's activity with request code 1, then clears earlier
        // intents so that only the home intent can be found.
        shadowOf(splash).callOnActivityResult(1, Activity.RESULT_OK, null);
        shadowOf(app).clearNextStartedActivities();
        // Moves the clock to 1 ms before five seconds after the start. For example, with elapsed =
        // 120 the looper advances 4879 ms, and nothing may have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000 - elapsed - 1));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The remaining elapsed + 1 ms (121 in the example) brings the total to exactly 5000 ms,
        // so InfoActivity must now be the next started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsed + 1));
        assertEquals(InfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletIsLandscapeAndPlayServicesAreOfferedOnlyOnce() {
        // Marks the Play services offer as already made, so no dialog may appear even though Play
        // services are not available.
        UtilPush.setInstallationGooglePlayAsked(app, true);
        // Permissions are granted before the activity starts, unlike the first test, which answers
        // the request by hand.
        shadowOf(app).grantPermissions(PERMISSIONS);

        ExampleSplashActivity splash = Robolectric.buildActivity(ExampleSplashActivity.class).setup().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, splash.getRequestedOrientation());
        assertNull(ShadowDialog.getLatestDialog());
        assertHomeWithinFiveSeconds();
    }

    @Test
    public void cancelingThePlayServicesDialogStillGoesHome() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Robolectric.buildActivity(ExampleSplashActivity.class).setup();

        // Canceling the dialog, instead of returning from an install, must still lead to the home
        // screen.
        ShadowDialog.getLatestDialog().cancel();
        assertHomeWithinFiveSeconds();
    }

    private void assertHomeWithinFiveSeconds() {
        // Advances the main looper by the whole five seconds. If nothing was started,
        // getNextStartedActivity returns null and the next line throws instead of failing the
        // assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(InfoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneDeniedPermissionFinishes() {
        ExampleSplashActivity splash = Robolectric.buildActivity(ExampleSplashActivity.class).setup().get();

        // The third result is -1 (PERMISSION_DENIED); one denial among four is enough for the
        // toast and the finish.
        splash.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, -1, 0});

        assertEquals("Some Permission is Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // When the splash ends this way, it never gets to the Play services dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pushRegistrationStartsOnlyWithLanguageAndProject() throws Exception {
        // The sender id that must appear in the log line checked below.
        Constantes.GOOGLE_PROJECT_ID = "123456789012";
        ExampleSplashActivity splash = Robolectric.buildActivity(ExampleSplashActivity.class).setup().get();
        String tag = NotificationManager.class.getName();

        // First with no saved language, then with a language but no idproyecto parameter; neither
        // call may log anything under the NotificationManager tag.
        splash.startNotificationManager();
        SettingsHelperDB.saveLanguage(app, "es");
        splash.startNotificationManager();
        assertTrue(ShadowLog.getLogsForTag(tag).isEmpty());

        ContentValues values = new ContentValues();
        // The project id is read from the params table row named idproyecto.
        values.put(DBHelper.COLUMN_NOMBRE, "idproyecto");
        values.put(DBHelper.COLUMN_VALOR, "42");
        try (SQLiteDatabase db = new DBHelper(app).getWritableDatabase()) {
            db.insert(DBHelper.TBL_PARAMS, null, values);
        }
        splash.startNotificationManager();

        // The first log line joins the sender from Constantes with the project from the database.
        assertEquals("startRegistration: sender 123456789012, proyecto 42", ShadowLog.getLogsForTag(tag).get(0).msg);
        // Firebase Cloud Messaging is asked for a token, which this machine (no Play services) cannot give
        for (int i = 0; i < 40 && ShadowLog.getLogsForTag(tag).size() < 2; i++)
            idle();
        // The second log line carries the failure reported by getToken, and its message must not
        // be empty.
        assertNotNull(ShadowLog.getLogsForTag(tag).get(1).throwable);
        assertFalse(ShadowLog.getLogsForTag(tag).get(1).throwable.getMessage().isEmpty());
    }
}
