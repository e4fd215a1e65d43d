/*
 * Receives this widget's broadcasts. The previous and next month actions shift the widget's
 * selected month, held by CalendarUtils, wrapping across year ends, and re-render only that
 * widget. Any other action refreshes all widgets. Rendering is handed to Widget_3x2$UpdateService,
 * which onUpdate starts with the widget ids.
 */
package com.tg.calendarnoteswidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Widget_3x2 extends AppWidgetProvider {

	/**
	 * Matched in onReceive and read by Widget_3x2$UpdateService when it builds the button intents,
	 * so both sides use the same value.
	 */
	public static String previousMonthAction = "MonatZurueck";
	public static String nextMonthAction = "MonatVor";
	public static String dayPopupAction = "DayPopup";
	public static String refreshAction = "Refresh";

	@Override
	public void onReceive(Context c, Intent intent) {
		// super handles the standard widget broadcasts, calling onUpdate for update requests,
		// before the custom actions are checked.
		super.onReceive(c, intent);

		if (intent.getAction().equals(previousMonthAction)) {
			Bundle appWidgetIds;
			appWidgetIds = intent.getExtras();
			// A missing extra leaves INVALID_APPWIDGET_ID as the widget id.
			int widgetId = appWidgetIds.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Months run from 1 to 12; stepping back from 1 gives 12 of the previous year.
			if (CalendarUtils.getSelectedMonth(c, widgetId) > 1) {
				CalendarUtils.setSelectedMonth(c, CalendarUtils.getSelectedMonth(c, widgetId) - 1, widgetId);
			} else {
				CalendarUtils.setSelectedMonth(c, 12, widgetId);
				CalendarUtils.setSelectedYear(c, CalendarUtils.getSelectedYear(c, widgetId) - 1, widgetId);
			}
			AppWidgetManager awm = AppWidgetManager.getInstance(c);
			this.onUpdate(c, awm, new int[] {
				widgetId
			});
		} else if (intent.getAction().equals(nextMonthAction)) {
			Bundle appWidgetIds;
			appWidgetIds = intent.getExtras();
			int widgetId = appWidgetIds.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Stepping forward from 12 gives 1 of the next year.
			if (CalendarUtils.getSelectedMonth(c, widgetId) == 12) {
				CalendarUtils.setSelectedMonth(c, 1, widgetId);
				CalendarUtils.setSelectedYear(c, CalendarUtils.getSelectedYear(c, widgetId) + 1, widgetId);
			} else {
				CalendarUtils.setSelectedMonth(c, CalendarUtils.getSelectedMonth(c, widgetId) + 1, widgetId);
			}
			AppWidgetManager awm = AppWidgetManager.getInstance(c);
			this.onUpdate(c, awm, new int[] {
				widgetId
			});
		} else {
			// Every other action, including refreshAction and the standard broadcasts super
			// already handled, refreshes all widgets.
			WidgetUpdater.updateAllWidgets(c);
		}
	}

	@Override
	public void onUpdate(Context c, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// An empty id array starts no service.
		if (appWidgetIds.length > 0) {
			Intent update = new Intent(c, Widget_3x2$UpdateService.class);
			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			c.startService(update);
			super.onUpdate(c, appWidgetManager, appWidgetIds);
		}
	}
}
