/*
 * Shows an InfoObra in a HomeInfoFragment, taking the object and collection code from saved state
 * or, on first start, from intent extras. The fragment is added only when none with its tag
 * exists, because after recreation the fragment manager restores it. A Firebase visit statistic is
 * sent on every onCreate with a non-null object, recreations included. The fragment's close
 * callback finishes the activity.
 */
package cysator.madpixel.com.secondcanvaslibrary.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.beans.InfoObra;
import cysator.madpixel.com.secondcanvaslibrary.fragments.HomeInfoFragment;
import cysator.madpixel.com.secondcanvaslibrary.interfaces.MainInterfaces;
import cysator.madpixel.com.secondcanvaslibrary.util.Estadisticas.EstadisticasExecutorFirebase;
import cysator.madpixel.com.secondcanvaslibrary.util.Helper;

public class InfoActivity extends AppCompatActivity implements MainInterfaces.OnInfoObraFragmentListener {

    public static final String PARAM_EXTRA_INFOOBJ = "paramInfo";
    public static final String PARAM_EXTRA_COD_COLECCION = "paramCodColeccion";

    private static final String TAGNAME_INFO = "infoFragment";
    private InfoObra mInfoObj;
    private String mCodColeccion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The enter animation is set before super.onCreate.
        overridePendingTransition(R.anim.slide_bottom_top_in, 0);

        super.onCreate(savedInstanceState);

        Helper.setStatusBarColor(this);

        Helper.setLanguageActivity(this);

        setContentView(R.layout.activity_info);

        // If there is no saved state and no extras, both fields stay null and the fragment is
        // still created, holding null.
        if (savedInstanceState != null) {
            mInfoObj = savedInstanceState.getParcelable(PARAM_EXTRA_INFOOBJ);
            mCodColeccion = savedInstanceState.getString(PARAM_EXTRA_COD_COLECCION);
        } else
            if (getIntent() != null && getIntent().getExtras() != null) {
                mInfoObj = getIntent().getExtras().getParcelable(PARAM_EXTRA_INFOOBJ);
                mCodColeccion = getIntent().getExtras().getString(PARAM_EXTRA_COD_COLECCION);
            }

        // Skipping the add on recreation prevents a second copy stacked over the restored
        // fragment.
        if (getSupportFragmentManager().findFragmentByTag(TAGNAME_INFO) == null)
            drawInfo();

        if (mInfoObj != null)
            EstadisticasExecutorFirebase.getEstadisticasExecutor().sendEstadisticaCollectionInfoVisit(this,mInfoObj.getTitulo(),mCodColeccion);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, R.anim.slide_top_bottom_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both values lets onCreate rebuild them, so the statistic and any new fragment get
        // the same data after rotation.
        outState.putParcelable(PARAM_EXTRA_INFOOBJ, mInfoObj);
        outState.putString(PARAM_EXTRA_COD_COLECCION, mCodColeccion);
    }


    private void drawInfo() {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        HomeInfoFragment f = HomeInfoFragment.newInstance(mInfoObj);

        // setArguments replaces whatever bundle newInstance attached with one holding only
        // "infoParam".
        Bundle b = new Bundle();
        b.putParcelable("infoParam", mInfoObj);
        f.setArguments(b);

        ft.add(R.id.flContent, f, TAGNAME_INFO);
        ft.commit();
    }

    @Override
    public void onCloseFragmentInteraction() {
        finish();
    }
}
