/*
 * Loads the configured start page when the activity is created and, unless a subclass has set
 * tvMode, puts a SwipeTouchListener on the web view. Each of the listener's four swipe callbacks
 * becomes a Cordova document event carrying the swipe distance, and the event reaches the page as
 * a loaded javascript: URL.
 */
package net.calnemex.tvapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Hosts the page from config.xml. Off TV, flings on the page are told to it as swipe events.
 */
public class BaseActivity extends CordovaActivity
{
    /** Set by a subclass before onCreate. On TV the remote drives the page, so no touch listener. */
    protected boolean tvMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);

        // tvMode is read only here, after super.onCreate, so a subclass has to set it before it
        // calls this method.
        if(!tvMode) {
            appView.getView().setOnTouchListener(new SwipeTouchListener() {
                @Override
                public boolean onSwipeLeft(float distance) { return fireSwipe("swipeleft", distance); }
                @Override
                public boolean onSwipeRight(float distance) { return fireSwipe("swiperight", distance); }
                @Override
                public boolean onSwipeUp(float distance) { return fireSwipe("swipeup", distance); }
                @Override
                public boolean onSwipeDown(float distance) { return fireSwipe("swipedown", distance); }
            });
        }
    }

    private boolean fireSwipe(String event, float distance) {
        appView.loadUrl("javascript:cordova.fireDocumentEvent('" + event + "', {distance: " + distance + "})");
        // Returning true tells the listener the fling was handled.
        return true;
    }
}
