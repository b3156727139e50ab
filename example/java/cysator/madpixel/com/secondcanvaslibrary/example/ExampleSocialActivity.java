package cysator.madpixel.com.secondcanvaslibrary.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.controls.DetailInfoSocial;
import cysator.madpixel.com.secondcanvaslibrary.interfaces.MainInterfaces;

/**
 * An app's detail screen with the social row in its layout; a click on the hashtag is shown.
 */
public class ExampleSocialActivity extends Activity implements MainInterfaces.OnSocialFichaListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example_social);
        ((DetailInfoSocial) findViewById(R.id.detailInfoSocial)).setHashTag("#LasMeninas");
    }

    @Override
    public void onSocialFichaClick(String hashtag) {
        Toast.makeText(this, hashtag, Toast.LENGTH_SHORT).show();
    }
}
