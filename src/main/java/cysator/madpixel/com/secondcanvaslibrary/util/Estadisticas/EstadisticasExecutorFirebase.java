/*
 * Sends statistics events to Firebase Analytics through one lazily created shared instance.
 * Callers get the instance from getEstadisticasExecutor and then call
 * sendEstadisticaCollectionInfoVisit. That method packs the title and the collection code into a
 * Bundle and logs them as a collection_info_visit event.
 */
package cysator.madpixel.com.secondcanvaslibrary.util.Estadisticas;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the library's visit statistics as Firebase Analytics events.
 */
public class EstadisticasExecutorFirebase {

    private static final String TAG = EstadisticasExecutorFirebase.class.getName();

    private static final String EVENT_COLLECTION_INFO_VISIT = "collection_info_visit";
    private static final String PARAM_TITULO = "titulo";
    private static final String PARAM_COD_COLECCION = "cod_coleccion";

    private static EstadisticasExecutorFirebase _instance;

    /**
     * Synchronized, so two threads calling this at the same moment cannot each create an instance.
     */
    public static synchronized EstadisticasExecutorFirebase getEstadisticasExecutor() {
        if (_instance == null)
            _instance = new EstadisticasExecutorFirebase();
        return _instance;
    }

    /**
     * Errors, such as a FirebaseApp that is not initialized, are only logged.
     */
    public void sendEstadisticaCollectionInfoVisit(Context context, String titulo, String codColeccion) {
        try {
            Bundle params = new Bundle();
            params.putString(PARAM_TITULO, titulo);
            params.putString(PARAM_COD_COLECCION, codColeccion);
            FirebaseAnalytics.getInstance(context).logEvent(EVENT_COLLECTION_INFO_VISIT, params);
        } catch (Exception e) {
            // A null or empty exception message is logged as an empty string, and the exception is
            // passed along so its stack trace is kept.
            Log.e(TAG, (e.getMessage() != null && !e.getMessage().equals("")) ? e.getMessage() : "", e);
        }
    }
}
