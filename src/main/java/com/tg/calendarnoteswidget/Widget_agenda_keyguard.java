/*
 * Redraws each lock-screen agenda widget from main_agenda_keyguard. It uses the background and
 * foreground colours that the settings screen writes to the default preferences and lets
 * WidgetUpdater.buildAgendaView fill the agenda with the argument 5. The colours are read once per
 * update and shared by every widget id.
 */
package com.tg.calendarnoteswidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * The agenda of upcoming events for the lock screen (and the home screen).
 */
public class Widget_agenda_keyguard extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// This default, like the white background default, matches the defaults on the settings
		// screen.
		int colorOfForeground = settings.getInt("general_ColorOfForeground", Color.BLACK);
		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main_agenda_keyguard);
			views.setInt(R.id.linearLayoutMain, "setBackgroundColor", settings.getInt("general_ColorOfBackground", Color.WHITE));
			views.setTextColor(R.id.textViewAgendaHeader, colorOfForeground);
			// The divider line is the foreground colour at alpha 85 of 255, about one third
			// opaque; with the black default it is 0x55000000.
			views.setInt(R.id.CalLine1, "setBackgroundColor", Color.argb(85, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground)));
			WidgetUpdater.buildAgendaView(context, views, 5);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
}
