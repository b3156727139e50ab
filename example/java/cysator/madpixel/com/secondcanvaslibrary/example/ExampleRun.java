/*
 * Drives the library's screens on Robolectric in a fixed order and prints what each one shows.
 * run() first fills the content database and sets the language and the static Constantes fields.
 * It then opens the splash, whose gotoHome intent feeds the info screen, then the purchases screen
 * under each store, and last the social row. Work started from other threads is drained by idling
 * the main looper. The Constantes fields and the Samsung catalogue are static, so each step sees
 * what the earlier steps left set.
 */
package cysator.madpixel.com.secondcanvaslibrary.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.sec.android.iap.lib.helper.SamsungIapHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.activities.ComprasActivity;
import cysator.madpixel.com.secondcanvaslibrary.activities.InfoActivity;
import cysator.madpixel.com.secondcanvaslibrary.constantes.Constantes;
import cysator.madpixel.com.secondcanvaslibrary.constantes.Enumeraciones;
import cysator.madpixel.com.secondcanvaslibrary.db.DBHelper;
import cysator.madpixel.com.secondcanvaslibrary.db.helpers.settings.SettingsHelperDB;
import cysator.madpixel.com.secondcanvaslibrary.util.push.NotificationManager;

/**
 * The example: an app's part, run on Robolectric (the host here). It fills the content an app
 * would have downloaded, then opens each screen and prints what it shows. Not a test: it asserts
 * nothing. Start it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Four permissions that are granted together and reported back to the splash; the grant-result
     * array built for them must keep the same length of four.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK, "com.android.vending.CHECK_LICENSE"};

    /**
     * Robolectric's application for this run; every activity, database and shadow used here hangs
     * on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Content goes in before any screen opens, because the purchases screen reads its rows and
        // the Samsung group id from this database.
        fillContent();
        // granted when the app is installed
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Language and sender id are set before the splash, since gotoHome may start push
        // registration and every later screen is created after them.
        SettingsHelperDB.saveLanguage(app, "es");
        Constantes.GOOGLE_PROJECT_ID = "123456789012";

        // The intent that gotoHome started is passed on, so InfoActivity receives the InfoObra and
        // collection extras that the splash put in it.
        Intent home = splash();
        info(home);
        comprasSamsung();
        comprasGooglePlay();
        social();
    }

    private Intent splash() throws InterruptedException {
        System.out.println("== Splash (ExampleSplashActivity)");
        ExampleSplashActivity splash = Robolectric.buildActivity(ExampleSplashActivity.class).setup().get();
        System.out.println("orientation portrait: " + (splash.getRequestedOrientation() == 1)
                + ", status bar: #" + Integer.toHexString(splash.getWindow().getStatusBarColor()));
        System.out.println("asks for: " + String.join(", ", shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Answers with four zeros, which is PackageManager.PERMISSION_GRANTED, one for each entry
        // of PERMISSIONS.
        splash.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, 0, 0});
        AlertDialog playDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Play services dialog: " + shadowOf(playDialog).getMessage());
        // the install request comes back from the store
        shadowOf(splash).callOnActivityResult(1, Activity.RESULT_OK, null);
        // Drops the activities started so far, so the next started activity read after the idle is
        // one that was started while the clock moved on.
        shadowOf(app).clearNextStartedActivities();
        // Moves the main looper's clock 5 seconds ahead and runs every task posted within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent home = shadowOf(app).getNextStartedActivity();
        System.out.println("after 5 s, gotoHome opened: " + home.getComponent().getShortClassName());
        // Push registration answers from other threads; its outcome shows up only as log lines
        // tagged with NotificationManager's class name.
        waitForWorkers();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NotificationManager.class.getName()))
            System.out.println("push registration: " + item.msg + (item.throwable != null ? " (" + item.throwable.getMessage() + ")" : ""));
        return home;
    }

    private void info(Intent intent) throws InterruptedException {
        System.out.println("== Info (InfoActivity)");
        // Registered before the activity is built, so events sent during setup() are caught; only
        // events whose origin is "app" are printed.
        AppMeasurementSdk.getInstance(app).registerOnMeasurementEventListener((origin, name, params, timestamp) -> {
            if (origin.equals("app"))
                System.out.println("statistic sent: " + name + " " + params.getString("titulo") + " / " + params.getString("cod_coleccion"));
        });
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        System.out.println("language: " + info.getResources().getConfiguration().getLocales().get(0));
        System.out.println("title: " + text(info, R.id.tvTitulo));
        System.out.println("text: " + text(info, R.id.tvTexto));
        waitForWorkers();
    }

    private void comprasSamsung() throws InterruptedException {
        System.out.println("== Purchases (ComprasActivity, Samsung store stand-in)");
        // MARKETACTUAL is static, so this choice holds for every screen opened until
        // comprasGooglePlay sets it again.
        Constantes.MARKETACTUAL = Enumeraciones.Tienda.Samsung;
        PackageInfo store = new PackageInfo();
        store.packageName = SamsungIapHelper.IAP_PACKAGE_NAME;
        // Puts a package with the IAP package name into the shadow package manager, so the device
        // reports that store as installed.
        shadowOf(app.getPackageManager()).installPackage(store);
        // Both items go under the group id that fillContent stored as groupidsamsung, and their
        // item ids match the product codes of the obra 7 rows; meninas.video is also recorded as
        // bought.
        SamsungIapHelper.addCatalogueItem("100000100001", "{\"mItemId\":\"meninas.audio\",\"mItemPrice\":0.99,\"mCurrencyUnit\":\"EUR\"}");
        SamsungIapHelper.addCatalogueItem("100000100001", "{\"mItemId\":\"meninas.video\",\"mItemPrice\":1.99,\"mCurrencyUnit\":\"EUR\"}");
        SamsungIapHelper.recordPurchase("100000100001", "{\"mItemId\":\"meninas.video\",\"mPurchaseDate\":\"20240101\"}");
        ComprasActivity compras = openCompras();
        ViewGroup list = compras.findViewById(R.id.rvCompras);
        // The null check makes the loop print nothing when the list view is absent; each row
        // prints its title, its price and the buy button's text.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.tvTitulo) + " | " + text(row, R.id.tvPrecio) + " | " + text(row, R.id.btnComprar));
        }
    }

    private void comprasGooglePlay() throws InterruptedException {
        System.out.println("== Purchases (ComprasActivity, Google Play, no public key set)");
        Constantes.MARKETACTUAL = Enumeraciones.Tienda.GooglePlay;
        openCompras();
        // Assumes that a dialog with a message view was shown; the cast and the calls run without
        // a check.
        System.out.println("dialog: " + ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText());
    }

    private ComprasActivity openCompras() throws InterruptedException {
        // Obra 7 matches the rows that fillContent inserted.
        Intent intent = new Intent(app, ComprasActivity.class).putExtra(ComprasActivity.PARAM_EXTRA_IDOBRA, 7);
        ComprasActivity compras = Robolectric.buildActivity(ComprasActivity.class, intent).setup().get();
        waitForWorkers();
        return compras;
    }

    /** The store helpers and Firebase answer from threads of their own. */
    private static void waitForWorkers() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void social() {
        System.out.println("== Detail row (ExampleSocialActivity with DetailInfoSocial)");
        ExampleSocialActivity social = Robolectric.buildActivity(ExampleSocialActivity.class).setup().get();
        TextView hashTag = social.findViewById(R.id.tvHashTagLink);
        System.out.println("hashtag: " + hashTag.getText() + " in #" + Integer.toHexString(hashTag.getCurrentTextColor()));
        // The click's result is read back from the latest toast, which ExampleSocialActivity shows
        // from onSocialFichaClick.
        hashTag.performClick();
        System.out.println("click handed to the host: " + ShadowToast.getTextOfLatestToast());
    }

    private void fillContent() {
        // try-with-resources closes the database after the inserts; DBHelper creates the tables
        // when the database is first opened.
        try (SQLiteDatabase db = new DBHelper(app).getWritableDatabase()) {
            db.insert(DBHelper.TBL_PARAMS, null, param("idproyecto", "42"));
            db.insert(DBHelper.TBL_PARAMS, null, param(DBHelper.PARAM_GROUPID_SAMSUNG, "100000100001"));
            db.insert(DBHelper.TBL_COMPRAS_EN_VENTA, null, compra(7, "meninas.audio", "Audio guide"));
            db.insert(DBHelper.TBL_COMPRAS_EN_VENTA, null, compra(7, "meninas.video", "Video"));
        }
    }

    private static ContentValues param(String nombre, String valor) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_NOMBRE, nombre);
        values.put(DBHelper.COLUMN_VALOR, valor);
        return values;
    }

    private static ContentValues compra(int idObra, String codigo, String titulo) {
        ContentValues values = new ContentValues();
        // Every row gets purchase id 1.
        values.put(DBHelper.COLUMN_IDCOMPRA, 1);
        values.put(DBHelper.COLUMN_IDOBRA, idObra);
        values.put(DBHelper.COLUMN_CODCOMPRAPRODUCTO, codigo);
        values.put(DBHelper.COLUMN_TITULO, titulo);
        return values;
    }

    /**
     * Casts to TextView, which also covers Button; an id missing from the layout ends in a
     * NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
