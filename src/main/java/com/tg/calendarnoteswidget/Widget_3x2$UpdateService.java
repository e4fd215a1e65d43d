/*
 * Renders the 3x2 month widget. For each widget id in the start intent, updateWidget builds a
 * RemoteViews with preference colours, a localized month-and-year header, the month grid from
 * WidgetUpdater.buildMonthView and the button click actions, then pushes it through
 * AppWidgetManager. The selected month and year are read per widget id from CalendarUtils. The
 * previous and next buttons broadcast back to Widget_3x2, which changes the selection and starts
 * this service again. While the service lives, a CalendarChangeObserver watches the calendar
 * provider's event URI.
 */
package com.tg.calendarnoteswidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Widget_3x2$UpdateService extends Service {

	/**
	 * Kept so onDestroy can unregister the same instance that onCreate registered.
	 */
	private CalendarChangeObserver calendarProviderObserver;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			// A null intent or a missing id extra throws inside the outer try, and the call
			// returns START_STICKY without updating anything. The inner try keeps one failing
			// widget from stopping the others.
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

			for (int widgetId : appWidgetIds) {
				try { updateWidget(this, widgetId); } catch (Exception e) {}
			}

		} catch (Exception e) {
		}

		// START_STICKY asks the system to recreate the service after it is killed, and the
		// recreated instance registers the observer again in onCreate.
		return START_STICKY;
	}

	public void updateWidget(Context c, int widgetId) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

		Integer colorOfForeground = prefs.getInt("general_ColorOfForeground", 0xff000000);
		Integer colorOfBackground = prefs.getInt("general_ColorOfBackground", 0xffffffff);
		// Alpha 255/3 = 85, about a third opaque, combined with the foreground's RGB; it is used
		// for the two calendar divider lines.
		Integer translucentColorOfForeground = Color.argb(255/3, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground));

		boolean preferenceOpenCalOnAgendaClick = prefs.getBoolean("calendars_OpenCalOnAgendaClick", true);

		RemoteViews updateViews = new RemoteViews(c.getPackageName(), R.layout.main_3x2);
		updateViews.setInt(R.id.linearLayoutMain, "setBackgroundColor", colorOfBackground);
		updateViews.setInt(R.id.buttonLeft, "setColorFilter", colorOfForeground);
		updateViews.setInt(R.id.buttonRight, "setColorFilter", colorOfForeground);
		updateViews.setInt(R.id.buttonAddAppointment, "setColorFilter", colorOfForeground);
		updateViews.setInt(R.id.buttonRefresh, "setColorFilter", colorOfForeground);
		updateViews.setInt(R.id.buttonOptions, "setColorFilter", colorOfForeground);
		updateViews.setInt(R.id.CalLine1, "setBackgroundColor", translucentColorOfForeground);
		updateViews.setInt(R.id.CalLine2, "setBackgroundColor", translucentColorOfForeground);

		updateViews.setViewVisibility(R.id.linearLayoutViewCalendar, View.VISIBLE);

		updateViews.setTextColor(R.id.textViewCalHeader, colorOfForeground);

		// Fallback header name from DateUtils, using the 1-based selected month minus one. It is
		// replaced below whenever the SimpleDateFormat path succeeds.
		String monthName = DateUtils.getMonthString(CalendarUtils.getSelectedMonth(c, widgetId)- 1, 10);

		try {
			// "LLLL" gives the stand-alone full month name, the form used for a heading with no
			// day attached.
			java.text.DateFormat formatter = new SimpleDateFormat("LLLL", Locale.getDefault());
			Calendar mCalendar = Calendar.getInstance(TimeZone.getDefault());
			// The day is set to 1 before the month, so a current day such as the 31st cannot roll
			// a shorter selected month into the following one.
			mCalendar.set(Calendar.DAY_OF_MONTH, 1);
			mCalendar.set(Calendar.MONTH, CalendarUtils.getSelectedMonth(c, widgetId)- 1);
			mCalendar.set(Calendar.YEAR, CalendarUtils.getSelectedYear(c, widgetId));
			monthName = formatter.format(mCalendar.getTimeInMillis());
		} catch (Exception e){
		}

		updateViews.setTextViewText(R.id.textViewCalHeader, monthName + " " + CalendarUtils.getSelectedYear(c, widgetId));
		WidgetUpdater.buildMonthView(c, updateViews, widgetId);

		AppWidgetManager manager = AppWidgetManager.getInstance(c);

		// Previous month button
		Intent previousMonthIntent = new Intent(c, Widget_3x2.class);
		previousMonthIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		previousMonthIntent.setAction(Widget_3x2.previousMonthAction);
		// widgetId serves as the request code so each widget gets its own PendingIntent. Extras do
		// not tell PendingIntents apart, so with a shared code every widget's button would carry
		// one widget id.
		updateViews.setOnClickPendingIntent(R.id.buttonLeft, PendingIntent.getBroadcast(c, widgetId, previousMonthIntent, 0));

		// Next month button
		Intent nextMonthIntent = new Intent(c, Widget_3x2.class);
		nextMonthIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		nextMonthIntent.setAction(Widget_3x2.nextMonthAction);
		updateViews.setOnClickPendingIntent(R.id.buttonRight, PendingIntent.getBroadcast(c, widgetId, nextMonthIntent, 0));

		// Add event button
		Intent AddAppointmentIntent = new Intent(Intent.ACTION_EDIT);
		// Opens the calendar provider's edit screen for its event MIME type.
		AddAppointmentIntent.setType(CalendarUtils.getCalendarProvider(c).getMimeType());
		updateViews.setOnClickPendingIntent(R.id.buttonAddAppointment, PendingIntent.getActivity(c, 0, AddAppointmentIntent, 0));

		// Calendar on top
		Intent OpenCalIntent = new Intent(c, ActivityDatePicker.class);
		OpenCalIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The date picker is told both the widget id and the widget class name.
		OpenCalIntent.putExtra("com.tg.calendarnoteswidget.WidgetClassNameString", "Widget_3x2");
		updateViews.setOnClickPendingIntent(R.id.textViewCalHeader, PendingIntent.getActivity(c, widgetId, OpenCalIntent, 0));

		// Refresh button
		Intent refreshWidgetIntent = new Intent(c, Widget_3x2.class);
		refreshWidgetIntent.setAction(Widget_3x2.refreshAction);
		// Refresh is not tied to a widget: Widget_3x2 answers it by updating all widgets.
		updateViews.setOnClickPendingIntent(R.id.buttonRefresh, PendingIntent.getBroadcast(c, 0, refreshWidgetIntent, 0));

		// call options activity
		Intent openOptionsIntent = new Intent(c, ActivitySettings.class);
		updateViews.setOnClickPendingIntent(R.id.buttonOptions, PendingIntent.getActivity(c, 0, openOptionsIntent, 0));

		manager.updateAppWidget(widgetId, updateViews);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// register the observer once and keep a reference for unregistering
	@Override
	public void onCreate() {
		try {
			// The null check keeps a second onCreate on the same instance from registering another
			// observer.
			if (calendarProviderObserver == null) {
				calendarProviderObserver = new CalendarChangeObserver(this);

				// Passing true also reports changes to URIs below the event URI.
				getContentResolver().registerContentObserver(Uri.parse(CalendarUtils.getCalendarProvider(this).getEventUri()), true, calendarProviderObserver);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		if (calendarProviderObserver != null) {
			// Unregistering here stops the observer from being notified after the service is gone.
			getContentResolver().unregisterContentObserver(calendarProviderObserver);
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
}
