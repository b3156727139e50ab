/*
 * Prepares ARCore augmented-image recognition once per process through one shared helper, whose
 * worker thread loads the artwork list, checks ARCore availability, opens a Session and fills an
 * AugmentedImageDatabase with one downloaded bitmap per artwork. Progress is kept in mState and
 * reported through the two listener interfaces, with callbacks posted to the UI thread of
 * whichever activity is current. Callers register listeners, call initialize or, when told ARCore
 * can be installed, fixAvailabilityAndInitialize, and use getSession and getImageDatabase once the
 * state is PREPARED. Failed runs fall back to AVAILABLE or UNPREPARED so a later call can retry,
 * while ARCORE_UNAVAILABLE and NO_IMAGES_TO_RECOGNIZE stop further runs.
 */
package cysator.madpixel.com.secondcanvaslibrary.augmentedimages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.ImageInsufficientQualityException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import cysator.madpixel.com.secondcanvaslibrary.beans.RecognitionObra;
import cysator.madpixel.com.secondcanvaslibrary.util.FindRecognitionObrasInteractorImpl;

public class AugmentedImagesHelper {


    private static final String TAG = "AugmentedImagesHelper";
    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    static AugmentedImagesHelper mInstance;

    /**
     * The order matters: setAvailabilityListener treats every value from STATE_AVAILABLE upward as
     * available, so PREPARED must stay above AVAILABLE.
     */
    public static final int STATE_UNPREPARED = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_ARCORE_UNAVAILABLE = 2;
    public static final int STATE_NO_IMAGES_TO_RECOGNIZE = 3;
    public static final int STATE_AVAILABLE = 4;
    public static final int STATE_PREPARED = 5;


    /**
     * Results of checkArCoreAvailability; FIXABLE means ARCore is supported but missing or too
     * old, so an install request can make it usable.
     */
    public static final int ARCORE_AVAILABILITY_UNAVAILABLE = 0;
    public static final int ARCORE_AVAILABILITY_FIXABLE = 1;
    public static final int ARCORE_AVAILABILITY_AVAILABLE = 2;


    //Errores
    public static final int AUG_IMG_AVAILABILITY_ERROR_NEED_UPDATE_ARCORE = 0;
    /**
     * Passed as the int argument of onAugmentedImagesAvailabilityChange; NO_ERROR goes with
     * available set to true.
     */
    public static final int AUG_IMG_AVAILABILITY_ERROR_NEED_CAMERA_PERMISSION = 1;
    public static final int AUG_IMG_AVAILABILITY_ERROR_NO_IMAGES = 2;
    public static final int AUG_IMG_AVAILABILITY_ERROR_NO_ERROR = -1;



    /**
     * Volatile because the UI-thread callback clears it while the worker thread polls it.
     */
    private volatile boolean mDbLoading = false;
    /**
     * Passed to requestInstall and checked by the worker before offering an install; it becomes
     * false after the first install request, so the user is prompted at most once.
     */
    private boolean mUserRequestedInstall = true;



    /**
     * Message of the last failed session setup; cleared to null on success and replayed to late
     * initialization listeners.
     */
    String mError;
    int mState;
    /**
     * Replaced on every getInstance call, so worker callbacks go to the activity that was current
     * when they are posted.
     */
    FragmentActivity mContext;
    private Session mSession;
    // Some interaction with augmented images happens on the worker thread.
    private AugmentedImagesHelper.AugmentedImagesRunnable runnable;
    /**
     * Most recent worker; initialize and setInitializationListener check whether it is alive so
     * that two workers never overlap.
     */
    private Thread mThread;
    AugmentedImagesAvailabilityListener mAvailabilityListener;
    AugmentedImagesInitializationListener mInitializationListener;

    /**
     * Kept between runs, so a retry after a session failure skips reloading a non-empty list.
     */
    private List<RecognitionObra> mDbObras;
    private AugmentedImageDatabase mImageDatabase;


    /**
     * Private so that instances come only from getInstance.
     */
    private AugmentedImagesHelper(FragmentActivity context) {
        mContext = context;
        mState = STATE_UNPREPARED;
    }

    /**
     * Later calls return the same instance, which then works with the activity that they pass.
     */
    public static AugmentedImagesHelper getInstance(FragmentActivity context) {
        if (mInstance == null)
            mInstance = new AugmentedImagesHelper(context);
        mInstance.mContext = context;
        return mInstance;
    }

