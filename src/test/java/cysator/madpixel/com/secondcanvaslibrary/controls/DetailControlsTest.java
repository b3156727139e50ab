/*
 * Tests two controls. One is the DetailInfoSocial row in ExampleSocialActivity: its hashtag is
 * coloured as a link, and clicks go to the host, which shows them as a toast. The other is
 * OnSwipeGestureListener, which turns a down/up touch pair into one of four swipe callbacks or
 * else a click on the view. A further test checks that inflating the row fails in a host without
 * OnSocialFichaListener.
 */
package cysator.madpixel.com.secondcanvaslibrary.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cysator.madpixel.com.secondcanvaslibrary.R;
import cysator.madpixel.com.secondcanvaslibrary.example.ExampleSocialActivity;

@RunWith(RobolectricTestRunner.class)
public class DetailControlsTest {

    @Test
    public void socialRowShowsTheHashTagAndHandsItsClickToTheHost() {
        ExampleSocialActivity host = Robolectric.buildActivity(ExampleSocialActivity.class).setup().get();
        TextView hashTag = host.findViewById(R.id.tvHashTagLink);

        assertEquals("#LasMeninas", hashTag.getText().toString());
        // A non-empty hashtag gets the link colour.
        assertEquals(host.getColor(R.color.colorLinks), hashTag.getCurrentTextColor());
        hashTag.performClick();
        assertEquals("#LasMeninas", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyHashTagKeepsItsColourAndIgnoresClicks() {
        // Only create(), which is enough to inflate the layout before the hashtag is cleared.
        ExampleSocialActivity host = Robolectric.buildActivity(ExampleSocialActivity.class).create().get();
        TextView hashTag = host.findViewById(R.id.tvHashTagLink);
        // A new TextView's default colour is set first, so any recolouring by setHashTag("") would
        // show as a change.
        int colour = new TextView(host).getCurrentTextColor();
        hashTag.setTextColor(colour);

        ((DetailInfoSocial) host.findViewById(R.id.detailInfoSocial)).setHashTag("");
        hashTag.performClick();

        assertEquals(colour, hashTag.getCurrentTextColor());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void hostWithoutTheListenerCannotInflateIt() {
        Activity host = Robolectric.buildActivity(Activity.class).create().get();

        // Inflation wraps the host-type failure. The loop walks down to the root cause, whose
        // message carries the listener rule.
        Throwable e = assertThrows(RuntimeException.class, () -> host.setContentView(R.layout.activity_example_social));
        while (e.getCause() != null)
            e = e.getCause();
        assertTrue(e.getMessage(), e.getMessage().endsWith(" must implement OnSocialFichaListener"));
    }

    @Test
    public void swipesPastTheThresholdElseAClick() {
        List<String> seen = new ArrayList<>();
        View view = new View(Robolectric.buildActivity(Activity.class).create().get());
        view.setOnClickListener(v -> seen.add("click"));
        // No threshold argument, so this uses the listener's default MIN_DISTANCE, which recorder
        // copies.
        OnSwipeGestureListener defaultThreshold = recorder(new OnSwipeGestureListener() {}, seen);

        swipe(defaultThreshold, view, 0, 0, 400, 0);
        swipe(defaultThreshold, view, 400, 0, 0, 0);
        swipe(defaultThreshold, view, 0, 0, 0, 400);
        swipe(defaultThreshold, view, 0, 400, 0, 0);
        // 300 px on each axis stays below the default threshold, so the view's own click listener
        // runs.
        swipe(defaultThreshold, view, 0, 0, 300, 300);
        assertEquals(List.of("leftToRight", "rightToLeft", "topToBottom", "bottomToTop", "click"), seen);

        seen.clear();
        OnSwipeGestureListener custom = recorder(new OnSwipeGestureListener(100) {}, seen);
        // With a threshold of 100, a 150 px horizontal move swipes, while the 90 px vertical one
        // below falls back to a click.
        swipe(custom, view, 0, 0, 150, 0);
        swipe(custom, view, 0, 0, 0, 90);
        assertEquals(List.of("leftToRight", "click"), seen);
    }

    /**
     * base only supplies the threshold. The returned listener records the four swipe callbacks by
     * name into seen.
     */
    private static OnSwipeGestureListener recorder(OnSwipeGestureListener base, List<String> seen) {
        return new OnSwipeGestureListener(base.MIN_DISTANCE) {
            @Override public void onLeftToRightSwipe(View v) { seen.add("leftToRight"); }
            @Override public void onRightToLeftSwipe(View v) { seen.add("rightToLeft"); }
            @Override public void onTopToBottomSwipe(View v) { seen.add("topToBottom"); }
            @Override public void onBottomToTopSwipe(View v) { seen.add("bottomToTop"); }
        };
    }

    private static void swipe(OnSwipeGestureListener listener, View view, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN must be consumed. The up event comes 100 ms later, and its return value is
        // not checked.
        assertTrue(listener.onTouch(view, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0)));
        listener.onTouch(view, MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
