package com.tg.calendarnoteswidget;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Per-widget state (selected month, year, week, notes page and view, kept in the default
 * preferences under the widget id), calendar-provider queries and the calendar settings the
 * widgets, the day view and the notification share.
 */
public final class CalendarUtils {

	/**
	 * These are suffixes of layout ids, not display text. Index 0 is the week start (Monday), so
	 * the order must match the CalWeekDay and CalWeekHeader ids.
	 */
	private static final String[] WEEKDAYS = { "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" };

	private CalendarUtils() {
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static void putInt(Context context, String key, int value, int appWidgetId) {
		// State keys have the form "appwidget<id>_<key>", for example "appwidget17_SelectedMonth".
		// commit is synchronous, so a get right after a set sees the new value.
		prefs(context).edit().putInt("appwidget" + appWidgetId + "_" + key, value).commit();
	}

	private static int getInt(Context context, String key, int defaultValue, int appWidgetId) {
		return prefs(context).getInt("appwidget" + appWidgetId + "_" + key, defaultValue);
	}

	/** The month shown by the widget, 1 to 12; the current month until one is chosen. */
	public static int getSelectedMonth(Context context, int appWidgetId) {
		// Calendar.MONTH counts from 0, hence +1. The default is computed on each call, so a
		// widget with no stored month follows the current month.
		return getInt(context, "SelectedMonth", Calendar.getInstance().get(Calendar.MONTH) + 1, appWidgetId);
	}

	public static void setSelectedMonth(Context context, int month, int appWidgetId) {
		putInt(context, "SelectedMonth", month, appWidgetId);
	}

	public static int getSelectedYear(Context context, int appWidgetId) {
		return getInt(context, "SelectedYear", Calendar.getInstance().get(Calendar.YEAR), appWidgetId);
	}

	public static void setSelectedYear(Context context, int year, int appWidgetId) {
		putInt(context, "SelectedYear", year, appWidgetId);
	}

	/** The first day of the week the widget shows; the Monday of the current week until one is chosen. */
	public static Calendar getSelectedWeekStart(Context context, int appWidgetId) {
		Calendar weekStart = Calendar.getInstance(TimeZone.getDefault());
		// -1 marks "never chosen".
		long stored = prefs(context).getLong("appwidget" + appWidgetId + "_SelectedWeekStart", -1);
		if (stored != -1) {
			weekStart.setTimeInMillis(stored);
		} else {
			// Sunday is 1 and Monday is 2, so the offset is 0 on Monday, -1 on Tuesday and -5 on
			// Saturday. Sunday gives +1 and is turned into -6, the Monday before.
			int offset = Calendar.MONDAY - weekStart.get(Calendar.DAY_OF_WEEK);
			weekStart.add(Calendar.DAY_OF_YEAR, offset == 1 ? -6 : offset);
		}
		// A stored value is also cut to midnight here, but a stored day that is not a Monday is
		// returned unchanged.
		weekStart.set(Calendar.HOUR_OF_DAY, 0);
		weekStart.set(Calendar.MINUTE, 0);
		weekStart.set(Calendar.SECOND, 0);
		weekStart.set(Calendar.MILLISECOND, 0);
		return weekStart;
	}

	public static void setSelectedWeekStart(Context context, Calendar weekStart, int appWidgetId) {
		prefs(context).edit().putLong("appwidget" + appWidgetId + "_SelectedWeekStart", weekStart.getTimeInMillis()).commit();
	}

	public static int getSelectedNotesPage(Context context, int appWidgetId) {
		return getInt(context, "SelectedNotesPage", 0, appWidgetId);
	}

	public static void setSelectedNotesPage(Context context, int page, int appWidgetId) {
		putInt(context, "SelectedNotesPage", page, appWidgetId);
	}

	/** The index of the last notes page, as the notes panel last counted it. */
	public static int getAvailableNotesPages(Context context, int appWidgetId) {
		return getInt(context, "AvailableNotesPages", 0, appWidgetId);
	}

	public static void setAvailableNotesPages(Context context, int pages, int appWidgetId) {
		putInt(context, "AvailableNotesPages", pages, appWidgetId);
	}

	/** 0 shows the calendar, 1 the notes. */
	public static int getLastSelectedView(Context context, int appWidgetId) {
		return getInt(context, "LastSelectedView", 0, appWidgetId);
	}

	public static void setLastSelectedView(Context context, int view, int appWidgetId) {
		putInt(context, "LastSelectedView", view, appWidgetId);
	}

	/** 0 shows the month, 1 the week (Widget_4x4). */
	public static int getSelectedCalView(Context context, int appWidgetId) {
		return getInt(context, "SelectedCalView", 0, appWidgetId);
	}

	public static void setSelectedCalView(Context context, int view, int appWidgetId) {
		putInt(context, "SelectedCalView", view, appWidgetId);
	}

	public static Providers getCalendarProvider(Context context) {
		// The same provider is returned whatever the context.
		return Providers.GOOGLE_8_PLUS;
	}

	/**
	 * The instances between begin and end with the provider's columns (title, begin, end, allDay,
	 * calendar_id), in time order.
	 */
	public static Cursor queryEvents(Context context, long begin, long end) {
		Uri.Builder builder = Uri.parse(getCalendarProvider(context).getInstanceUri()).buildUpon();
		// The instances URI takes begin and then end, both in epoch millis, as path segments.
		ContentUris.appendId(builder, begin);
		ContentUris.appendId(builder, end);
		// getEventDays reads columns 1 to 4 by position, so the projection order matters. The
		// cursor may be null.
		return context.getContentResolver().query(builder.build(), getCalendarProvider(context).getProjection(), null, null, "begin ASC");
	}

	/** The "d.M.yyyy" keys of the days between begin and end that events of shown calendars cover. */
	public static HashSet<String> getEventDays(Context context, long begin, long end) {
		HashSet<String> days = new HashSet<String>();
		Cursor cursor = queryEvents(context, begin, end);
		Calendar day = Calendar.getInstance(TimeZone.getDefault());
		while (cursor != null && cursor.moveToNext()) {
			if (!isCalendarVisible(context, cursor.getLong(4)))
				continue;
			long eventBegin = cursor.getLong(1);
			// End is exclusive, so 1 ms is taken off: an event ending at 00:00 does not mark the
			// next day. The max keeps a zero-length event on its begin day.
			long eventEnd = Math.max(eventBegin, cursor.getLong(2) - 1);
			// "0" means a timed event; any other value is treated as all-day.
			if (!cursor.getString(3).equals("0")) {
				Time time = new Time();
				// All-day bounds are moved from UTC to local midnight of the same dates, so they
				// do not spill into a neighbouring day.
				eventBegin = toJulianDay(time, cursor.getLong(1));
				eventEnd = toJulianDay(time, Math.max(cursor.getLong(1), cursor.getLong(2) - 1));
			}
			// The span is clipped to the queried range on both ends.
			day.setTimeInMillis(Math.max(eventBegin, begin));
			Calendar last = Calendar.getInstance(TimeZone.getDefault());
			last.setTimeInMillis(Math.min(eventEnd, end));
			// The date test covers the last day when day's time of day is later than last's. With
			// day at 15:00 on the 3rd and last at 10:00 on the 5th, the 3rd and 4th pass the first
			// test and the 5th passes only the second.
			while (!day.after(last) || (day.get(Calendar.YEAR) == last.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == last.get(Calendar.DAY_OF_YEAR))) {
				// The key has no zero padding; readers must build keys the same way.
				days.add(day.get(Calendar.DAY_OF_MONTH) + "." + (day.get(Calendar.MONTH) + 1) + "." + day.get(Calendar.YEAR));
				day.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		if (cursor != null)
			cursor.close();
		return days;
	}

	public static boolean isCalendarVisible(Context context, long calendarId) {
		// Calendars never set in the settings are shown.
		return prefs(context).getBoolean("calendars_ShowCalID" + calendarId, true);
	}

	/**
	 * The colour a calendar's events are drawn in: the calendar's own colour ("systemcolor"), the
	 * user's colour ("usercolor") or the foreground colour (the default).
	 */
	public static int getCalendarColor(Context context, long calendarId) {
		SharedPreferences sp = prefs(context);
		int colorOfForeground = sp.getInt("general_ColorOfForeground", 0xff000000);
		String colorList = sp.getString("calendars_list_ColorOfCalID" + calendarId, "foregroundcolor");
		if (colorList.equals("usercolor"))
			return sp.getInt("calendars_ColorOfCalID" + calendarId, colorOfForeground);
		if (colorList.equals("systemcolor")) {
			// This queries the provider on every call.
			Cursor cursor = context.getContentResolver().query(Uri.parse(getCalendarProvider(context).getCalendarUri()), new String[] { "calendar_color" }, "_id = ?", new String[] { String.valueOf(calendarId) }, null);
			try {
				if (cursor != null && cursor.moveToFirst())
					return cursor.getInt(0);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return colorOfForeground;
	}

	/**
	 * An all-day event is stored at UTC midnight; this gives the local midnight of the same date
	 * (and likewise any other UTC time of day), so the event stays on its date in every time zone.
	 */
	public static long toJulianDay(Time time, long utcMillis) {
		// The time is set in UTC, then the zone is swapped without changing the fields, so the
		// same wall-clock time is read as local. In UTC+2, UTC midnight maps to local midnight, 2
		// hours earlier in millis. The passed Time is modified.
		time.timezone = Time.TIMEZONE_UTC;
		time.set(utcMillis);
		time.timezone = TimeZone.getDefault().getID();
		return time.normalize(true);
	}

	/** A date in the agenda, in the pattern chosen under calendars_AgendaDateFormat. */
	public static String formatAgendaDate(Context context, Date date) {
		String pattern = prefs(context).getString("calendars_AgendaDateFormat", context.getString(R.string.agendaDateFormatDefault));
		// A pattern SimpleDateFormat cannot parse throws IllegalArgumentException here.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	public static boolean isScrollable(Context context) {
		return prefs(context).getBoolean("calendars_Scrollable", false);
	}

	/** The month grid cell of a row (0 is the weekday row) and a column, both counted from 1. */
	public static int getDayButtonId(Context context, int row, int column) {
		// Row and column are joined with no separator (row 1, column 7 gives "Day17"), which only
		// works for single digits. getIdentifier returns 0 when no such id exists.
		return context.getResources().getIdentifier("Day" + row + column, "id", context.getPackageName());
	}

	/** The event column of the week view's day, 0 to 6 from the week start. */
	public static int getWeekButtonId(Context context, int day) {
		// A day outside 0 to 6 throws ArrayIndexOutOfBoundsException.
		return context.getResources().getIdentifier("CalWeekDay" + WEEKDAYS[day], "id", context.getPackageName());
	}

	public static int getWeekHeaderId(Context context, int day) {
		return context.getResources().getIdentifier("CalWeekHeader" + WEEKDAYS[day], "id", context.getPackageName());
	}

	/** The note slot 1 to 8 of the notes panel. */
	public static int getNoteButtonId(Context context, int index) {
		// A missing id gives 0.
		return context.getResources().getIdentifier("Note" + index, "id", context.getPackageName());
	}
}
