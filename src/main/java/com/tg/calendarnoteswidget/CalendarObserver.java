package com.tg.calendarnoteswidget;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Eventos de detección de cambios en el calendario, para refrescar la lista de eventos
 */
class CalendarObserver extends ContentObserver {
    final ActivityDayView dayView;
    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public CalendarObserver(ActivityDayView dayView, Handler handler) {
        // The handler chooses the thread that onChange runs on; null means none.
        super(handler);
        this.dayView = dayView;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // Any change in the calendar provider reloads the whole day currently shown.
        dayView.loadDay(dayView.currentTime);
    }
}
