/*
 * Turns a touch sequence into one of four swipe callbacks, or into a click. ACTION_DOWN records
 * the start point, and ACTION_UP compares the displacement on each axis against MIN_DISTANCE. The
 * horizontal check runs first, so a diagonal past the threshold on both axes counts as horizontal.
 * The four hooks are empty; subclasses override the ones they need.
 */
package cysator.madpixel.com.secondcanvaslibrary.controls;

import android.view.MotionEvent;
import android.view.View;

public class OnSwipeGestureListener implements View.OnTouchListener {
    private float    downX, downY, upX, upY;
    int MIN_DISTANCE;

    public OnSwipeGestureListener() {
        // Default threshold when none is given; it is compared with MotionEvent coordinate
        // differences.
        this.MIN_DISTANCE = 350;
    }

    public OnSwipeGestureListener(int minDistance) {
        this.MIN_DISTANCE = minDistance;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Returning true claims the gesture, so the view keeps delivering events up to
                // ACTION_UP.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Deltas are start minus end, so a negative value means movement right or down.
                // For example, down at x=100 and up at x=600 gives -500, which passes the default
                // 350 and fires onLeftToRightSwipe.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // Any deltaX past the threshold is nonzero, so one of the two branches below
                // always returns.
                if (Math.abs(deltaX) > MIN_DISTANCE){
                    if (deltaX < 0) {
                        this.onLeftToRightSwipe(v);
                        return true;
                    }
                    if (deltaX > 0) {
                        this.onRightToLeftSwipe(v);
                        return true;
                    }
                }

                // Reached only when horizontal movement stayed within the threshold.
                if (Math.abs(deltaY) > MIN_DISTANCE){
                    if(deltaY < 0) {
                        this.onTopToBottomSwipe(v);
                        return true;
                    }
                    if(deltaY > 0) {
                        this.onBottomToTopSwipe(v);
                        return true;
                    }
                }else{
                    // Movement within the threshold on both axes counts as a tap and forwards a
                    // click to the view.
                    v.performClick();
                }
            }
        }
        // Returned for moves, cancels and other actions, and after a tap has been forwarded.
        return false;
    }

    public void onLeftToRightSwipe(View v){}

    public void onRightToLeftSwipe(View v){}

    public void onTopToBottomSwipe(View v){}

    public void onBottomToTopSwipe(View v){}

}
