/*
 * Resolves the activity by its simple name in the net.calnemex.tvapp package, builds it under
 * Robolectric, and prints the last URL its web view loaded, the registered VideoPlugin and the
 * touch listener, which prints as null when none is set.
 */
package net.calnemex.tvapp;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a test: the README's start command. Starts the app in Robolectric as the launcher would,
 * TVActivity by default or the activity named by -Dactivity, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Class.forName fails with ClassNotFoundException for an unknown name, and asSubclass
        // fails with ClassCastException when the class is not a BaseActivity.
        Class<? extends BaseActivity> activity = Class.forName("net.calnemex.tvapp." + System.getProperty("activity", "TVActivity"))
                .asSubclass(BaseActivity.class);
        CordovaWebView appView = ReflectionHelpers.getField(Robolectric.buildActivity(activity).setup().get(), "appView");

        System.out.println(activity.getSimpleName() + " shows " + shadowOf((WebView) appView.getView()).getLastLoadedUrl()
                + "\nVideoPlugin: " + appView.getPluginManager().getPlugin("VideoPlugin")
                + "\ntouch listener: " + shadowOf(appView.getView()).getOnTouchListener());
    }
}