    /**
     * Replays a positive result at once because the worker may have reported it before this
     * listener existed; negative results are not replayed.
     */
    public void setAvailabilityListener(AugmentedImagesAvailabilityListener listener) {
        mAvailabilityListener = listener;
        if (mState >= STATE_AVAILABLE && mAvailabilityListener != null) {
            mAvailabilityListener.onAugmentedImagesAvailabilityChange(
                    true, AUG_IMG_AVAILABILITY_ERROR_NO_ERROR, false);
        }
    }

    /**
     * Registering also starts initialization unless the state is terminal; initialize ignores the
     * call while a worker runs or once the state is PREPARED.
     */
    public void setInitializationListener(AugmentedImagesInitializationListener listener) {
        mInitializationListener = listener;
        if (mInitializationListener != null) {
            if (mState != STATE_ARCORE_UNAVAILABLE && mState != STATE_NO_IMAGES_TO_RECOGNIZE) {
                initialize();
            }

            // A listener registered after the worker finished still gets the stored result: null
            // on success or the last mError, unless a retry is still running.
            if (mState == STATE_PREPARED || (!TextUtils.isEmpty(mError) && !mThread.isAlive())) {
                mInitializationListener.onAgumentedImagesInitializationFinished(mError);
            }
        }
    }

    public void initialize() {
        // Only UNPREPARED and AVAILABLE may start the worker. The error paths below fall back to
        // AVAILABLE precisely so that a later call can retry, while PREPARING, or a worker still
        // creating the session after reporting AVAILABLE, blocks a second concurrent thread.
        if ((mState == STATE_UNPREPARED || mState == STATE_AVAILABLE) && (mThread == null || !mThread.isAlive())) {
            // The runnable keeps no state of its own, so one instance serves every run; all
            // progress lives in the outer fields.
            if (runnable == null)
                runnable = new AugmentedImagesHelper.AugmentedImagesRunnable();

            // Set before the thread starts, so a second call from the UI thread already sees
            // PREPARING and does nothing.
            mState = STATE_PREPARING;
            mThread = new Thread(runnable);
            mThread.start();
        }
    }

    /**
     * The first call passes true and may return INSTALL_REQUESTED while ARCore opens its install
     * flow; the next call passes false so the user is not asked again, and INSTALLED starts
     * initialize, which the worker allowed by leaving the state UNPREPARED.
     */
    public void fixAvailabilityAndInitialize() {
        try {
            switch (ArCoreApk.getInstance().requestInstall(mContext, mUserRequestedInstall)) {
                case INSTALL_REQUESTED:
                    mUserRequestedInstall = false;
                    break;
                case INSTALLED:
                    initialize();
                    break;
            }
        } catch (UnavailableUserDeclinedInstallationException e) {
            if (mAvailabilityListener != null)
                mAvailabilityListener.onAugmentedImagesAvailabilityChange(false, ARCORE_AVAILABILITY_UNAVAILABLE, false);
        } catch (UnavailableDeviceNotCompatibleException e) {
            if (mAvailabilityListener != null)
                mAvailabilityListener.onAugmentedImagesAvailabilityChange(false, ARCORE_AVAILABILITY_UNAVAILABLE, false);
        }
    }

    /**
     * Blocks the calling thread; a transient answer is queried again every 200 ms through
     * recursion, so two transient answers followed by SUPPORTED_INSTALLED take about 400 ms and
     * return ARCORE_AVAILABILITY_AVAILABLE.
     */
    public int checkArCoreAvailability() throws InterruptedException {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(mContext);
        if (availability.isTransient()) {
            // Re-query at 200ms intervals
            Thread.sleep(200);
            return checkArCoreAvailability();
        }

        // Collapses ARCore's availability values into the three ARCORE_AVAILABILITY codes; any
        // value not listed counts as unavailable.
        switch (availability) {
            case SUPPORTED_NOT_INSTALLED:
            case SUPPORTED_APK_TOO_OLD:
                return ARCORE_AVAILABILITY_FIXABLE;
            case SUPPORTED_INSTALLED:
                return ARCORE_AVAILABILITY_AVAILABLE;
            case UNKNOWN_CHECKING:
            case UNKNOWN_ERROR:
            case UNKNOWN_TIMED_OUT:
            case UNSUPPORTED_DEVICE_NOT_CAPABLE:
            default:
                return ARCORE_AVAILABILITY_UNAVAILABLE;
        }
    }

