package com.tg.calendarnoteswidget;

import android.content.Context;
import android.database.ContentObserver;

/**
 * Registered by the widgets' update services on the calendar provider: any change there redraws
 * all widgets.
 */
class CalendarChangeObserver extends ContentObserver {
    final Context context;

    CalendarChangeObserver(Context context) {
        // With no handler, onChange arrives on a binder thread, so updateAllWidgets is called off
        // the main thread.
        super(null);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        WidgetUpdater.updateAllWidgets(context);
    }
}
