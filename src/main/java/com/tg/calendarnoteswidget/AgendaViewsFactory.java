/*
 * Serves the scrolling agenda as a list with exactly one row. Each getViewAt call builds a new
 * agenda_scroll_item and lets WidgetUpdater.buildAgendaView fill it with the argument 100, where
 * the lock-screen widget passes 5. Nothing is cached, so the lifecycle callbacks have nothing to
 * do, and the intent is ignored.
 */
package com.tg.calendarnoteswidget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

/**
 * Fills the scrolling agenda list: one row holding the upcoming events as buildAgendaView lists
 * them, with a fill-in intent for the list's click template.
 */
class AgendaViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    final Context context;

    AgendaViewsFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // getViewAt ignores its position, so a count above one would repeat the same agenda.
        return 1;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.agenda_scroll_item);
        WidgetUpdater.buildAgendaView(context, row, 100);
        // The empty fill-in intent adds no extras; a click runs the list's click template
        // unchanged.
        row.setOnClickFillInIntent(R.id.linearLayoutUpcoming, new Intent());
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
