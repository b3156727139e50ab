package cysator.madpixel.com.secondcanvaslibrary.example;

import android.content.Intent;

import cysator.madpixel.com.secondcanvaslibrary.activities.BaseSplashActivity;
import cysator.madpixel.com.secondcanvaslibrary.activities.InfoActivity;
import cysator.madpixel.com.secondcanvaslibrary.beans.InfoObra;

/**
 * An app's splash: once the library lets it go home, it starts push registration if asked and
 * opens the info screen of an obra.
 */
public class ExampleSplashActivity extends BaseSplashActivity {

    @Override
    public void gotoHome(boolean startPushRegistration) {
        if (startPushRegistration)
            startNotificationManager();

        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra(InfoActivity.PARAM_EXTRA_INFOOBJ, new InfoObra("Las Meninas",
                "Diego Velázquez, 1656. The Infanta Margarita Teresa and her maids of honour."));
        intent.putExtra(InfoActivity.PARAM_EXTRA_COD_COLECCION, "PRADO");
        startActivity(intent);
        finish();
    }
}
