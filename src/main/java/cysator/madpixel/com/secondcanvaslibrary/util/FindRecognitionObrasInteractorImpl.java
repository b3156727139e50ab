package cysator.madpixel.com.secondcanvaslibrary.util;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import cysator.madpixel.com.secondcanvaslibrary.beans.RecognitionObra;
import cysator.madpixel.com.secondcanvaslibrary.db.DBHelper;

/**
 * Reads the recognition obras from DBHelper and hands them to the listener on the UI thread.
 */
public class FindRecognitionObrasInteractorImpl {

    public FindRecognitionObrasInteractorImpl(FragmentActivity context, OnRecognitionObrasListener listener) {
        List<RecognitionObra> obras = DBHelper.getRecognitionObras(context);
        context.runOnUiThread(() -> listener.onRecognitionObrasFound(obras));
    }

    public interface OnRecognitionObrasListener {
        void onRecognitionObrasFound(List<RecognitionObra> obras);
    }
}
