/*
 * Turns raw touches on a view into a press callback plus four swipe callbacks that a subclass
 * overrides. Each ACTION_DOWN is reported through onPressAt, and then every event is handed to a
 * GestureDetector whose fling callback, GestureHandler, picks the dominant axis and calls at most
 * one swipe hook.
 */
package net.calnemex.tvapp;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;

    public SwipeTouchListener() {
        detector = new GestureDetector(new GestureHandler());
    }

    /**
     * Overridable hooks that do nothing by default; each swipe hook's return value becomes the
     * fling's handled result.
     */
    public void onPressAt(float x, float y) {}
    public boolean onSwipeRight(float distance) {return false;}
    public boolean onSwipeLeft(float distance) {return false;}
    public boolean onSwipeUp(float distance) { return false;}
    public boolean onSwipeDown(float distance) { return false;}

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            this.onPressAt(event.getX(), event.getY());
        }

        // The press hook has already fired by this point, so it sees the down event even when the
        // detector does not handle it.
        return detector.onTouchEvent(event);
    }

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        private static final int MIN_DISTANCE = 100;
        private static final int MIN_VELOCITY = 100;


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;

            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                // Ties go vertical; for example dx = 150 and dy = -40 picks horizontal and, with
                // enough speed, calls onSwipeRight(150).
                if (Math.abs(diffX) > Math.abs(diffY)) {

                    // Both limits are strict, so a swipe of exactly 100 pixels is ignored.
                    if (Math.abs(diffX) > MIN_DISTANCE
                            && Math.abs(velocityX) > MIN_VELOCITY) {

                        if (diffX > 0) {
                            result = onSwipeRight(Math.abs(diffX));
                        } else {
                            result = onSwipeLeft(Math.abs(diffX));
                        }
                    }
                } else {
                    if (Math.abs(diffY) > MIN_DISTANCE
                            && Math.abs(velocityY) > MIN_VELOCITY) {

                        if (diffY > 0) {
                            result = onSwipeDown(Math.abs(diffY));
                        } else {
                            result = onSwipeUp(Math.abs(diffY));
                        }
                    }
                }

            } catch (Exception exception) {
                // Any exception here is printed and leaves result false.
                exception.printStackTrace();
            }

            return result;
        }
    }
}