    /**
     * Assigned before the images are added, so it is only complete once getState returns
     * STATE_PREPARED.
     */
    public AugmentedImageDatabase getImageDatabase() {
        return mImageDatabase;
    }

    public Session getSession() {
        return mSession;
    }

    public int getState() {
        return mState;
    }

    /**
     * Runs the steps in order (load artworks, check ARCore, open session, add images); each
     * failure sets the state, posts one callback and returns.
     */
    private class AugmentedImagesRunnable implements Runnable {
        @Override
        public void run() {

            //Obtenemos los datos que necesitaremos para mapear las imagenes a las obras
            if (mDbObras == null || mDbObras.size() <= 0) {
                // The interactor is created on the UI thread and delivers the list to a callback,
                // while this worker polls mDbLoading every 200 ms until that callback clears it.
                try {
                    mDbLoading = true;
                    mContext.runOnUiThread(() -> {
                        new FindRecognitionObrasInteractorImpl(mContext, obras -> {
                            mDbObras = obras;
                            mDbLoading = false;
                        });
                    });
                    while (mDbLoading)
                        Thread.sleep(200);
                } catch (InterruptedException e) {
                    mContext.runOnUiThread(() -> {
                        if (mAvailabilityListener != null)
                            mAvailabilityListener.onAugmentedImagesAvailabilityChange(false, AUG_IMG_AVAILABILITY_ERROR_NO_IMAGES, false);
                    });
                    mState = STATE_NO_IMAGES_TO_RECOGNIZE;
                    return;
                }
            }

            // Antes de inicializar lo mejor es comprobar que arcore está soportado y actualizado.
            //Si no hay imagenes no tendría sentido seguir.
            if (mDbObras != null && mDbObras.size() > 0) {
                try {
                    int available = checkArCoreAvailability();
                    if (available == ARCORE_AVAILABILITY_AVAILABLE) {
                        mState = STATE_AVAILABLE;
                        mContext.runOnUiThread(() -> {
                            if (mAvailabilityListener != null)
                                mAvailabilityListener.onAugmentedImagesAvailabilityChange(true,
                                        AUG_IMG_AVAILABILITY_ERROR_NO_ERROR, false);
                        });
                    } else {
                        // An install is offered only when ARCore is fixable and the user has not
                        // been asked yet: on a first run with SUPPORTED_APK_TOO_OLD this is true
                        // and the state becomes UNPREPARED; after an install request it is false
                        // and the state becomes ARCORE_UNAVAILABLE.
                        boolean requestInstall = (available == ARCORE_AVAILABILITY_FIXABLE && mUserRequestedInstall);
                        //Nos piramos
                        if (!requestInstall) {
                            mState = STATE_ARCORE_UNAVAILABLE;
                        } else {
                            mState = STATE_UNPREPARED;
                        }
                        // requestInstall is effectively final, so the UI-thread lambda can capture
                        // it.
                        mContext.runOnUiThread(() -> {
                            if (mAvailabilityListener != null)
                                mAvailabilityListener.onAugmentedImagesAvailabilityChange(false,
                                        AUG_IMG_AVAILABILITY_ERROR_NEED_UPDATE_ARCORE,
                                        requestInstall);
                        });
                        return;
                    }
                } catch (InterruptedException e) {
                    mContext.runOnUiThread(() -> {
                        if (mAvailabilityListener != null)
                            mAvailabilityListener.onAugmentedImagesAvailabilityChange(false,
                                    AUG_IMG_AVAILABILITY_ERROR_NEED_UPDATE_ARCORE,
                                    false);
                    });
                    mState = STATE_ARCORE_UNAVAILABLE;
                    return;
                }
            } else {
                // An empty or null artwork list leaves nothing to recognize, so no session is
                // opened.
                mState = STATE_NO_IMAGES_TO_RECOGNIZE;
                mContext.runOnUiThread(() -> {
                    if (mAvailabilityListener != null)
                        mAvailabilityListener.onAugmentedImagesAvailabilityChange(
                                false, AUG_IMG_AVAILABILITY_ERROR_NO_IMAGES, false);
                });
                return;
            }


            // This outer try catches the ARCore session exceptions and the download failures from
            // the image loop.
            try {

                try {
                    mSession = new Session(mContext.getApplicationContext());
                } catch (SecurityException e) {
                    mContext.runOnUiThread(() -> {
                        if (mAvailabilityListener != null)
                            mAvailabilityListener.onAugmentedImagesAvailabilityChange(
                                    false, AUG_IMG_AVAILABILITY_ERROR_NEED_CAMERA_PERMISSION, true);
                    });
                    mState = STATE_AVAILABLE;
                    return;
                }

                mImageDatabase = new AugmentedImageDatabase(mSession);
                for (RecognitionObra ro : mDbObras) {
                    try {
                        // Each image is downloaded here on the worker thread. One failing URL
                        // aborts the whole loop through the IOException handlers below; content
                        // that is no image is skipped like an image of too low quality.
                        Bitmap bmp;
                        try (InputStream in = new URL(ro.getUrl()).openStream()) {
                            bmp = BitmapFactory.decodeStream(in);
                        }
                        if (bmp == null)
                            throw new ImageInsufficientQualityException();
                        Log.d(TAG, "run: Se añade a arcore imagen " + ro.getUrl());
                        // The artwork id, as a string, becomes the image name so that recognized
                        // images can be mapped back to their artwork.
                        mImageDatabase.addImage(String.valueOf(ro.getIdObra()), bmp);
                    } catch (ImageInsufficientQualityException e) {
                        Log.d(TAG, "run: ERROR ARCORE IMAGEN URL = " + ro.getUrl());
                    }
                }

                // mError is cleared before the state becomes PREPARED, so a listener registered
                // later receives null as the result.
                mError = null;
                mState = STATE_PREPARED;
                if (mInitializationListener != null) {
                    mContext.runOnUiThread(() -> mInitializationListener.onAgumentedImagesInitializationFinished(null));
                }

            } catch (UnavailableApkTooOldException e) {
                // Each ARCore exception below stores its message, reports it and resets to
                // AVAILABLE so a later initialize can retry.
                mError = e.getMessage();
                if (mInitializationListener != null) {
                    mContext.runOnUiThread(() -> mInitializationListener.onAgumentedImagesInitializationFinished(mError));
                }
                mState = STATE_AVAILABLE;
            } catch (UnavailableDeviceNotCompatibleException e) {
                mError = e.getMessage();
                if (mInitializationListener != null) {
                    mContext.runOnUiThread(() -> mInitializationListener.onAgumentedImagesInitializationFinished(mError));
                }
                mState = STATE_AVAILABLE;
            } catch (UnavailableArcoreNotInstalledException e) {
                mError = e.getMessage();
                if (mInitializationListener != null) {
                    mContext.runOnUiThread(() -> mInitializationListener.onAgumentedImagesInitializationFinished(mError));
                }
                mState = STATE_AVAILABLE;
            } catch (UnavailableSdkTooOldException e) {
                mError = e.getMessage();
                if (mInitializationListener != null) {
                    mContext.runOnUiThread(() -> mInitializationListener.onAgumentedImagesInitializationFinished(mError));
                }
                mState = STATE_AVAILABLE;
            } catch (MalformedURLException e) {
                // MalformedURLException extends IOException, so it must be caught first; both come
                // only from the image loop, after the session was opened, which is why it is
                // closed here.
                mSession.close();
                mError = e.getMessage();
                if (mInitializationListener != null) {
                    mContext.runOnUiThread(() -> mInitializationListener.onAgumentedImagesInitializationFinished(mError));
                }
                mState = STATE_AVAILABLE;
            } catch (IOException e) {
                mSession.close();
                mError = e.getMessage();
                if (mInitializationListener != null) {
                    mContext.runOnUiThread(() -> mInitializationListener.onAgumentedImagesInitializationFinished(mError));
                }
                mState = STATE_AVAILABLE;
            }
        }
    }

    /**
     * error is null on success and otherwise the stored exception message.
     */
    public interface AugmentedImagesInitializationListener {
        void onAgumentedImagesInitializationFinished(String error);
    }

    /**
     * error is one of the AUG_IMG codes or, from fixAvailabilityAndInitialize,
     * ARCORE_AVAILABILITY_UNAVAILABLE; canRequestInstall is true only for a fixable ARCore and for
     * the camera-permission case.
     */
    public interface AugmentedImagesAvailabilityListener {
        void onAugmentedImagesAvailabilityChange(boolean available, int error, boolean canRequestInstall);
    }
}
