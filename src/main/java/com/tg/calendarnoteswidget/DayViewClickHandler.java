package com.tg.calendarnoteswidget;

import android.content.Context;

import com.tg.calendarnoteswidget.gesture.SwipeGestureListener;

/**
 * Swipes on the day view move it one day (left: the next day, right: the one before); a tap on
 * an event row, whose tag is the event id, opens that event.
 */
class DayViewClickHandler extends SwipeGestureListener {
    final ActivityDayView dayView;

    DayViewClickHandler(Context context, ActivityDayView dayView) {
        super(context);
        this.dayView = dayView;
    }

    @Override
    public void onSwipeLeft() {
        dayView.slideContentLeft();
    }

    @Override
    public void onSwipeRight() {
        dayView.slideContentRight();
    }

    @Override
    public void onTap(Object tag) {
        // Tags that are not a Long, including null, are ignored.
        if (tag instanceof Long)
            dayView.openEvent((Long) tag);
    }
}
