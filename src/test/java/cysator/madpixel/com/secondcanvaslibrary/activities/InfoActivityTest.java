/*
 * Robolectric tests that start the info screen from an intent carrying an InfoObra and a
 * collection code, then check the title and text views. They also check the Firebase measurement
 * events the screen logs, caught by a listener registered in setUp and removed in tearDown. Each
 * app-origin event is flattened into one "name titulo cod_coleccion" string, so what the screen
 * sent can be compared with a plain list. The shared idle() helper runs before events are read.
 * Further cases cover a missing InfoObra, rebuilding from a saved Bundle, and a stored language.
 */
package cysator.madpixel.com.secondcanvaslibrary.activities;

import static cysator.madpixel.com.secondcanvaslibrary.activities.ComprasActivityGooglePlayTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.beans.InfoObra;
import cysator.madpixel.com.secondcanvaslibrary.db.helpers.settings.SettingsHelperDB;

// Firebase Analytics keeps static state per sandbox: this class gets a sandbox of its own, in
// which measurement starts with the INTERNET permission granted.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cysator.madpixel.com.secondcanvaslibrary.util.Estadisticas")
public class InfoActivityTest {

    /**
     * One application instance serves the permission grant, the measurement SDK and the intent, so
     * all three see the same context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per method, so every test starts with an empty list, filled
     * in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Events from other origins are dropped. Bundle.getString gives null for an absent key, so an
     * event without titulo shows up as "name null REINA".
     */
    private final AppMeasurementSdk.OnEventListener listener = (origin, name, params, timestamp) -> {
        if (origin.equals("app"))
            events.add(name + " " + params.getString("titulo") + " " + params.getString("cod_coleccion"));
    };

    @Before
    public void setUp() {
        // Granted before the SDK instance is fetched on the next line.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE);
        // Paired with the unregister in tearDown, so each test's listener only feeds its own list.
        AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener(listener);
    }

    @After
    public void tearDown() {
        // Without this, the old listener would stay in the SDK's static state and keep appending
        // to a finished test's list.
        AppMeasurementSdk.getInstance(app).unregisterOnMeasurementEventListener(listener);
    }

    @Test
    public void showsTheInfoSendsTheVisitAndCloses() throws Exception {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, intent()).setup().get();
        idle();

        assertEquals("Guernica", text(activity, R.id.tvTitulo));
        assertEquals("Picasso, 1937.", text(activity, R.id.tvTexto));
        // Exactly one visit: the title comes from the InfoObra extra and "REINA" from the
        // collection extra.
        assertEquals(List.of("collection_info_visit Guernica REINA"), events);

        activity.findViewById(R.id.btnCerrar).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutInfoObraNoVisitIsSent() throws Exception {
        // No extras at all: the title view stays empty and no visit is logged.
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        idle();

        assertEquals("", text(activity, R.id.tvTitulo));
        assertTrue(events.isEmpty());
    }

    @Test
    public void recreationKeepsTheInfoAndTheCollection() throws Exception {
        ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class, intent()).setup();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);

        // Built with no intent, so the title, the fragment and the collection code can only come
        // from the saved Bundle.
        InfoActivity recreated = Robolectric.buildActivity(InfoActivity.class).setup(state).get();
        idle();

        assertEquals("Guernica", text(recreated, R.id.tvTitulo));
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
        // The first activity already logged a visit, so only the newest event, the rebuilt
        // screen's, is checked.
        assertEquals("collection_info_visit Guernica REINA", events.get(events.size() - 1));
    }

    @Test
    public void savedLanguageIsApplied() {
        // Stored before the activity is built, so it is already in place when the activity is
        // created.
        SettingsHelperDB.saveLanguage(app, "es");

        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, intent()).setup().get();

        assertEquals("es", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    private Intent intent() {
        return new Intent(app, InfoActivity.class)
                .putExtra(InfoActivity.PARAM_EXTRA_INFOOBJ, new InfoObra("Guernica", "Picasso, 1937."))
                .putExtra(InfoActivity.PARAM_EXTRA_COD_COLECCION, "REINA");
    }

    /**
     * Casts without checking, so an id that is not a TextView fails with ClassCastException.
     */
    private static String text(InfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
