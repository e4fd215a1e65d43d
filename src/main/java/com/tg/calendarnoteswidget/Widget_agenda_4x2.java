/*
 * Drives a 4x2 agenda app widget through a broadcast-to-service path: onReceive passes deletions
 * to onDeleted and turns a "Refresh" broadcast into onUpdate for one id, and onUpdate starts
 * UpdateService with the ids. The service's onStart rebuilds each widget with buildUpdate, hands
 * the result to AppWidgetManager and stops itself. buildUpdate takes colours and the open-calendar
 * switch from the default SharedPreferences and lets CalendarUtils.isScrollable choose between a
 * fixed agenda filled by WidgetUpdater.buildAgendaView and a scrolling list fed by
 * AgendaScrollWidgetService.
 */
package com.tg.calendarnoteswidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class Widget_agenda_4x2 extends AppWidgetProvider {

	/**
	 * The same text is the action in the other agenda providers; delivery stays separate because
	 * the refresh Intent targets this class by name.
	 */
	public static String Refresh_ACTION_WIDGET_RECEIVER = "Refresh";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class runs first, so APPWIDGET_UPDATE reaches onUpdate.
		super.onReceive(context, intent);
		String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (intent.getAction().equals(Refresh_ACTION_WIDGET_RECEIVER)) {
			int appWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);
			// A refresh rebuilds only the tapped widget, through the same path a system update
			// takes.
			onUpdate(context, appWidgetManager, new int[] { appWidgetId });
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// An empty array starts no service and skips the base call as well.
		if (appWidgetIds.length > 0) {
			Intent intent = new Intent(context, UpdateService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			context.startService(intent);
			super.onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}

	public static class UpdateService extends Service {

		@Override
		public void onStart(Intent intent, int startId) {

			int[] appWidgetIds = intent
					.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			// Each widget's whole view is replaced by a freshly built RemoteViews, so nothing from
			// an earlier build survives.
			if (appWidgetIds.length > 0) {
				final int N = appWidgetIds.length;
				for (int w = 0; w < N; w++) {

					RemoteViews updateViews = buildUpdate(this,
							appWidgetIds[w]);

					AppWidgetManager manager = AppWidgetManager
							.getInstance(this);
					manager.updateAppWidget(appWidgetIds[w], updateViews);

				}
			}

			stopSelf();
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Returning null leaves the service start-only; nothing binds to it.
			return null;
		}

		/**
		 * Builds the full RemoteViews for one widget id from the current settings.
		 */
		public RemoteViews buildUpdate(Context context, int appWidgetId) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			// With no stored value the widget draws a black foreground on a white background.
			int colorOfForeground = settings.getInt("general_ColorOfForeground", Color.BLACK);

			RemoteViews views = new RemoteViews(context.getPackageName(),
					(CalendarUtils.isScrollable(context) ? R.layout.main_agenda_4x2_scrollable
							: R.layout.main_agenda_4x2));

			views.setInt(R.id.buttonAddAppointment, "setColorFilter", colorOfForeground);
			views.setInt(R.id.buttonRefresh, "setColorFilter", colorOfForeground);
			views.setInt(R.id.buttonOptions, "setColorFilter", colorOfForeground);

			views.setInt(R.id.linearLayoutMain, "setBackgroundColor",
					settings.getInt("general_ColorOfBackground", Color.WHITE));

			views.setViewVisibility(R.id.linearLayoutViewCalendar,
					View.VISIBLE);

			if (!CalendarUtils.isScrollable(context)) {
				// The fixed layout passes 11 where the 4x1 provider passes 5 and the scrollable
				// branch passes 100.
				WidgetUpdater.buildAgendaView(context, views, 11);
				// The placeholder is overwritten below when calendars_OpenCalOnAgendaClick is
				// true, its default, and stays when the user turned it off.
				views.setOnClickPendingIntent(R.id.linearLayoutUpcoming,
						PendingIntent.getActivity(context, 0, new Intent(), 0));
				if (settings.getBoolean("calendars_OpenCalOnAgendaClick", true)) {
					Intent openStockCalendar = new Intent();

					openStockCalendar.setAction(Intent.ACTION_VIEW);

					openStockCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);

					openStockCalendar.putExtra("DETAIL_VIEW", true);
					// Built when the widget is rebuilt, so a tap opens the calendar at the last
					// rebuild's time, e.g. "/5000" appended for 5000 ms past the epoch.
					Uri data = Uri
							.parse(CalendarUtils.getCalendarProvider(context).getTimeUri() + "/"
									+ Calendar.getInstance().getTimeInMillis());

					openStockCalendar.setData(data);

					// FLAG_UPDATE_CURRENT makes a matching existing PendingIntent adopt this
					// Intent's extras.
					PendingIntent openStockCalendarPendingIntent = PendingIntent
							.getActivity(context, 0, openStockCalendar,
									PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.linearLayoutUpcoming,
							openStockCalendarPendingIntent);
				}
			} else {
				Intent intent = new Intent(context,
						AgendaScrollWidgetService.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId);
				// Without this data, adapter Intents for different widget ids would match each
				// other, since extras don't count in Intent matching.
				intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
				views.setRemoteAdapter(R.id.ScrollableAgenda, intent);
				WidgetUpdater.buildAgendaView(context, views, 100);

				// Collection rows fill in this template when tapped; a placeholder goes in first
				// and the calendar Intent replaces it when the preference is on.
				views.setPendingIntentTemplate(R.id.ScrollableAgenda,
						PendingIntent.getActivity(context, 0, new Intent(), 0));
				if (settings.getBoolean("calendars_OpenCalOnAgendaClick", true)) {
					Intent openStockCalendar = new Intent();

					openStockCalendar.setAction(Intent.ACTION_VIEW);

					openStockCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);

					openStockCalendar.putExtra("DETAIL_VIEW", true);
					Uri data = Uri
							.parse(CalendarUtils.getCalendarProvider(context).getTimeUri() + "/"
									+ Calendar.getInstance().getTimeInMillis());

					openStockCalendar.setData(data);

					PendingIntent openStockCalendarPendingIntent = PendingIntent
							.getActivity(context, 0, openStockCalendar,
									PendingIntent.FLAG_UPDATE_CURRENT);
					views.setPendingIntentTemplate(R.id.ScrollableAgenda,
							openStockCalendarPendingIntent);
				}
			}

			// ACTION_EDIT with only the provider's MIME type and no data targets a new entry.
			Intent TerminNeu = new Intent(Intent.ACTION_EDIT);
			TerminNeu.setType(CalendarUtils.getCalendarProvider(context).getMimeType());
			PendingIntent TerminNeuPendingIntent = PendingIntent.getActivity(
					context, 0, TerminNeu, 0);
			views.setOnClickPendingIntent(R.id.buttonAddAppointment,
					TerminNeuPendingIntent);

			Intent Refresh = new Intent(context,
					Widget_agenda_4x2.class);
			Refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			Refresh.setAction(Refresh_ACTION_WIDGET_RECEIVER);
			// The request code is the widget id so each widget's refresh PendingIntent keeps its
			// own id extra.
			PendingIntent RefreshPendingIntent = PendingIntent
					.getBroadcast(context, appWidgetId, Refresh, 0);
			views.setOnClickPendingIntent(R.id.buttonRefresh,
					RefreshPendingIntent);

			// Request code 0 and no extras, so every widget shares this settings PendingIntent.
			Intent Options1 = new Intent(context, ActivitySettings.class);
			PendingIntent OptionsPendingIntent = PendingIntent.getActivity(
					context, 0, Options1, 0);
			views.setOnClickPendingIntent(R.id.buttonOptions,
					OptionsPendingIntent);

			return views;
		}
	}
}
