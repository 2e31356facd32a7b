/*
 * Starts the activities under Robolectric and checks what onCreate leaves behind: TVActivity loads
 * the bundled index page with VideoPlugin registered and no touch listener, while BaseActivity's
 * listener turns a fling into a swipe event for the page.
 */
package net.calnemex.tvapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import video.plugin.VideoPlugin;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private static CordovaWebView start(Class<? extends BaseActivity> activity) {
        // appView is read by reflection from the activity after setup has created, started and
        // resumed it.
        return ReflectionHelpers.getField(Robolectric.buildActivity(activity).setup().get(), "appView");
    }

    @Test
    public void tvStartOpensThePageWithThePluginAndNoTouchListener() {
        CordovaWebView appView = start(TVActivity.class);

        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) appView.getView()).getLastLoadedUrl());
        assertTrue(appView.getPluginManager().getPlugin("VideoPlugin") instanceof VideoPlugin);
        assertNull(shadowOf(appView.getView()).getOnTouchListener());
    }

    @Test
    public void phoneStartTellsThePageOfAFling() {
        View page = start(BaseActivity.class).getView();

        long time = SystemClock.uptimeMillis();
        // A 200-pixel move to the left in 40 ms; the page is sent swipeleft with distance 200.0,
        // the gap between DOWN at x 400 and UP at x 200.
        page.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 400, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 300, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 200, 100, 0));

        assertEquals("javascript:cordova.fireDocumentEvent('swipeleft', {distance: 200.0})",
                shadowOf((WebView) page).getLastLoadedUrl());
    }
}
