/*
 * Fills RemoteViews for the app's widgets with four kinds of content: a six-week month grid, a
 * seven-column week of events, a page of up to eight notes, and a three-column agenda list. It
 * also has a helper that reruns onUpdate for nine widget classes. Each builder reads display
 * options from the default shared preferences, per-widget selection state (month, week start,
 * notes page) from CalendarUtils, and data from CalendarUtils.queryEvents or from the notes table
 * opened through NotesDbHelper. The builders only write text, colors, visibility, child views and
 * click PendingIntents into the RemoteViews they are given and never call
 * AppWidgetManager.updateAppWidget, so publishing the result is left to the caller.
 */
package com.tg.calendarnoteswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Has no fields and only static methods, so nothing is cached between calls and each build rereads
 * preferences and data.
 */
public class WidgetUpdater {

	/**
	 * Refreshes every placed instance of nine widget classes. For each class it asks
	 * AppWidgetManager for the ids registered under that class's component name and passes them to
	 * a freshly constructed instance's onUpdate. The classes are handled one after another in a
	 * fixed order. A widget class without its own lookup-and-call block here is not refreshed by
	 * this method.
	 */
	public static void updateAllWidgets(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// The ComponentName combines this package's name with the class's fully qualified name; a
		// class with no placed widgets yields an empty id array, which is still passed to
		// onUpdate.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget_agenda_keyguard.class.getName()));
		Widget_agenda_keyguard widget_agenda_keyguard = new Widget_agenda_keyguard();
		widget_agenda_keyguard.onUpdate(context, appWidgetManager, allWidgetIds);
		appWidgetManager = AppWidgetManager.getInstance(context);
		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget_agenda_4x1.class.getName()));
		Widget_agenda_4x1 widget_agenda_4x1 = new Widget_agenda_4x1();
		widget_agenda_4x1.onUpdate(context, appWidgetManager, allWidgetIds);
		appWidgetManager = AppWidgetManager.getInstance(context);
		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget_agenda_4x2.class.getName()));
		Widget_agenda_4x2 widget_agenda_4x2 = new Widget_agenda_4x2();
		widget_agenda_4x2.onUpdate(context, appWidgetManager, allWidgetIds);
		appWidgetManager = AppWidgetManager.getInstance(context);
		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget_agenda_4x3.class.getName()));
		Widget_agenda_4x3 widget_agenda_4x3 = new Widget_agenda_4x3();
		widget_agenda_4x3.onUpdate(context, appWidgetManager, allWidgetIds);
		appWidgetManager = AppWidgetManager.getInstance(context);
		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget_agenda_4x4.class.getName()));
		Widget_agenda_4x4 widget_agenda_4x4 = new Widget_agenda_4x4();
		widget_agenda_4x4.onUpdate(context, appWidgetManager, allWidgetIds);
		appWidgetManager = AppWidgetManager.getInstance(context);
		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget_3x2.class.getName()));
		Widget_3x2 widget_3x2 = new Widget_3x2();
		widget_3x2.onUpdate(context, appWidgetManager, allWidgetIds);
		appWidgetManager = AppWidgetManager.getInstance(context);
		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget_4x2.class.getName()));
		Widget_4x2 widget_4x2 = new Widget_4x2();
		widget_4x2.onUpdate(context, appWidgetManager, allWidgetIds);
		appWidgetManager = AppWidgetManager.getInstance(context);
		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget_4x3.class.getName()));
		Widget_4x3 widget_4x3 = new Widget_4x3();
		widget_4x3.onUpdate(context, appWidgetManager, allWidgetIds);
		appWidgetManager = AppWidgetManager.getInstance(context);
		allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), Widget_4x4.class.getName()));
		Widget_4x4 widget_4x4 = new Widget_4x4();
		widget_4x4.onUpdate(context, appWidgetManager, allWidgetIds);
	}
	
	/**
	 * Writes the weekday header row and a 6x7 grid of day cells for the month selected for
	 * appWidgetId. The grid begins on the Monday or Sunday on or before the 1st, depending on
	 * calendars_WeekStartsWith, and moves forward one day per cell, so it spans 42 consecutive
	 * days and may include days of the neighboring months. Cell ids come from
	 * CalendarUtils.getDayButtonId(row, column), with row 0 as the weekday header.
	 */
	public static void buildMonthView(Context context, RemoteViews remoteViews, int appWidgetId) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		int colorOfForeground = sharedPrefs.getInt("general_ColorOfForeground", 0xff000000);
		int colorOfMarks = sharedPrefs.getInt("general_ColorOfMarks", 0xff97bf0d);
		boolean calendars_WeekStartsWith = sharedPrefs.getBoolean("calendars_WeekStartsWith", true);
		boolean calendars_UseSystemDayView = sharedPrefs.getBoolean("calendars_UseSystemDayView", false);
		boolean calendars_MarkSundays = sharedPrefs.getBoolean("calendars_MarkSundays", false);
		boolean calendars_MarkSaturdays = sharedPrefs.getBoolean("calendars_MarkSaturdays", false);
		boolean calendars_ShowWeekNumbers = sharedPrefs.getBoolean("calendars_ShowWeekNumbers", false);
		
		// Each of the three translucent variants keeps the RGB of its base color and replaces the
		// alpha: 85/255 and 50/255 of the foreground, and 160/255 of the marks color. With the
		// default black foreground, sundayColor is 0x55000000 and saturdayColor is 0x32000000.
		// Despite the names, sundayColor dims days outside the selected month and highlights
		// today, while saturdayColor is the weekend background for both Saturdays and Sundays.
		int sundayColor = Color.argb(85, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground));
		int saturdayColor = Color.argb(50, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground));
		int specialDatesColor = Color.argb(160, Color.red(colorOfMarks), Color.green(colorOfMarks), Color.blue(colorOfMarks));
		
		// Fills the seven header cells in row 0 with short weekday names, in the same order the
		// grid columns use.
		for (int i=0; i<7; i++) {
			CharSequence dayString;
			int viewId = CalendarUtils.getDayButtonId(context, 0, i+1);
			remoteViews.setTextColor(viewId, colorOfForeground);
			if (calendars_WeekStartsWith) {
				// DateUtils takes Calendar day constants (Sunday=1 to Saturday=7). For a Monday
				// start, (i+1)%7+1 maps column 0 to 2 (Monday), column 5 to 7 (Saturday) and
				// column 6 to 1 (Sunday). For a Sunday start, the column index plus one is used
				// directly.
				dayString = DateUtils.getDayOfWeekString((i+1)%7+1, DateUtils.LENGTH_SHORT);
				remoteViews.setTextViewText(viewId, dayString);
			} else {
			    dayString = DateUtils.getDayOfWeekString(i+1, DateUtils.LENGTH_SHORT);
				remoteViews.setTextViewText(viewId, dayString);
			}
		}

		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		// The selected month is 1-based while Calendar months are 0-based, hence the minus one.
		// Only year, month and day are set, so the current time of day is kept, and the timestamps
		// later placed in click intents carry it.
		cal.set(CalendarUtils.getSelectedYear(context, appWidgetId), CalendarUtils.getSelectedMonth(context, appWidgetId) - 1, 1);
		if (calendars_WeekStartsWith == true) {
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			// Moves back to the Monday on or before the 1st. Calendar.MONDAY is 2, so a Wednesday
			// 1st (4) gives -2. A Sunday 1st (1) would give +1, which is turned into -6 so the
			// grid never starts after the 1st. A Monday 1st gives 0, and the grid starts on the
			// 1st itself.
			int diff = Calendar.MONDAY - dayOfWeek;
			if (diff == 1)
				diff = -6;
			cal.add(Calendar.DAY_OF_YEAR, diff);
		} else {
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			// SUNDAY is 1, the smallest day value, so the difference is zero or negative and moves
			// back to the Sunday on or before the 1st; for example, a Friday 1st (6) moves back 5
			// days.
			int diff = Calendar.SUNDAY - dayOfWeek;
			cal.add(Calendar.DAY_OF_YEAR, diff);
		}
		// Tracks the state of the cell walk: 0 means outside the selected month, 1 means inside
		// it. It flips to 1 at the first cell showing day 1 and back to 0 at the next day 1. The
		// grid holds exactly two 1sts: the selected month's within the first row, since the start
		// is at most 6 days earlier, and the next month's at cell 37 at the latest.
		int dayWasLastDay = 0;
		// Holds today's date, used for the today highlight and to keep that highlight from being
		// replaced by weekend shading.
		Calendar currentCal = Calendar.getInstance(TimeZone.getDefault());
		
		// Event days are fetched once for the whole grid, from one day before the first cell to 43
		// days after it, which leaves a day of margin around the 42 shown days. Lookups below use
		// keys of the form day.month.year, with a 1-based month and no zero padding.
		HashSet<String> specialEvents = CalendarUtils.getEventDays(context, cal.getTimeInMillis() - TimeUnit.DAYS.toMillis(1), cal.getTimeInMillis() + TimeUnit.DAYS.toMillis(42+1));
		int appwidget_SelectedMonth = CalendarUtils.getSelectedMonth(context, appWidgetId);
		int appwidget_SelectedYear = CalendarUtils.getSelectedYear(context, appWidgetId);		
		
		// There are six week rows. cal advances once per cell, so after row i it points at the
		// first day of row i+1.
		for (int i=0; i<6; i++) {
			// The week number is read from the row's second day, which is its first day plus one,
			// and is shown only when calendars_ShowWeekNumbers is set.
			Calendar tempCal = (Calendar) cal.clone();
			tempCal.add(Calendar.DAY_OF_MONTH, 1);
			
			if (i==0)
				remoteViews.setTextViewText(R.id.week_of_year_1, calendars_ShowWeekNumbers ? String.valueOf(tempCal.get(Calendar.WEEK_OF_YEAR)) : "");
            else if (i==1)
            	remoteViews.setTextViewText(R.id.week_of_year_2, calendars_ShowWeekNumbers ? String.valueOf(tempCal.get(Calendar.WEEK_OF_YEAR)) : "");
            else if (i==2)
            	remoteViews.setTextViewText(R.id.week_of_year_3, calendars_ShowWeekNumbers ? String.valueOf(tempCal.get(Calendar.WEEK_OF_YEAR)) : "");
            else if (i==3)
            	remoteViews.setTextViewText(R.id.week_of_year_4, calendars_ShowWeekNumbers ? String.valueOf(tempCal.get(Calendar.WEEK_OF_YEAR)) : "");
            else if (i==4)
            	remoteViews.setTextViewText(R.id.week_of_year_5, calendars_ShowWeekNumbers ? String.valueOf(tempCal.get(Calendar.WEEK_OF_YEAR)) : "");
            else if (i==5)
            	remoteViews.setTextViewText(R.id.week_of_year_6, calendars_ShowWeekNumbers ? String.valueOf(tempCal.get(Calendar.WEEK_OF_YEAR)) : "");
			
			for (int j=0; j<7; j++) {
				// Grid rows start at 1 in getDayButtonId because row 0 holds the weekday header.
				int viewId = CalendarUtils.getDayButtonId(context, i + 1, j + 1);
				remoteViews.setTextViewText(viewId, String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
				// Cells before the selected month's 1st get dimmed text, or the translucent marks
				// color if the day has events, on a transparent background.
				if ((dayWasLastDay == 0) && (cal.get(Calendar.DAY_OF_MONTH) != 1)) {
					if (specialEvents.contains(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "." + String.valueOf(cal.get(Calendar.MONTH)+1) + "." + String.valueOf(cal.get(Calendar.YEAR))))
						remoteViews.setTextColor(viewId, specialDatesColor);
					else
						remoteViews.setTextColor(viewId, sundayColor);
					remoteViews.setInt(viewId, "setBackgroundColor", 0x00ffffff);

				} else if (((dayWasLastDay == 0) && (cal.get(Calendar.DAY_OF_MONTH) == 1)) || ((dayWasLastDay == 1) && (cal.get(Calendar.DAY_OF_MONTH) != 1))) {

					// This branch covers the selected month, from its 1st up to the day before the
					// next 1st. The full-strength marks color flags days that have events; other
					// days use the plain foreground color.
					if (dayWasLastDay == 0)
						dayWasLastDay = 1;

					if (specialEvents.contains(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "." + String.valueOf(cal.get(Calendar.MONTH)+1) + "." + String.valueOf(cal.get(Calendar.YEAR))))
						remoteViews.setTextColor(viewId, colorOfMarks);
					else
						remoteViews.setTextColor(viewId, colorOfForeground);

					// Today gets the translucent foreground as its background. Comparing against
					// the selected month and year is enough here because this branch only runs for
					// cells inside the selected month.
					if ((currentCal.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) && (currentCal.get(Calendar.MONTH) == appwidget_SelectedMonth-1) && (currentCal.get(Calendar.YEAR) == appwidget_SelectedYear))
						remoteViews.setInt(viewId, "setBackgroundColor", sundayColor);
					else
						remoteViews.setInt(viewId, "setBackgroundColor", 0x00ffffff);

				} else if ((dayWasLastDay == 1) && (cal.get(Calendar.DAY_OF_MONTH) == 1)) {
					
					// The next month's 1st ends the selected month; from here to the end of the
					// grid, cells are dimmed like the leading ones.
					dayWasLastDay = 0;
					if (specialEvents.contains(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "." + String.valueOf(cal.get(Calendar.MONTH)+1) + "." + String.valueOf(cal.get(Calendar.YEAR))))
						remoteViews.setTextColor(viewId, specialDatesColor);
					else
						remoteViews.setTextColor(viewId, sundayColor);
					remoteViews.setInt(viewId, "setBackgroundColor", 0x00ffffff);

				}
				
				// Weekend shading runs after the month coloring and replaces its background. The
				// exception is the cell whose day and month equal today's, which keeps the today
				// highlight; the year is not compared. Sundays and Saturdays both use
				// saturdayColor.
				if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && calendars_MarkSundays == true) {
					if ((currentCal.get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH)) || (currentCal.get(Calendar.MONTH) != cal.get(Calendar.MONTH))) {
						remoteViews.setInt(viewId, "setBackgroundColor", saturdayColor);
					}
				}
				
				// Applies the same rule to Saturdays, controlled by calendars_MarkSaturdays.
				if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && calendars_MarkSaturdays == true) {
					if ((currentCal.get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH)) || (currentCal.get(Calendar.MONTH) != cal.get(Calendar.MONTH))) {
						remoteViews.setInt(viewId, "setBackgroundColor", saturdayColor);
					}
				}

				// Each cell opens either the app's ActivityDayView or the system calendar at that
				// cell's timestamp.
				if (calendars_UseSystemDayView == false) {
					Intent intent = new Intent(context, ActivityDayView.class);
					// Construct a unique action for this button.
					intent.setAction("DayPopup " + cal.getTimeInMillis());
					// The action embeds the cell's timestamp so the 42 intents differ. With the
					// same request code 0 and otherwise equal intents, PendingIntent.getActivity
					// would return one shared PendingIntent, and every cell would open the same
					// day.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
					remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
				} else {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that
					// is not an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.putExtra("DETAIL_VIEW", true);
					// The data URI is the provider's time URI, a slash and the cell's epoch
					// milliseconds, so these PendingIntents differ by data. FLAG_UPDATE_CURRENT
					// refreshes the extras of an existing matching PendingIntent.
					intent.setData(Uri.parse(CalendarUtils.getCalendarProvider(context).getTimeUri() + "/" + cal.getTimeInMillis()));
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					remoteViews.setOnClickPendingIntent(viewId, pendingIntent);
				}
					
				// Advances to the next cell; Calendar rolls over month and year ends, so the walk
				// crosses into the next month without special handling.
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
	}
	
	/**
	 * Rebuilds seven day columns for the week selected for appWidgetId. Each column gets a header
	 * with the weekday and date, one child item per event touching that day, and a click target.
	 * Events come from one query over the week, and the whole cursor is rescanned for each day. An
	 * event spanning several days therefore appears in each of those columns, with an arrow
	 * marking its start, end or middle.
	 */
	public static void buildWeekView(Context context, RemoteViews remoteViews, int appWidgetId) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		int colorOfForeground = sharedPrefs.getInt("general_ColorOfForeground", 0xff000000);
		int colorOfMarks = sharedPrefs.getInt("general_ColorOfMarks", 0xff97bf0d);
		boolean calendars_UseSystemDayView = sharedPrefs.getBoolean("calendars_UseSystemDayView", false);
		// calendars_WeekShowEndTime adds a dash and the end time to short timed events.
		// calendars_WeekLineWrap and calendars_WeekSmallFont shape each item's text view.
		boolean calendars_WeekShowEndTime = sharedPrefs.getBoolean("calendars_WeekShowEndTime", true);
		boolean calendars_WeekLineWrap = sharedPrefs.getBoolean("calendars_WeekLineWrap", true);
		boolean calendars_WeekSmallFont = sharedPrefs.getBoolean("calendars_WeekSmallFont", true);

		// This is the translucent foreground (alpha 85 of 255), used as the background of today's
		// header.
		int currentColor = Color.argb(85, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground));
		
		@SuppressWarnings("unused")
		int specialDatesColor = Color.argb(160, Color.red(colorOfMarks), Color.green(colorOfMarks), Color.blue(colorOfMarks));
		
		// Uses the locale's short time format for every start and end time shown.
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			
		// This scratch calendar is reused to turn event timestamps into day strings. The event
		// query spans from one day before the week start to eight days after it, leaving a day of
		// margin around the seven shown days.
		Calendar cal1 = Calendar.getInstance(TimeZone.getDefault());
		
		// Query events
		Cursor cursor = CalendarUtils.queryEvents(context, CalendarUtils.getSelectedWeekStart(context, appWidgetId).getTimeInMillis() - TimeUnit.DAYS.toMillis(1), CalendarUtils.getSelectedWeekStart(context, appWidgetId).getTimeInMillis() + TimeUnit.DAYS.toMillis(8));
		
		// addView appends, so all seven event columns are emptied before new items are added.
		remoteViews.removeAllViews(CalendarUtils.getWeekButtonId(context, 0));
		remoteViews.removeAllViews(CalendarUtils.getWeekButtonId(context, 1));
		remoteViews.removeAllViews(CalendarUtils.getWeekButtonId(context, 2));
		remoteViews.removeAllViews(CalendarUtils.getWeekButtonId(context, 3));
		remoteViews.removeAllViews(CalendarUtils.getWeekButtonId(context, 4));
		remoteViews.removeAllViews(CalendarUtils.getWeekButtonId(context, 5));
		remoteViews.removeAllViews(CalendarUtils.getWeekButtonId(context, 6));
		
		// Makes one pass per displayed day, with i = 0 being the selected week start.
		for (int i = 0; i < 7; i++) {
			Calendar mCalendar2 = Calendar.getInstance(TimeZone.getDefault());
			// Copies only the week start's date into a new calendar and adds i days. The time of
			// day stays the current one, so the millisecond values later placed in click intents
			// carry it.
			mCalendar2.set(CalendarUtils.getSelectedWeekStart(context, appWidgetId).get(Calendar.YEAR), CalendarUtils.getSelectedWeekStart(context, appWidgetId).get(Calendar.MONTH), CalendarUtils.getSelectedWeekStart(context, appWidgetId).get(Calendar.DAY_OF_MONTH));
			mCalendar2.add(Calendar.DAY_OF_YEAR, i);
			Calendar todayCal = Calendar.getInstance(TimeZone.getDefault());
			// Today's header gets the translucent background.
			if ((todayCal.get(Calendar.DAY_OF_MONTH) == mCalendar2.get(Calendar.DAY_OF_MONTH)) && (todayCal.get(Calendar.MONTH) == mCalendar2.get(Calendar.MONTH)) && (todayCal.get(Calendar.YEAR) == mCalendar2.get(Calendar.YEAR)))
				remoteViews.setInt(CalendarUtils.getWeekHeaderId(context, i), "setBackgroundColor", currentColor);
				
			// All seven days share the cursor, so it is rewound before each day's scan, and
			// moveToNext then starts at the first row.
			if (cursor != null) cursor.moveToPosition(-1);
			while (cursor != null && cursor.moveToNext()) {
				String title = cursor.getString(0);
				long begin = cursor.getLong(1);
				long end = cursor.getLong(2);
				// Columns are read by position: 0 is the title, 1 the begin and 2 the end (epoch
				// milliseconds), 3 an all-day flag where the string "0" means timed, and 4 the
				// calendar id.
				Boolean allDay = !(cursor.getString(3).equals("0"));
				Long calendarId = cursor.getLong(4);
				// Skips events whose calendar CalendarUtils.isCalendarVisible rejects.
				if (!CalendarUtils.isCalendarVisible(context, calendarId))
					continue;
					
				// For all-day events, begin is replaced with CalendarUtils.toJulianDay of the raw
				// begin, and end with toJulianDay of the raw end minus one millisecond, before day
				// strings are built from them.
				if (allDay == true) {
					Time tempTime = new Time();
					begin = CalendarUtils.toJulianDay(tempTime, cursor.getLong(1));
					end = CalendarUtils.toJulianDay(tempTime, cursor.getLong(2) - 1);
				}
					
				// Day value (yyyyMMdd) of the displayed day
				String shownDay = String.valueOf(mCalendar2.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(mCalendar2.get(Calendar.MONTH)+1).length()) + String.valueOf(mCalendar2.get(Calendar.MONTH)+1) + "00".substring(0, 2 - String.valueOf(mCalendar2.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(mCalendar2.get(Calendar.DAY_OF_MONTH));		
					
				// Builds the event's first day in yyyyMMdd form. The "00".substring(0, 2 - len)
				// part yields "0" for a one-digit month or day and "" for two digits, so month
				// index 2 becomes "03" and day 7 becomes "07". This padding is what lets the
				// strings compare correctly as numbers.
				cal1.setTimeInMillis(begin);
				String ds1 = String.valueOf(cal1.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.MONTH)+1).length()) + String.valueOf(cal1.get(Calendar.MONTH)+1) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(cal1.get(Calendar.DAY_OF_MONTH));
				// The last day is taken from end minus one millisecond, so an event ending exactly
				// at midnight is not shown on the following day.
				cal1.setTimeInMillis(end - 1);
				String ds2 = String.valueOf(cal1.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.MONTH)+1).length()) + String.valueOf(cal1.get(Calendar.MONTH)+1) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(cal1.get(Calendar.DAY_OF_MONTH));
				
				// The event is listed on this day when shownDay lies between its first and last
				// day inclusive; for example, an event from day 3 to day 5 of a month fills
				// columns for days 3, 4 and 5.
				if ((Long.parseLong(ds1) <= Long.parseLong(shownDay)) && (Long.parseLong(ds2) >= Long.parseLong(shownDay))) {
					cal1.setTimeInMillis(end);
					// ds3 uses end itself, not end minus one, and serves only to detect the day on
					// which a multi-day event ends.
					String ds3 = String.valueOf(cal1.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.MONTH)+1).length()) + String.valueOf(cal1.get(Calendar.MONTH)+1) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(cal1.get(Calendar.DAY_OF_MONTH));
						
					// Counts whole 24-hour periods between begin and the last millisecond. The
					// division is on longs and already truncates, so 25 hours gives 1 and 23 hours
					// gives 0. A distance of 0 is treated as a short event even if it crosses
					// midnight.
					long distance = (long) Math.floor(((end - 1) - begin) / (1000*60*60*24));
					
					cal1.setTimeInMillis(begin);
					String title2;
					// Multi-day events get a direction marker: a right arrow on the first day, a
					// left arrow on the day ds3 names, and a double arrow on the days in between.
					if ((distance > 0)) {
						if (allDay == true) {
							if ((Long.parseLong(ds1) == Long.parseLong(shownDay))) {
								title2 = (String)"\u2192 " + title;		
							} else {
									
								if ((Long.parseLong(ds3) == Long.parseLong(shownDay))) {
									cal1.setTimeInMillis(end);
									// Long event ends on this day
									title2 = (String)"\u2190 " + title;
								} else {
									// Long event spans the whole day
									title2 = (String)"\u2194 " + title;
								}
							}
						} else {
							// Timed multi-day events show the start time after the right arrow on
							// the first day and the end time after the left arrow on the last.
							// cal1 was reset to begin just before these branches, for the start
							// time.
							if ((Long.parseLong(ds1) == Long.parseLong(shownDay))) {
								title2 = (String)"\u2192" + timeFormat.format(cal1.getTime()) + " " + title;
							} else {
								if ((Long.parseLong(ds3) == Long.parseLong(shownDay))) {
									// Long event ends on this day
									cal1.setTimeInMillis(end);
									title2 = (String)"\u2190" + timeFormat.format(cal1.getTime()) + " " + title;
								} else {
								// Long event spans the whole day
									title2 = (String)"\u2194 " + title;
								}
							}
						}
					} else {
						// Short event
						if (allDay == true) {
							// Single-day all-day events show just the title.
							title2 = (String)""+ title;
						} else {
							// Short timed events show the start time before the title, and with
							// calendars_WeekShowEndTime also a dash and the end time. cal1 is
							// moved to end only after the start has been formatted.
							if (calendars_WeekShowEndTime) {
								title2 = timeFormat.format(cal1.getTime());
								cal1.setTimeInMillis(end);
								title2 = (String)(title2 + "-" + timeFormat.format(cal1.getTime())) + " " + title;
							} else {
								title2 = timeFormat.format(cal1.getTime()) + " " + title;
							}
						}
					}		
											
					// Each event becomes its own inflated calweek_item, appended to that day's
					// column.
					RemoteViews eventLayout = new RemoteViews(context.getPackageName(), R.layout.calweek_item);
					eventLayout.setTextViewText(R.id.contenttext, title2);
					// Line wrap on means setSingleLine(false); off forces a single line.
					eventLayout.setBoolean(R.id.contenttext, "setSingleLine", (calendars_WeekLineWrap) ? false : true);
					// Passes a text size of 10 or 12 to TextView.setTextSize(float), which
					// interprets it in scaled pixels.
					eventLayout.setFloat(R.id.contenttext, "setTextSize", (calendars_WeekSmallFont) ? 10 : 12);
					// The text color is the event's calendar color from CalendarUtils, not the
					// foreground color.
					eventLayout.setTextColor(R.id.contenttext, CalendarUtils.getCalendarColor(context, calendarId));
						
					remoteViews.addView(CalendarUtils.getWeekButtonId(context, i), eventLayout);			
				}
			}
				
			// The header text is the short weekday, a comma, the day of month, a period and the
			// medium month name; DateUtils supplies locale names.
			remoteViews.setTextViewText(CalendarUtils.getWeekHeaderId(context, i), DateUtils.getDayOfWeekString(mCalendar2.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT) + ", " + mCalendar2.get(Calendar.DAY_OF_MONTH) + ". " + DateUtils.getMonthString(mCalendar2.get(Calendar.MONTH), DateUtils.LENGTH_MEDIUM));
			
			// The whole column, not a single event, is the click target. Like the month grid, it
			// opens ActivityDayView or the system calendar for that day, and the timestamp in the
			// action keeps the seven PendingIntents distinct.
			if (calendars_UseSystemDayView == false) {
				Intent intent = new Intent(context, ActivityDayView.class);
				// Construct a unique action for this button.
				intent.setAction("DayPopup " +  mCalendar2.getTimeInMillis());
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
				remoteViews.setOnClickPendingIntent(CalendarUtils.getWeekButtonId(context, i), pendingIntent);
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.putExtra("DETAIL_VIEW", true);				
				intent.setData(Uri.parse(CalendarUtils.getCalendarProvider(context).getTimeUri() + "/" + mCalendar2.getTimeInMillis()));
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteViews.setOnClickPendingIntent(CalendarUtils.getWeekButtonId(context, i), pendingIntent);							
			}
		}
		
		// The cursor is closed only after all seven days are built, because every day rescans it.
		if (cursor != null)
			cursor.close();
	}
	
	/**
	 * Shows one page of up to eight notes in the eight note buttons, stores the highest page index
	 * for the widget, and shows or hides the left and right paging buttons. Each filled button
	 * opens ActivityNotesEdit for its note; unused buttons are hidden and blanked.
	 */
	public static void buildNotesView(Context context, RemoteViews remoteViews, int appWidgetId) {
        SQLiteDatabase db = null;
		int color = PreferenceManager.getDefaultSharedPreferences(context).getInt("general_ColorOfForeground", 0xff000000);
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
         String[] projection = {
             "_id",
             "title",
             "content"
            };

        // Both this helper and the handle from getReadableDatabase are closed in the finally
        // block.
        NotesDbHelper mDbHelper = new NotesDbHelper(context);
        try {
        	// Gets the data repository in read mode
        	db = mDbHelper.getReadableDatabase();
        
            // Reads every row with no WHERE and no ORDER BY, so notes appear in whatever order the
            // database returns, and paging slices that order.
            Cursor c = db.query(
		    "notes",                                  // The table to query
		    projection,                               // The columns to return
		    null,                                     // The columns for the WHERE clause
		    null,                                     // The values for the WHERE clause
		    null,                                     // don't group the rows
		    null,                                     // don't filter by row groups
		    null                                 // The sort order
		    );
            
            // Stores the highest zero-based page index at eight notes per page. (count-1)/8 is
            // integer division truncating toward zero, so 0 notes gives 0 because -1/8 is 0, 8
            // notes gives 0, 9 gives 1 and 17 gives 2.
            CalendarUtils.setAvailableNotesPages(context, (int) Math.floor((c.getCount() - 1) / 8 ), appWidgetId);
            // The left arrow appears on any page after the first.
            if (CalendarUtils.getSelectedNotesPage(context, appWidgetId) > 0)
            	remoteViews.setViewVisibility(R.id.buttonNotesLeft, View.VISIBLE);
            else
            	remoteViews.setViewVisibility(R.id.buttonNotesLeft, View.INVISIBLE);
            
            // The right arrow appears while a higher page index exists. It reads the value stored
            // by setAvailableNotesPages above, so that call has to come first.
            if (CalendarUtils.getAvailableNotesPages(context, appWidgetId) > CalendarUtils.getSelectedNotesPage(context, appWidgetId))
            	remoteViews.setViewVisibility(R.id.buttonNotesRight, View.VISIBLE);
            else 
            	remoteViews.setViewVisibility(R.id.buttonNotesRight, View.INVISIBLE);
            
            int index = 0;
            // Positions the cursor on the last row of the previous page, so the first moveToNext
            // lands on the page's first row; page 2 moves to 15 and starts at row 16. With no
            // rows, the cursor stays before the start and the loop body does not run.
            if (c.getCount() > 0)
            	c.moveToPosition((CalendarUtils.getSelectedNotesPage(context, appWidgetId)*8) - 1);
             // Fills buttons 1 to 8 in order until the page is full or rows run out. Only column
             // 1, the title, is shown; the id from column 0 goes into the click action.
             while (c.moveToNext() && (index < 8)) {
            	long itemId = c.getLong(0);   
            	String todoText = c.getString(1);
            	int ButtonId = CalendarUtils.getNoteButtonId(context, index + 1);
            	// Takes 278 dp times density plus 0.5, halves it, then truncates it in the cast.
            	// Density 2.0 gives 556.5 / 2 = 278.25, so 278 pixels; density 1.5 gives 417.5 / 2
            	// = 208.75, so 208.
            	int mWidth = (int) ((278 * context.getResources().getDisplayMetrics().density + 0.5f) / 2);
            	// The eighth button is 28 pixels narrower, for example 250 instead of 278 at
            	// density 2.0; setWidth takes raw pixels, not dp.
            	if (index + 1 == 8)
            		mWidth = mWidth - 28;
            	remoteViews.setInt(ButtonId, "setWidth", mWidth);
            	remoteViews.setViewVisibility(ButtonId , View.VISIBLE);
    			remoteViews.setTextViewText(ButtonId, todoText);
    			remoteViews.setTextColor(ButtonId, color);
               	// The note id in the action makes each PendingIntent distinct, since the request
               	// code and flags are the same for all eight buttons.
               	Intent intent = new Intent(context, ActivityNotesEdit.class);
      				// Construct a unique action for this button.
      				intent.setAction("NOTESEDIT " +  itemId);
      				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
      				remoteViews.setOnClickPendingIntent(ButtonId, pendingIntent);
            	index++;
             }
             
             // Clear last notes views
             for (int i = index; i < 8; i++) {
            	// Buttons from index+1 up to 8 that this page leaves unused are hidden and
            	// blanked. index advances along with i, so each pass addresses the next button.
            	int ButtonId = CalendarUtils.getNoteButtonId(context, index + 1);
            	remoteViews.setViewVisibility(ButtonId , View.INVISIBLE);
            	remoteViews.setTextViewText(ButtonId, "");
            	index++;
             }
              
             // The cursor is closed before the finally block closes the helper and the database.
             if (c != null)
            	 c.close();
        } finally {
        	mDbHelper.close();
        	db.close();
        }    
	}
	
	/**
	 * Lists upcoming events in three parallel column layouts, one row per event, each made of
	 * three text views plus a border view above columns 2 and 3. The parameter appWidgetId serves
	 * as the number of events to list: rows are taken from the cursor until that many are listed
	 * or the cursor ends. Rows from hidden calendars and past events do not count. There are two
	 * layouts: grouped by date with header rows, or ungrouped with the date in the first column.
	 */
	public static void buildAgendaView(Context context, RemoteViews remoteViews, int appWidgetId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int colorOfForeground = sp.getInt("general_ColorOfForeground", 0xff000000);
		int colorOfMarks = sp.getInt("general_ColorOfMarks", 0xff97bf0d);
		// Foresight is stored as a string number of days with a default of 365; Integer.parseInt
		// throws NumberFormatException for a non-numeric value.
		int calendars_AgendaForesight = Integer.parseInt(sp.getString("calendars_AgendaForesight", "365"));
		boolean calendars_GroupAgendaByDate = sp.getBoolean("calendars_GroupAgendaByDate", false);
		boolean calendars_ShowSeperatorLines = sp.getBoolean("calendars_ShowSeperatorLines", true);
		boolean calendars_AgendaShowEndTime = sp.getBoolean("calendars_AgendaShowEndTime", true);
		
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		Calendar cal1 = Calendar.getInstance(TimeZone.getDefault());
		Calendar cal2 = Calendar.getInstance(TimeZone.getDefault());
		// The window starts today at 00:00:00; milliseconds keep their current value.
		cal2.set(Calendar.HOUR_OF_DAY, 0);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.SECOND, 0);
		Calendar cal3 = Calendar.getInstance(TimeZone.getDefault());
		cal3.add(
				Calendar.DATE,
				calendars_AgendaForesight);
		// The window ends at 23:59:59 of the day foresight days from now, so the default of 365
		// covers today and the next 365 days.
		cal3.set(Calendar.HOUR_OF_DAY, 23);
		cal3.set(Calendar.MINUTE, 59);
		cal3.set(Calendar.SECOND, 59);
		// Query events
		Cursor cursor = CalendarUtils.queryEvents(context, cal2.getTimeInMillis(), cal3.getTimeInMillis());

		// Holds the formatted date of the last header row added in grouped mode.
		String lastDate = "";
		// Empties all three columns before rows are appended with addView.
		remoteViews.removeAllViews(R.id.linearLayout1);
		remoteViews.removeAllViews(R.id.linearLayout2);
		remoteViews.removeAllViews(R.id.linearLayout3);
		// The condition reduces to grouping enabled and appWidgetId greater than 5. In every other
		// case, including grouping on with 5 or fewer events, the ungrouped layout is used.
		if ((calendars_GroupAgendaByDate == true) && ((calendars_GroupAgendaByDate == false) || (appWidgetId > 5))) {
			boolean firstDate = true;
			// Each pass consumes one cursor row, and passes whose row lists nothing decrement i.
			// The loop therefore ends after appWidgetId listed events, and once moveToNext fails
			// the remaining passes do nothing.
			for (int i = 0; i < appWidgetId; i++) {
				if ((cursor != null) && cursor.moveToNext()) {
					// Grouped mode hides the first column, because dates appear in header rows
					// instead.
					remoteViews.setViewVisibility(R.id.linearLayout1,
							View.GONE);
					String title = cursor.getString(0);
					long begin = cursor.getLong(1);
					long end = cursor.getLong(2);
					Boolean allDay = !(cursor.getString(3).equals("0"));
					Long calendarId = cursor.getLong(4);
					// Rows of calendars that isCalendarVisible rejects are skipped without
					// counting, through the i-- at the end of this branch.
					if (CalendarUtils.isCalendarVisible(context, calendarId)) {
						int colorToUse = CalendarUtils.getCalendarColor(context, calendarId);
						// All-day bounds are replaced as in buildWeekView, using the raw end minus
						// one millisecond.
						if (allDay == true) {
							Time startTime = new Time();
							begin = CalendarUtils.toJulianDay(startTime, cursor.getLong(1));
							end = CalendarUtils.toJulianDay(startTime, cursor.getLong(2) - 1);
						}
								
						// Day value (yyyyMMdd) of today
						cal1 = Calendar.getInstance(TimeZone.getDefault());
		
						// ds0 is today in yyyyMMdd form, zero-padded the same way as the other day
						// strings.
						String ds0 = String.valueOf(cal1.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.MONTH) + 1).length()) + String.valueOf(
								cal1.get(Calendar.MONTH) + 1) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(
								cal1.get(Calendar.DAY_OF_MONTH));
						cal1.setTimeInMillis(begin);
						String ds1 = String.valueOf(cal1.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.MONTH) + 1).length()) + String.valueOf(
								cal1.get(Calendar.MONTH) + 1) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(
								cal1.get(Calendar.DAY_OF_MONTH));
						// ds2 is the end day taken from end itself; unlike buildWeekView, no
						// millisecond is subtracted for timed events.
						cal1.setTimeInMillis(end);
						String ds2 = String.valueOf(cal1.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.MONTH) + 1).length()) + String.valueOf(
								cal1.get(Calendar.MONTH) + 1) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(
								cal1.get(Calendar.DAY_OF_MONTH));
						// Events whose end day is before today are skipped and not counted. An
						// event that started earlier but ends today or later is still listed.
						if ((Long.parseLong(ds2) >= Long.parseLong(ds0))) {
							// One row is five views: column 1 gets a text view, and columns 2 and
							// 3 each get a border view followed by a text view, so the three
							// columns stay aligned row by row.
							RemoteViews eventLayout1 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_col1textview);
							RemoteViews eventLayout2 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_col2textview);
							RemoteViews eventLayout3 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_col3textview);
							RemoteViews eventLayout4 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_border);
							RemoteViews eventLayout5 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_border);
							eventLayout1.setTextColor(R.id.text, colorOfForeground);
							eventLayout2.setTextColor(R.id.text, colorOfForeground);
							eventLayout3.setTextColor(R.id.text, colorOfForeground);	
							eventLayout1.setTextViewText(R.id.text, "");
							eventLayout2.setTextViewText(R.id.text, "");
							eventLayout3.setTextViewText(R.id.text, "");	
							// Separator lines start hidden. They are shown only on the header row
							// of a new date after the first, and only when
							// calendars_ShowSeperatorLines is set.
							eventLayout4.setViewVisibility(R.id.line, View.GONE);
							eventLayout5.setViewVisibility(R.id.line, View.GONE);
							// The separator line color is the foreground with alpha 85 of 255.
							eventLayout4.setInt(R.id.line, "setBackgroundColor", Color.argb(85, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground)));
							eventLayout5.setInt(R.id.line, "setBackgroundColor", Color.argb(85, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground)));
								
							remoteViews.addView(R.id.linearLayout1, eventLayout1);
							remoteViews.addView(R.id.linearLayout2, eventLayout4);
							remoteViews.addView(R.id.linearLayout2, eventLayout2);
							remoteViews.addView(R.id.linearLayout3, eventLayout5);
							remoteViews.addView(R.id.linearLayout3, eventLayout3);
							// Counts whole days between begin and end by truncating long division,
							// so 36 hours gives 1; unlike the week view, no millisecond is
							// subtracted.
							long distance = (long) Math.floor((end - begin) / (1000*60*60*24));
							cal1.setTimeInMillis(begin);
							// A begin date that differs from the last header turns the row just
							// added into a header for that date, and a fresh row is built for the
							// event itself. Each new date therefore adds one extra row, which does
							// not count against appWidgetId.
							if (!CalendarUtils.formatAgendaDate(context, cal1.getTime()).equals(lastDate)) {
								lastDate = CalendarUtils.formatAgendaDate(context, cal1.getTime());
								// Skip separator lines at the first date entry
								if ((!firstDate) && (calendars_ShowSeperatorLines))
								{
									// Separators go on the header row, so lines appear between
									// date groups but not above the first group.
									eventLayout4.setViewVisibility(R.id.line, View.VISIBLE);
									eventLayout5.setViewVisibility(R.id.line, View.VISIBLE);
								}
								// The header shows the date in bold in column 2, followed by two
								// unstyled spaces, and the long weekday name in bold in column 3.
								SpannableString text = new SpannableString((String) lastDate + "  ");
								text.setSpan(new StyleSpan(Typeface.BOLD), 0, lastDate.length(), 0);
								eventLayout2.setTextViewText(R.id.text, text);
								SpannableString text2 = new SpannableString((String) DateUtils.getDayOfWeekString(cal1.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG));
								text2.setSpan(new StyleSpan(Typeface.BOLD), 0, DateUtils.getDayOfWeekString(cal1.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG).length(), 0);
								eventLayout3.setTextViewText(R.id.text, text2);
									
								// Replaces the five references with a new row, appended after the
								// header, which receives the event's text and colors below.
								eventLayout1 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_col1textview);
								eventLayout2 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_col2textview);
								eventLayout3 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_col3textview);
								eventLayout4 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_border);
								eventLayout5 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_border);
								eventLayout1.setTextColor(R.id.text, colorOfForeground);
								eventLayout2.setTextColor(R.id.text, colorOfForeground);
								eventLayout3.setTextColor(R.id.text, colorOfForeground);	
								eventLayout1.setTextViewText(R.id.text, "");
								eventLayout2.setTextViewText(R.id.text, "");
								eventLayout3.setTextViewText(R.id.text, "");	
								eventLayout4.setViewVisibility(R.id.line, View.GONE);
								eventLayout5.setViewVisibility(R.id.line, View.GONE);
								eventLayout4.setInt(R.id.line, "setBackgroundColor", Color.argb(85, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground)));
								eventLayout5.setInt(R.id.line, "setBackgroundColor", Color.argb(85, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground)));
									
								remoteViews.addView(R.id.linearLayout1, eventLayout1);
								remoteViews.addView(R.id.linearLayout2, eventLayout4);
								remoteViews.addView(R.id.linearLayout2, eventLayout2);
								remoteViews.addView(R.id.linearLayout3, eventLayout5);
								remoteViews.addView(R.id.linearLayout3, eventLayout3);
								firstDate = false;
							}		
							// An event covering today (begin day at or before today, end day at or
							// after it) is drawn in the marks color; others use their calendar's
							// color. This overrides the foreground color set when the views were
							// created.
							if (Long.parseLong(ds1) <= Long.parseLong(ds0) && Long.parseLong(ds2) >= Long.parseLong(ds0)) {
								eventLayout1.setTextColor(R.id.text, colorOfMarks);
								eventLayout2.setTextColor(R.id.text, colorOfMarks);
								eventLayout3.setTextColor(R.id.text, colorOfMarks);
							} else {
								eventLayout1.setTextColor(R.id.text, colorToUse);
								eventLayout2.setTextColor(R.id.text, colorToUse);
								eventLayout3.setTextColor(R.id.text, colorToUse);
							}

							// A multi-day timed event shows the start time in column 2, and in
							// column 3 a double arrow, the end date and time, three spaces and the
							// title. A multi-day all-day event shows a double arrow with the end
							// date in column 2 and the title in column 3.
							if (distance > 0) {
								// Long Event
								if (allDay == false) {
									eventLayout2.setTextViewText(R.id.text, (String) timeFormat.format(cal1.getTime()));
									cal1.setTimeInMillis(end);
									eventLayout3
											.setTextViewText(R.id.text,
													(String) "\u2194 " + CalendarUtils.formatAgendaDate(context, cal1.getTime()) + ", " + timeFormat.format(
															cal1.getTime())
															+ "   " + title);
								} else { 
									cal1.setTimeInMillis(end);
									String title2 = "\u2194 " + CalendarUtils.formatAgendaDate(context, cal1.getTime());
									eventLayout2.setTextViewText(R.id.text, (String) title2);
									eventLayout3.setTextViewText(R.id.text, (String) title);
								}
							} else {
								// Short event
								String title2;
								// Short events show the start time, optionally a dash and the end
								// time, or the localized all-day string. cal1 still holds begin
								// here because it was set just before the header check.
								if (allDay == false) {
									if (calendars_AgendaShowEndTime) {
										title2 = timeFormat.format(cal1.getTime());
										cal1.setTimeInMillis(end);
										title2 = title2 + "-" + timeFormat.format(cal1.getTime());
									} else {
										title2 = timeFormat.format(cal1.getTime());
									}
								} else {
									title2 = context.getString(R.string.allday);
								}	
								eventLayout2.setTextViewText(R.id.text, (String) title2);
								eventLayout3.setTextViewText(R.id.text, (String) title);
							}								
						} else
							i--;
					} else
						i--;
				}
			}
		} else {
			// The ungrouped layout uses the same row consumption and skip counting as above. Each
			// event's date goes in the first column, and there are no header rows.
			for (int i = 0; i < appWidgetId; i++) {
				if ((cursor != null) && cursor.moveToNext()) {
					// The first column is made visible so it can hold dates.
					remoteViews.setViewVisibility(R.id.linearLayout1,
							View.VISIBLE);
					String title = cursor.getString(0);
					long begin = cursor.getLong(1);
					long end = cursor.getLong(2);
					Boolean allDay = !(cursor.getString(3).equals("0"));
					Long calendarId = cursor.getLong(4);
					if (CalendarUtils.isCalendarVisible(context, calendarId)) {
						int colorToUse = CalendarUtils.getCalendarColor(context, calendarId);
						if (allDay == true) {
							Time startTime = new Time();
							begin = CalendarUtils.toJulianDay(startTime, cursor.getLong(1));
							end = CalendarUtils.toJulianDay(startTime, cursor.getLong(2) - 1);
						}
						// Day value (yyyyMMdd) of today
						cal1 = Calendar.getInstance(TimeZone.getDefault());

						String ds0 = String.valueOf(cal1.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.MONTH) + 1).length()) + String.valueOf(
								cal1.get(Calendar.MONTH) + 1) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(
								cal1.get(Calendar.DAY_OF_MONTH));
						cal1.setTimeInMillis(begin);
						String ds1 = String.valueOf(cal1.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.MONTH) + 1).length()) + String.valueOf(
								cal1.get(Calendar.MONTH) + 1) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(
								cal1.get(Calendar.DAY_OF_MONTH));
						cal1.setTimeInMillis(end);
						String ds2 = String.valueOf(cal1.get(Calendar.YEAR)) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.MONTH) + 1).length()) + String.valueOf(
								cal1.get(Calendar.MONTH) + 1) + "00".substring(0, 2 - String.valueOf(cal1.get(Calendar.DAY_OF_MONTH)).length()) + String.valueOf(
								cal1.get(Calendar.DAY_OF_MONTH));
						// As in the grouped branch, only events ending today or later are listed.
						if ((Long.parseLong(ds2) >= Long.parseLong(ds0))) {
							RemoteViews eventLayout1 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_col1textview);
							RemoteViews eventLayout2 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_col2textview);
							RemoteViews eventLayout3 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_col3textview);
							RemoteViews eventLayout4 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_border);
							RemoteViews eventLayout5 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_border);
							eventLayout1.setTextColor(R.id.text, colorOfForeground);
							eventLayout2.setTextColor(R.id.text, colorOfForeground);
							eventLayout3.setTextColor(R.id.text, colorOfForeground);	
							eventLayout1.setTextViewText(R.id.text, "");
							eventLayout2.setTextViewText(R.id.text, "");
							eventLayout3.setTextViewText(R.id.text, "");	
							// Separator lines are hidden only when more than five events are
							// requested. Otherwise the border views keep the visibility and color
							// their layout defines.
							if (appWidgetId > 5) {
								eventLayout4.setViewVisibility(R.id.line, View.GONE);
								eventLayout5.setViewVisibility(R.id.line, View.GONE);
							}
							remoteViews.addView(R.id.linearLayout1, eventLayout1);
							remoteViews.addView(R.id.linearLayout2, eventLayout4);
							remoteViews.addView(R.id.linearLayout2, eventLayout2);
							remoteViews.addView(R.id.linearLayout3, eventLayout5);
							remoteViews.addView(R.id.linearLayout3, eventLayout3);
							if (Long.parseLong(ds1) <= Long.parseLong(ds0) && Long.parseLong(ds2) >= Long.parseLong(ds0)) {
								eventLayout1.setTextColor(R.id.text, colorOfMarks);
								eventLayout2.setTextColor(R.id.text, colorOfMarks);
								eventLayout3.setTextColor(R.id.text, colorOfMarks);
							} else {
								eventLayout1.setTextColor(R.id.text, colorToUse);
								eventLayout2.setTextColor(R.id.text, colorToUse);
								eventLayout3.setTextColor(R.id.text, colorToUse);
							}
							// Column 3 gets the event title now, before the short-event branch
							// below reuses the variable title for the time text; doing this after
							// that branch would put the time in both columns.
							eventLayout3.setTextViewText(R.id.text, (String) title);

							// Counts whole days the same way as in the grouped branch.
							long distance = (long) Math.floor((end - begin) / (1000*60*60*24));
							cal1.setTimeInMillis(begin);
							if (distance > 0) {
								// Long Event
								if (allDay == false) {
									// Start row, then an extra row for the end
									eventLayout1.setTextViewText(R.id.text, (String) CalendarUtils.formatAgendaDate(context, cal1.getTime()));
									// A multi-day timed event takes two rows. This first row shows
									// the start date and a right arrow with the start time, with
									// the title already in column 3.
									eventLayout2.setTextViewText(R.id.text, (String) "\u2192 " + timeFormat.format(cal1.getTime()));
									// The second row, for the end, is a fresh set of views
									// appended after the first. It belongs to the same loop pass,
									// so it does not count as another event, and its column 3
									// stays empty.
									eventLayout1 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_col1textview);
									eventLayout2 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_col2textview);
									eventLayout3 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_col3textview);
									eventLayout4 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_border);
									eventLayout5 = new RemoteViews(context.getPackageName(), R.layout.agenda_item_border);
									eventLayout1.setTextColor(R.id.text, colorOfForeground);
									eventLayout2.setTextColor(R.id.text, colorOfForeground);
									eventLayout3.setTextColor(R.id.text, colorOfForeground);	
									eventLayout1.setTextViewText(R.id.text, "");
									eventLayout2.setTextViewText(R.id.text, "");
									eventLayout3.setTextViewText(R.id.text, "");	
									if (appWidgetId > 5) {
										eventLayout4.setViewVisibility(R.id.line, View.GONE);
										eventLayout5.setViewVisibility(R.id.line, View.GONE);
									}
									remoteViews.addView(R.id.linearLayout1, eventLayout1);
									remoteViews.addView(R.id.linearLayout2, eventLayout4);
									remoteViews.addView(R.id.linearLayout2, eventLayout2);
									remoteViews.addView(R.id.linearLayout3, eventLayout5);
									remoteViews.addView(R.id.linearLayout3, eventLayout3);
									// The end row takes the same marks-or-calendar color as the
									// start row.
									if (Long.parseLong(ds1) <= Long.parseLong(ds0) && Long.parseLong(ds2) >= Long.parseLong(ds0)) {
										eventLayout1.setTextColor(R.id.text, colorOfMarks);
										eventLayout2.setTextColor(R.id.text, colorOfMarks);
										eventLayout3.setTextColor(R.id.text, colorOfMarks);
									} else {
										eventLayout1.setTextColor(R.id.text, colorToUse);
										eventLayout2.setTextColor(R.id.text, colorToUse);
										eventLayout3.setTextColor(R.id.text, colorToUse);
									}			
									// cal1 moves to end for the end date and a left arrow with the
									// end time.
									cal1.setTimeInMillis(end);
									eventLayout1.setTextViewText(R.id.text, (String) CalendarUtils.formatAgendaDate(context, cal1.getTime()));
									eventLayout2.setTextViewText(R.id.text, (String) "\u2190 " + timeFormat.format(cal1.getTime()));
								} else { 
									// Multi-day all-day events stay on one row, with the start
									// date in column 1 and a double arrow with the end date in
									// column 2.
									eventLayout1.setTextViewText(R.id.text, (String) CalendarUtils.formatAgendaDate(context, cal1.getTime()));
									cal1.setTimeInMillis(end);
									String title2 = "\u2194 " + CalendarUtils.formatAgendaDate(context, cal1.getTime());
									eventLayout2.setTextViewText(R.id.text, (String) title2);
								}
							} else {
								
								// Short events show the begin date in column 1, and in column 2
								// the start time, the optional end time or the all-day string.
								eventLayout1.setTextViewText(R.id.text, (String) CalendarUtils.formatAgendaDate(context, cal1.getTime()));
								// Short event
								if (allDay == false) {
									if (calendars_AgendaShowEndTime) {
										title = timeFormat.format(cal1.getTime());
										cal1.setTimeInMillis(end);
										title = title + "-" + timeFormat.format(cal1.getTime());
									} else {
										title = timeFormat.format(cal1.getTime());
									}
								} else {
									title = context.getString(R.string.allday);
								}	
								eventLayout2.setTextViewText(R.id.text, (String) title);
							}								
						} else
							i--;
					} else
						i--;
				}	
			}
		}
		// The cursor is closed after either branch finishes, with the same null check the loops
		// use.
		if (cursor != null)
			cursor.close();
	}
}
