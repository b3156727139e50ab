/*
 * Tests how AugmentedImagesHelper decides whether image recognition can run. Each test resets the
 * singleton, hosts it in a bare FragmentActivity and may insert recognition rows into the local
 * database. start() then registers both listeners and polls until the state leaves
 * STATE_PREPARING. Availability callbacks are recorded as "available error canRequestInstall"
 * strings, so each case is checked against one expected line. The cases are an empty table, ARCore
 * absent, and ARCore installed but too old.
 */
package cysator.madpixel.com.secondcanvaslibrary.augmentedimages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.ar.core.InstallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cysator.madpixel.com.secondcanvaslibrary.db.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class AugmentedImagesHelperTest {

    /**
     * One entry per availability callback, in the order they arrive.
     */
    private final List<String> availability = new ArrayList<>();
    private FragmentActivity activity;

    @Before
    public void setUp() {
        // Cleared so that getInstance builds a fresh helper for this test's activity instead of
        // returning one left by an earlier test.
        AugmentedImagesHelper.mInstance = null;
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // no ARCore install service on this machine
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE");
    }

    @Test
    public void noRecognitionObrasMeansNoImages() throws Exception {
        AugmentedImagesHelper helper = start();

        // An empty recognition table gives a single callback: not available, no images, and no
        // install offer.
        assertEquals(List.of("false " + AugmentedImagesHelper.AUG_IMG_AVAILABILITY_ERROR_NO_IMAGES + " false"), availability);
        assertEquals(AugmentedImagesHelper.STATE_NO_IMAGES_TO_RECOGNIZE, helper.getState());

        // a terminal state: a new initialization listener does not restart it
        helper.setInitializationListener(error -> { });
        assertEquals(AugmentedImagesHelper.STATE_NO_IMAGES_TO_RECOGNIZE, helper.getState());
    }

    @Test
    public void arCoreUnavailableStopsBeforeTheSession() throws Exception {
        // Two rows make the table non-empty, so the check gets past the no-images case and on to
        // ARCore.
        addRecognitionObra(1, "http://127.0.0.1:9/1.jpg");
        addRecognitionObra(2, "http://127.0.0.1:9/2.jpg");

        AugmentedImagesHelper helper = start();

        assertEquals(List.of("false " + AugmentedImagesHelper.AUG_IMG_AVAILABILITY_ERROR_NEED_UPDATE_ARCORE + " false"), availability);
        assertEquals(AugmentedImagesHelper.STATE_ARCORE_UNAVAILABLE, helper.getState());
        // No ARCore package is installed, so the direct availability check agrees with the state.
        assertEquals(AugmentedImagesHelper.ARCORE_AVAILABILITY_UNAVAILABLE, helper.checkArCoreAvailability());
    }

    @Test
    public void arCoreTooOldOffersTheUpdateFromTheCurrentActivity() throws Exception {
        addRecognitionObra(1, "http://127.0.0.1:9/1.jpg");
        PackageInfo arCore = new PackageInfo();
        arCore.packageName = "com.google.ar.core";
        // Version code 1 sits below the minimum, so ARCore counts as installed but outdated.
        arCore.setLongVersionCode(1); // older than this SDK needs
        shadowOf(activity.getPackageManager()).installPackage(arCore);

        AugmentedImagesHelper helper = start();
        // Here an install can be requested, and the state stays UNPREPARED rather than
        // ARCORE_UNAVAILABLE, leaving room for a fix.
        assertEquals(List.of("false " + AugmentedImagesHelper.AUG_IMG_AVAILABILITY_ERROR_NEED_UPDATE_ARCORE + " true"), availability);
        assertEquals(AugmentedImagesHelper.STATE_UNPREPARED, helper.getState());

        // the activity is recreated, as on a rotation: the helper works for the new one
        FragmentActivity recreated = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // getInstance with a new activity returns the same singleton but points its context at the
        // new activity.
        assertSame(recreated, AugmentedImagesHelper.getInstance(recreated).mContext);
        helper.fixAvailabilityAndInitialize();
        // The install screen is started from the recreated activity, not from the one that is
        // gone.
        assertEquals(InstallActivity.class.getName(), shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Polls at most 200 × 50 ms = 10 s. Each pass lets background work advance, then idles the
     * main looper so posted callbacks run. The final idle runs any callback posted after the state
     * left STATE_PREPARING.
     */
    private AugmentedImagesHelper start() throws InterruptedException {
        AugmentedImagesHelper helper = AugmentedImagesHelper.getInstance(activity);
        helper.setAvailabilityListener((available, error, canRequestInstall) ->
                availability.add(available + " " + error + " " + canRequestInstall));
        helper.setInitializationListener(error -> { });
        for (int i = 0; i < 200 && helper.getState() == AugmentedImagesHelper.STATE_PREPARING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    /**
     * Goes through a new DBHelper. try-with-resources closes the database right after the single
     * insert.
     */
    private static void addRecognitionObra(int idObra, String url) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_IDOBRA, idObra);
        values.put(DBHelper.COLUMN_URL, url);
        try (SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()) {
            db.insert(DBHelper.TBL_RECOGNITION_OBRAS, null, values);
        }
    }
}
