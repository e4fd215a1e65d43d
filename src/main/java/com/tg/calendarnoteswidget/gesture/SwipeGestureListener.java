/*
 * Turns raw touch events on a view into swipe-left, swipe-right and tap callbacks for subclasses.
 * onTouch stores the view's tag and feeds each event to a GestureDetector that calls back into
 * this object; onDown re-enables flinging, onFling picks a direction, and onSingleTapUp passes the
 * stored tag to onTap.
 */
package com.tg.calendarnoteswidget.gesture;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    private Object tag = null;
    private final GestureDetector detector;
    private final int touchSlop;
    private float downX;

    public SwipeGestureListener(Context context) {
        detector = new GestureDetector(context, this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            touchSlop = ViewConfiguration.getTouchSlop() * 2;
        else
            touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    public abstract void onSwipeRight();

    private boolean flingDisabled;

    public void setFlingDisabled(boolean flingDisabled) {
        this.flingDisabled = flingDisabled;
    }

    public abstract void onSwipeLeft();

    @Override
    public boolean onDown(MotionEvent e) {
        downX = e.getX();
        // Each new touch clears any disable set during the previous gesture.
        setFlingDisabled(false);
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (flingDisabled) {
            return false;
        }
        try {
            // More than 50 pixels of vertical travel consumes the fling without a callback, e.g. y
            // 100 to 160.
            if (e1.getY() - e2.getY() > 50 || e2.getY() - e1.getY() > 50) {
                // too much up/down movement to count as a horizontal swipe
                return true;
            }
            float diff = e1.getX() - e2.getX();
            // Positive diff means leftward movement, e.g. x 300 to 200 gives 100, so onSwipeLeft
            // runs; 50 or less in either direction triggers nothing.
            if (diff > 50) {
                onSwipeLeft();
            } else if (e2.getX() - e1.getX() > 50) {
                onSwipeRight();
            }
        } catch (Exception e) {
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        onTap(tag);
        return false;
    }

    public abstract void onTap(Object tag);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.tag = v.getTag();
        this.detector.onTouchEvent(event);
        // Returning false leaves the touch for the view's own handling too.
        return false;
    }

}
