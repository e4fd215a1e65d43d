/*
 * Draws a month calendar onto a home-screen widget and wires up its buttons. Broadcasts arrive in
 * onReceive, which moves each widget's selected month and year (read and written through temp) and
 * then calls onUpdate. onUpdate passes the widget ids to the nested UpdateService. For each id,
 * the service loads that month's events with temp.SelectEvents, has buildUpdate fill a RemoteViews
 * with a header, a 6×7 day grid and button PendingIntents, and pushes it through AppWidgetManager.
 * The selected month and year, and temp.events, are the state these steps share, so events must be
 * loaded before buildUpdate reads them.
 */
package com.tg.calendarnoteswidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarNotesWidget_3x2 extends AppWidgetProvider {
	/**
	 * Custom broadcast actions that buildUpdate sets on its button intents and onReceive matches
	 * by string equality; the DayPopup value is only used as a prefix for a per-day action.
	 */
	public static String MonatZurueck_ACTION_WIDGET_RECEIVER = "MonatZurueck";
	public static String MonatVor_ACTION_WIDGET_RECEIVER = "MonatVor";
	public static String DayPopup_ACTION_WIDGET_RECEIVER = "DayPopup";
	public static String Refresh_ACTION_WIDGET_RECEIVER = "Refresh";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class runs first, so APPWIDGET_UPDATE reaches onUpdate.
		super.onReceive(context, intent);
		// Runs on every broadcast, before any temp getters are used below.
		temp.temp_init(context);
		
		final String action = intent.getAction();
		
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) { 
            // A deletion carries a single widget id; invalid ids are dropped instead of being
            // passed to onDeleted.
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,  
                AppWidgetManager.INVALID_APPWIDGET_ID);     
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) { 
                this.onDeleted(context, new int[] { appWidgetId });
            } 
        } else if (intent.getAction().equals(MonatZurueck_ACTION_WIDGET_RECEIVER)) {
			// The id comes from the extra that buildUpdate put on the button intent, so only the
			// widget that was tapped changes month.
			int extraAppWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// Steps back one month and wraps into the previous year: month 1 becomes 12 and the
			// year drops by one; month 5 simply becomes 4.
			if (temp.getSelectedMonth(context, extraAppWidgetId) > 1) {
				temp.setSelectedMonth(
						context,
						temp.getSelectedMonth(context, extraAppWidgetId) - 1,
						extraAppWidgetId);
			} else {
				temp.setSelectedMonth(context, 12, extraAppWidgetId);
				temp.setSelectedYear(context,
						temp.getSelectedYear(context, extraAppWidgetId) - 1,
						extraAppWidgetId);
			}
			// Redraws only this widget so the new month appears at once.
			onUpdate(context, AppWidgetManager.getInstance(context),
					new int[] { extraAppWidgetId });
		} else if (intent.getAction().equals(MonatVor_ACTION_WIDGET_RECEIVER)) {
			int extraAppWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			// Mirror of the back button: month 12 becomes 1 with the year plus one; any other
			// month just increments.
			if (temp.getSelectedMonth(context, extraAppWidgetId) == 12) {
				temp.setSelectedMonth(context, 1, extraAppWidgetId);
				temp.setSelectedYear(context,
						temp.getSelectedYear(context, extraAppWidgetId) + 1,
						extraAppWidgetId);
			} else {
				temp.setSelectedMonth(
						context,
						temp.getSelectedMonth(context, extraAppWidgetId) + 1,
						extraAppWidgetId);
			}
			onUpdate(context, AppWidgetManager.getInstance(context),
					new int[] { extraAppWidgetId });
		} else if (intent.getAction().equals(Refresh_ACTION_WIDGET_RECEIVER)) {
			// Refresh changes no state; it only rebuilds this widget, which reloads events for the
			// month already shown.
			int extraAppWidgetId = intent.getExtras().getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			onUpdate(context, AppWidgetManager.getInstance(context),
					new int[] { extraAppWidgetId });
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// An empty id array starts no service, so UpdateService never gets an empty list from
		// here.
		if (appWidgetIds.length > 0) {		
			Intent intent = new Intent(context, UpdateService.class);
			// The service reads the ids back under this same extra key.
			intent.putExtra("appWidgetIds", appWidgetIds);
			context.startService(intent);
			super.onUpdate(context, appWidgetManager, appWidgetIds);
		}
	}

	// Service that builds and pushes the widget views
	public static class UpdateService extends Service {
		@Override
		public void onStart(Intent intent, int startId) {
			// Ids arrive from onUpdate's extra; each widget is rebuilt independently because each
			// may show a different month.
			int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
			if (appWidgetIds.length > 0) {
				// load the events of the selected month before building each widget
				int N = appWidgetIds.length;
				for (int w = 0; w < N; w++) {					
					// Calendar months are zero-based, hence minus one; the day is set to the 1st
					// so SelectEvents gets a time inside the selected month.
					Calendar c = Calendar.getInstance(TimeZone.getDefault());
					c.set(temp.getSelectedYear(this, appWidgetIds[w]),
							temp.getSelectedMonth(this, appWidgetIds[w]) - 1, 1);
					// Must run before buildUpdate, which checks each cell's date against
					// temp.events.
					temp.SelectEvents(this, c.getTimeInMillis());
					RemoteViews updateViews = buildUpdate(this,
							appWidgetIds[w]);					
					/* Push update for this widget to the home screen */
					
						AppWidgetManager manager = AppWidgetManager
								.getInstance(this);
						manager.updateAppWidget(appWidgetIds[w], updateViews);
					
					
				}
			}
			// The service stops itself after all widgets are pushed, since it exists only for this
			// one pass.
			stopSelf();
		}

		@Override
		public IBinder onBind(Intent intent) {
			// We don't need to bind to this service
			return null;
		}

		public RemoteViews buildUpdate(Context context, int appWidgetId) {

			// Initialised again so the colour and option fields read below are current when this
			// method is called on its own.
			temp.temp_init(context);

			// Foreground colour at alpha 85 of 255 (about a third opaque): used for the grid
			// lines, days outside the month and today's highlight.
			int CalLine_colorForeground = Color.argb(85,
					Color.red(temp.colorForeground),
					Color.green(temp.colorForeground),
					Color.blue(temp.colorForeground));
			// Mark colour at alpha 160: dimmed mark for days outside the selected month that have
			// events.
			int textColorDay = Color.argb(160, Color.red(temp.colorMarks),
					Color.green(temp.colorMarks), Color.blue(temp.colorMarks));
			
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.main_3x2);
						
			// Picks dark or light icon drawables for all five buttons according to temp.iconsDark.
			if (temp.iconsDark) {
				views.setImageViewResource(R.id.buttonLeft,R.drawable.pfeil_links_dark);
				views.setImageViewResource(R.id.buttonRight,R.drawable.pfeil_rechts_dark);
				views.setImageViewResource(R.id.buttonAddAppointment, R.drawable.add_dark);
				views.setImageViewResource(R.id.buttonRefresh, R.drawable.refresh_dark);
				views.setImageViewResource(R.id.buttonOptions, R.drawable.einstellungen_dark);
			} else {
				views.setImageViewResource(R.id.buttonLeft,R.drawable.pfeil_links);
				views.setImageViewResource(R.id.buttonRight,R.drawable.pfeil_rechts);
				views.setImageViewResource(R.id.buttonAddAppointment, R.drawable.add);
				views.setImageViewResource(R.id.buttonRefresh, R.drawable.refresh);
				views.setImageViewResource(R.id.buttonOptions, R.drawable.einstellungen);
					
			}
			views.setInt(R.id.linearLayoutMain, "setBackgroundColor",
					temp.colorBackground);
			views.setInt(R.id.CalLine1, "setBackgroundColor",
					CalLine_colorForeground);
			views.setInt(R.id.CalLine2, "setBackgroundColor",
					CalLine_colorForeground);
			views.setViewVisibility(R.id.linearLayoutViewCalendar, View.VISIBLE);
			// build header
			
			views.setTextViewText(
					R.id.textViewCalHeader,
					DateUtils.getMonthString(
							temp.getSelectedMonth(context, appWidgetId) - 1,
							DateUtils.LENGTH_LONG)
							+ " "
							+ temp.getSelectedYear(context, appWidgetId));
			
			// The header text above uses the selected month minus one because DateUtils expects
			// Calendar's zero-based month constants.
			views.setTextColor(R.id.textViewCalHeader, temp.colorForeground);
			// Row 0 holds weekday labels. With a Monday start, (j+1)%7+1 gives Calendar day
			// numbers 2 through 7 and then 1, so the row runs Monday to Sunday; otherwise j+1
			// gives Sunday to Saturday.
			for (int j = 0; j < 7; j++) {
				int data = temp.getCalendarCell(context, 0, j + 1);
				views.setTextColor(data, temp.colorForeground);
				if (temp.weekStartMo) views.setTextViewText(data,
						DateUtils.getDayOfWeekString((j + 1) % 7 + 1,
								DateUtils.LENGTH_SHORT));
				else views.setTextViewText(data,
						DateUtils.getDayOfWeekString(j + 1,
								DateUtils.LENGTH_SHORT));
			}

			// build cells (6 rows, 7 columns)
			Calendar gCal = Calendar.getInstance(TimeZone.getDefault());
		
			gCal.set(temp.getSelectedYear(context, appWidgetId),
					temp.getSelectedMonth(context, appWidgetId) - 1, 1);
			// Moves gCal back to the first grid cell. Calendar.SUNDAY is 1 and MONDAY is 2. With a
			// Monday start and the 1st on a Wednesday (4), the shift is 2-4 = -2. If the 1st is a
			// Sunday, 2-1 = 1 would move forward, so it becomes -6, back to the previous Monday.
			// With a Sunday start and the 1st on a Wednesday, the shift is 1-4 = -3.
			int aktDOW = gCal.get(Calendar.DAY_OF_WEEK);
			if (temp.weekStartMo) {
				
				int shift = 2 - aktDOW;
				if (shift == 1) { shift = -6; }
				gCal.add(Calendar.DAY_OF_YEAR, shift);
			} else {
				int shift = 1 - aktDOW;
				gCal.add(Calendar.DAY_OF_YEAR, shift);
			}
			
			// Tracks whether the walk is inside the selected month. It turns true at the first day
			// 1 and false at the next day 1, so cells before the month and cells after it both
			// fall outside.
			boolean aktMonat = false;
			// Today's date, used below to highlight the current day.
			Calendar c = Calendar.getInstance();
			
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 7; j++) {
					int data = temp.getCalendarCell(context, i + 1, j + 1);
					views.setTextViewText(data,
							String.valueOf(gCal.get(Calendar.DAY_OF_MONTH)));
					 
					 // Days before the 1st, and days after the month ends (after the closing
					 // branch below reset the flag), are shown dimmed. Event keys are built as
					 // day.month.year with a one-based month and no zero padding.
					 if ((aktMonat==false) && (gCal.get(Calendar.DAY_OF_MONTH)!=1)) {
							if (temp.events.contains(gCal.get(Calendar.DAY_OF_MONTH)
									+ "."
									+ (gCal.get(Calendar.MONTH) + 1) + "."
									+ gCal.get(Calendar.YEAR))) {
								views.setTextColor(data,
										textColorDay);
							} else {
								views.setTextColor(data,
										CalLine_colorForeground);
							}
							views.setInt(data, "setBackgroundColor", 0x00FFFFFF);
						} else
					if (((aktMonat == false) && (gCal
							.get(Calendar.DAY_OF_MONTH) ==1)) || ((aktMonat == true) && (gCal
							.get(Calendar.DAY_OF_MONTH) !=1))){
						aktMonat = true;
					
					if (temp.events.contains(gCal.get(Calendar.DAY_OF_MONTH)
							+ "."
							+ (gCal.get(Calendar.MONTH) + 1) + "."
							+ gCal.get(Calendar.YEAR))) {
						views.setTextColor(data, temp.colorMarks);
					} else {
						views.setTextColor(data, temp.colorForeground);
					}
										
					// Only days of the selected month can be highlighted. Today's day of month is
					// compared with the cell, and today's month and year with the selected ones,
					// so today is highlighted only while its own month is displayed.
					if (	(c.get(Calendar.DAY_OF_MONTH) == gCal.get(Calendar.DAY_OF_MONTH)) &&
							(c.get(Calendar.MONTH) == (temp.getSelectedMonth(context, appWidgetId)-1)) &&
							(c.get(Calendar.YEAR) == temp.getSelectedYear(context, appWidgetId)) ) {
						views.setInt(data, "setBackgroundColor", CalLine_colorForeground);
						}
					else
						views.setInt(data, "setBackgroundColor", 0x00FFFFFF);
					}
					 						
					else
					if ((aktMonat == true) && (gCal.get(Calendar.DAY_OF_MONTH) == 1 )) {
						aktMonat = false;
						if (temp.events.contains(gCal.get(Calendar.DAY_OF_MONTH)
								+ "."
								+ (gCal.get(Calendar.MONTH) + 1) + "."
								+ gCal.get(Calendar.YEAR))) {
							views.setTextColor(data,
									textColorDay);
						} else {
							views.setTextColor(data,
									CalLine_colorForeground);
						}
						views.setInt(data, "setBackgroundColor", 0x00FFFFFF);
					}
					
					if (temp.useSystemDayView == false) {
						Intent DayPopup = new Intent(context,
								AppointmentsView.class);
						// Adding the cell's time in milliseconds to the action makes each day's
						// intent distinct, so the 42 PendingIntents sharing request code 0 are not
						// merged into one.
						DayPopup.setAction(DayPopup_ACTION_WIDGET_RECEIVER
								+ " " + gCal.getTimeInMillis());
						PendingIntent DayPopupPendingIntent = PendingIntent
								.getActivity(context, 0, DayPopup, 0);
						views.setOnClickPendingIntent(data,
								DayPopupPendingIntent);
					}
					else 
					{	
					Intent openStockCalendar = new Intent();
					openStockCalendar.setAction(Intent.ACTION_VIEW);
					openStockCalendar
							.setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
							Intent.FLAG_ACTIVITY_NEW_TASK);
					openStockCalendar.putExtra("DETAIL_VIEW", true);
					// The day is identified by the provider's time Uri plus this cell's
					// milliseconds. The differing data Uri keeps the per-day PendingIntents apart,
					// and FLAG_UPDATE_CURRENT refreshes their extras.
					Uri stockCalendar = Uri.parse(temp.getCalProvider().getTimeUri()+ "/"
							+ gCal.getTimeInMillis());
					openStockCalendar.setData(stockCalendar);
					PendingIntent openStockCalendarPendingIntent = PendingIntent
							.getActivity(context, 0, openStockCalendar,
									PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(data,
					openStockCalendarPendingIntent);
					}
													
					// Advances to the next cell's date; Calendar rolls over month and year ends.
					gCal.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
			 
			Intent MonatZurueck = new Intent(context,
					CalendarNotesWidget_3x2.class);
			MonatZurueck.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			MonatZurueck.setAction(MonatZurueck_ACTION_WIDGET_RECEIVER);
			PendingIntent MonatZurueckPendingIntent = PendingIntent
					.getBroadcast(context, appWidgetId, MonatZurueck, 0);
			views.setOnClickPendingIntent(R.id.buttonLeft,
					MonatZurueckPendingIntent);

			Intent MonatVor = new Intent(context, CalendarNotesWidget_3x2.class);
			MonatVor.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			MonatVor.setAction(MonatVor_ACTION_WIDGET_RECEIVER);
			PendingIntent MonatVorPendingIntent = PendingIntent.getBroadcast(
					context, appWidgetId, MonatVor, 0);
			views.setOnClickPendingIntent(R.id.buttonRight,
					MonatVorPendingIntent);

			
				// An ACTION_EDIT intent typed only with the provider's MIME type and given no data
				// Uri.
				Intent TerminNeu = new Intent(Intent.ACTION_EDIT);
				TerminNeu.setType(temp.getCalProvider().getMimeType());
				
				PendingIntent TerminNeuPendingIntent = PendingIntent
						.getActivity(context, 0, TerminNeu, 0);
				views.setOnClickPendingIntent(R.id.buttonAddAppointment,
						TerminNeuPendingIntent);
				

			// The widget id and this class's simple name go to DatePickerActivity as extras when
			// the header is tapped.
			Intent DatumAuswahl = new Intent(context, DatePickerActivity.class);
			DatumAuswahl.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);
			DatumAuswahl.putExtra(
					"com.tg.calendarnoteswidget.WidgetClassNameString",
					"CalendarNotesWidget_3x2");
			PendingIntent DatumAuswahlPendingIntent = PendingIntent
					.getActivity(context, appWidgetId, DatumAuswahl, 0);
			views.setOnClickPendingIntent(R.id.textViewCalHeader,
					DatumAuswahlPendingIntent);
		
			Intent Refresh = new Intent(context, CalendarNotesWidget_3x2.class);
			Refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			Refresh.setAction(Refresh_ACTION_WIDGET_RECEIVER);
			// The request code is the widget id, as for the month buttons, so each widget's
			// refresh targets itself.
			PendingIntent RefreshPendingIntent = PendingIntent.getBroadcast(
					context, appWidgetId, Refresh, 0);
			views.setOnClickPendingIntent(R.id.buttonRefresh, RefreshPendingIntent);
			
			Intent Options = new Intent(context, Options.class);
			
			// Request code 0 and no extras, so every widget shares this PendingIntent.
			PendingIntent OptionsPendingIntent = PendingIntent.getActivity(context, 0, Options, 0);
			views.setOnClickPendingIntent(R.id.buttonOptions, OptionsPendingIntent);
			return views;

		}
	}
}
