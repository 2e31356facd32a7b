/*
 * Tests SwipeTouchListener's fling rules by calling its gesture detector's fling callback directly
 * with made-up start and end events, and tests its press reporting through onTouch. Every callback
 * records a line in calls, so each test compares the recorded order.
 */
package net.calnemex.tvapp;

import static org.junit.Assert.*;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SwipeTouchListenerTest {

    private final List<String> calls = new ArrayList<>();

    private final SwipeTouchListener listener = new SwipeTouchListener() {
        @Override
        public void onPressAt(float x, float y) { calls.add("press " + x + " " + y); }
        @Override
        public boolean onSwipeRight(float distance) { return calls.add("right " + distance); }
        @Override
        public boolean onSwipeLeft(float distance) { return calls.add("left " + distance); }
        @Override
        public boolean onSwipeUp(float distance) { return calls.add("up " + distance); }
        @Override
        public boolean onSwipeDown(float distance) { return calls.add("down " + distance); }
    };

    private static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** A fling from (500, 500) by diffX, diffY, as the listener's gesture detector reports it. */
    private boolean fling(float diffX, float diffY, float velocityX, float velocityY) {
        return fling(event(MotionEvent.ACTION_DOWN, 500, 500), diffX, diffY, velocityX, velocityY);
    }

    /**
     * The gesture listener is taken from the detector's field by reflection, so flings need no
     * real timing and the velocities are passed in by hand.
     */
    private boolean fling(MotionEvent start, float diffX, float diffY, float velocityX, float velocityY) {
        GestureDetector.OnGestureListener handler =
                ReflectionHelpers.getField(ReflectionHelpers.getField(listener, "detector"), "mListener");
        return handler.onFling(start, event(MotionEvent.ACTION_UP, 500 + diffX, 500 + diffY), velocityX, velocityY);
    }

    @Test
    public void theLargerAxisWinsAndEqualMovementIsVertical() {
        // 150 across against 40 down goes right; 120 each way counts as vertical, so that fling is
        // down.
        assertTrue(fling(150, -40, 300, 0));
        assertTrue(fling(-150, 40, -300, 0));
        assertTrue(fling(120, 120, 0, 300));
        assertTrue(fling(30, -150, 0, -300));
        assertEquals(Arrays.asList("right 150.0", "left 150.0", "down 120.0", "up 150.0"), calls);
    }

    @Test
    public void bothLimitsMustBeStrictlyExceeded() {
        // At exactly 100 pixels, or exactly 100 pixels per second, the fling is refused on either
        // axis, while 101 and 101 pass.
        assertFalse(fling(100, 0, 300, 0));
        assertFalse(fling(150, 0, 100, 0));
        assertFalse(fling(0, -100, 0, -300));
        assertFalse(fling(0, 150, 0, -100));
        // A fling whose start is missing fails, and is left unhandled.
        assertFalse(fling(null, 400, 0, 300, 0));
        assertTrue(fling(101, 0, 101, 0));
        assertEquals(Arrays.asList("right 101.0"), calls);
    }

    @Test
    public void everyFingerDownIsAPress() {
        listener.onTouch(null, event(MotionEvent.ACTION_DOWN, 10, 20));
        listener.onTouch(null, event(MotionEvent.ACTION_MOVE, 30, 20));
        // The MOVE adds nothing; each DOWN is a new press at its own point.
        listener.onTouch(null, event(MotionEvent.ACTION_DOWN, 40, 50));
        assertEquals(Arrays.asList("press 10.0 20.0", "press 40.0 50.0"), calls);
    }
}
