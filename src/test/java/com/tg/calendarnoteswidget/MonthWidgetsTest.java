/*
 * Checks the month widgets under Robolectric. Each test places a widget through Host, which runs
 * the services the widget's update starts, then lays out the widget's view and reads texts,
 * colours and visibilities from it. setUp fills the calendar provider before each test with two
 * calendars and five events. The second calendar is hidden by preference, so the marking checks
 * expect the days of visible events to be marked and the hidden event's day not. cell maps a date
 * to its grid button by counting whole days from the Monday that opens the grid. markColor gives
 * the colour a marked day should have. Clicks go through Host.click, which idles the main looper
 * and runs the started services, so the view must be fetched again afterwards.
 */
package com.tg.calendarnoteswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CalendarProviderStandIn;

/** The month widgets 3x2, 4x2 and 4x3, and refreshing on calendar changes. */
@RunWith(RobolectricTestRunner.class)
public class MonthWidgetsTest {

    /**
     * Text colour expected on marked days of the shown month. markColor uses the same green at
     * alpha 160 for marked days that belong to another month but still sit in the grid.
     */
    static final int MARKS = 0xff97bf0d;
    /**
     * Expected background of today's cell: black at alpha 85 out of 255.
     */
    static final int TODAY_BACKGROUND = Color.argb(85, 0, 0, 0);

    /**
     * Every test starts from the same calendar data. fillCalendar also registers the provider, so
     * tests that insert events later can reach it.
     */
    @Before
    public void setUp() {
        Host.fillCalendar();
    }

    /** The grid cell that shows the date in a widget showing the month (Monday first). */
    static TextView cell(View widget, Calendar date, int month, int year) {
        // The grid starts on the Monday on or before the 1st of the month. For March 2026, which
        // begins on a Sunday, that is Monday 23 February.
        Calendar first = Calendar.getInstance();
        // clear() drops the current time of day, so the first day sits at midnight and the day
        // difference below is a whole number.
        first.clear();
        first.set(year, month - 1, 1);
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 counts the days back to
        // Monday. Monday 2 gives 0, Wednesday 4 gives 2, and Sunday 1 gives 6.
        int back = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        first.add(Calendar.DAY_OF_YEAR, -back);
        // The date is cloned so the caller's Calendar is left as it was.
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        // Rounding absorbs a daylight-saving day of 23 or 25 hours, which would otherwise truncate
        // to the wrong index.
        int index = (int) Math.round((day.getTimeInMillis() - first.getTimeInMillis()) / 86400000.0);
        // Passes the week index / 7 + 1 and the weekday index % 7 + 1, both counting from 1. For
        // example, index 8 (the second Tuesday of the grid) gives 2 and 2.
        return (TextView) widget.findViewById(CalendarUtils.getDayButtonId(Host.app(), index / 7 + 1, index % 7 + 1));
    }

    /**
     * A day falling in the next month's part of the grid is expected in the translucent green. For
     * example, if today is the 30th, then day(2) is checked against alpha 160.
     */
    static int markColor(Calendar date, int month) {
        return date.get(Calendar.MONTH) + 1 == month ? MARKS : Color.argb(160, 0x97, 0xbf, 0x0d);
    }

    /**
     * Returns 0 when the background is null or not a ColorDrawable. instanceof is false for null,
     * so no separate null check is needed.
     */
    static int background(View view) {
        return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
    }

    @Test
    public void monthWidgetShowsMonthEventDaysAndToday() throws Exception {
        // Meeting makes today marked. Holiday covers day 1, Trip covers days 2 to 4, and day 6
        // holds only Secret from the hidden calendar.
        int id = Host.place(Widget_3x2.class, R.layout.main_3x2);
        View widget = Host.widgetView(id, 600, 400);
        Calendar today = Host.day(0);
        int month = today.get(Calendar.MONTH) + 1, year = today.get(Calendar.YEAR);

        // The header is the standalone month name ("LLLL") in the default locale, followed by the
        // year.
        assertEquals(new SimpleDateFormat("LLLL", Locale.getDefault()).format(today.getTime()) + " " + year,
                ((TextView) widget.findViewById(R.id.textViewCalHeader)).getText().toString());
        TextView todayCell = cell(widget, today, month, year);
        assertEquals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)), todayCell.getText().toString());
        assertEquals(TODAY_BACKGROUND, background(todayCell));
        assertEquals(MARKS, todayCell.getCurrentTextColor());
        // markColor is asked per day because, near a month end, these days can fall in the next
        // month's part of the grid.
        for (int days = 1; days <= 4; days++)
            assertEquals("all-day and three-day events mark day " + days, markColor(Host.day(days), month), cell(widget, Host.day(days), month, year).getCurrentTextColor());
        assertFalse("a day with only a hidden calendar's event is not marked", cell(widget, Host.day(6), month, year).getCurrentTextColor() == markColor(Host.day(6), month));
    }

    @Test
    public void monthButtonsMoveAcrossTheYearEnd() throws Exception {
        int id = Host.place(Widget_3x2.class, R.layout.main_3x2);
        // Month and year are stored per widget id. Setting them directly puts the widget on
        // December 2026 without any clicks.
        CalendarUtils.setSelectedMonth(Host.app(), 12, id);
        CalendarUtils.setSelectedYear(Host.app(), 2026, id);

        // Right from December must wrap to January and raise the year. The view is fetched again
        // because the click's services updated the widget.
        Host.click(Host.widgetView(id, 600, 400), R.id.buttonRight);
        View widget = Host.widgetView(id, 600, 400);
        assertEquals(1, CalendarUtils.getSelectedMonth(Host.app(), id));
        assertTrue(((TextView) widget.findViewById(R.id.textViewCalHeader)).getText().toString().endsWith(" 2027"));

        // Two clicks left go from January 2027 to December 2026, then to November 2026. Each click
        // gets a freshly fetched view.
        Host.click(widget, R.id.buttonLeft);
        Host.click(Host.widgetView(id, 600, 400), R.id.buttonLeft);
        assertEquals(11, CalendarUtils.getSelectedMonth(Host.app(), id));
        assertEquals(2026, CalendarUtils.getSelectedYear(Host.app(), id));
    }

    @Test
    public void gridEdgesFollowTheWeekStartAndShowWeekNumbers() throws Exception {
        // March 2026 begins on a Sunday.
        int id = Host.widgets().createWidget(Widget_3x2.class, R.layout.main_3x2);
        // The widget is created without running its services, so the month, year and week-number
        // preference are all set before the first update at runStartedServices.
        CalendarUtils.setSelectedMonth(Host.app(), 3, id);
        CalendarUtils.setSelectedYear(Host.app(), 2026, id);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("calendars_ShowWeekNumbers", true).commit();
        Host.runStartedServices();
        View widget = Host.widgetView(id, 600, 400);
        // In the Monday-first grid the first cell is 23 February, Day17 is Sunday 1 March, and the
        // 42nd cell (row 6, column 7) is Sunday 5 April.
        assertEquals("23", ((TextView) widget.findViewById(R.id.Day11)).getText().toString());
        assertEquals("1", ((TextView) widget.findViewById(R.id.Day17)).getText().toString());
        assertEquals("5", ((TextView) widget.findViewById(R.id.Day67)).getText().toString());
        Calendar tuesday = Calendar.getInstance();
        tuesday.set(2026, Calendar.FEBRUARY, 24);
        // The first row's week number is compared with WEEK_OF_YEAR for a Tuesday in that row,
        // under the default locale's week rules.
        assertEquals(String.valueOf(tuesday.get(Calendar.WEEK_OF_YEAR)), ((TextView) widget.findViewById(R.id.week_of_year_1)).getText().toString());

        // A Sunday-first grid puts 1 March in the first cell and Sun in the header row, and week
        // numbers turn to empty text. onUpdate is called directly so the changed preferences take
        // effect.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("calendars_WeekStartsWith", false).putBoolean("calendars_ShowWeekNumbers", false).commit();
        new Widget_3x2().onUpdate(Host.app(), AppWidgetManager.getInstance(Host.app()), new int[] { id });
        Host.runStartedServices();
        widget = Host.widgetView(id, 600, 400);
        assertEquals("1", ((TextView) widget.findViewById(R.id.Day11)).getText().toString());
        assertEquals("Sun", ((TextView) widget.findViewById(R.id.Day01)).getText().toString());
        assertEquals("", ((TextView) widget.findViewById(R.id.week_of_year_1)).getText().toString());
    }

    @Test
    public void buttonsCarryWhatTheCodePutsInThem() throws Exception {
        int id = Host.place(Widget_3x2.class, R.layout.main_3x2);
        View widget = Host.widgetView(id, 600, 400);
        Calendar today = Host.day(0);

        Host.click(widget, R.id.textViewCalHeader);
        // Each tap's result is read as the next activity started on the application.
        Intent picker = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ActivityDatePicker.class.getName(), picker.getComponent().getClassName());
        assertEquals(id, picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("Widget_3x2", picker.getStringExtra("com.tg.calendarnoteswidget.WidgetClassNameString"));

        Host.click(widget, cell(widget, today, today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR)).getId());
        Intent day = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ActivityDayView.class.getName(), day.getComponent().getClassName());
        Calendar shown = Calendar.getInstance();
        // The day cell's action is "DayPopup " followed by milliseconds. Only the day of year is
        // compared, because the time of day is not fixed.
        shown.setTimeInMillis(Long.parseLong(day.getAction().substring("DayPopup ".length())));
        assertEquals(today.get(Calendar.DAY_OF_YEAR), shown.get(Calendar.DAY_OF_YEAR));

        // Add opens the event editor by MIME type rather than by class.
        Host.click(widget, R.id.buttonAddAppointment);
        Intent add = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, add.getAction());
        assertEquals("vnd.android.cursor.item/event", add.getType());

        Host.click(widget, R.id.buttonOptions);
        assertEquals(ActivitySettings.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // The refresh click rebuilds the widget under the new preference, so the same day cell now
        // opens the calendar app's time URI instead of ActivityDayView.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("calendars_UseSystemDayView", true).commit();
        Host.click(widget, R.id.buttonRefresh);
        widget = Host.widgetView(id, 600, 400);
        Host.click(widget, cell(widget, today, today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR)).getId());
        Intent system = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, system.getAction());
        assertTrue(system.getDataString().startsWith("content://com.android.calendar/time/"));
    }

    @Test
    public void notesPanelShowsEightNotesAPage() throws Exception {
        // The database is removed first, so the nine notes are the only rows and the ninth gets id
        // 9, as the NOTESEDIT check below expects.
        Host.clearNotes();
        NotesDbHelper helper = new NotesDbHelper(Host.app());
        for (int i = 1; i <= 9; i++) {
            ContentValues note = new ContentValues();
            note.put("title", "Note " + i);
            note.put("content", "text " + i);
            helper.getWritableDatabase().insert("notes", null, note);
        }
        helper.close();
        int id = Host.place(Widget_4x2.class, R.layout.main_4x2);
        // The first page shows notes 1 to 8, with only the right arrow visible.
        Host.click(Host.widgetView(id, 600, 400), R.id.buttonNotes);
        View widget = Host.widgetView(id, 600, 400);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.linearLayoutViewNotes).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.linearLayoutViewCalendar).getVisibility());
        List<String> texts = Host.texts(widget.findViewById(R.id.linearLayoutViewNotes));
        assertTrue(texts.contains("Note 8"));
        assertFalse(texts.contains("Note 9"));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.buttonNotesLeft).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.buttonNotesRight).getVisibility());

        // Page two holds only Note 9, in the first slot. The other slots are hidden and only the
        // left arrow shows.
        Host.click(widget, R.id.buttonNotesRight);
        widget = Host.widgetView(id, 600, 400);
        assertEquals("Note 9", ((TextView) widget.findViewById(R.id.Note1)).getText().toString());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.Note2).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.buttonNotesLeft).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.buttonNotesRight).getVisibility());

        // Tapping a note sends NOTESEDIT with the note id. The edit button sends NOTESADD for a
        // new note.
        Host.click(widget, R.id.Note1);
        assertEquals("NOTESEDIT 9", shadowOf(Host.app()).getNextStartedActivity().getAction());
        Host.click(widget, R.id.buttonNotesEdit);
        assertEquals("NOTESADD", shadowOf(Host.app()).getNextStartedActivity().getAction());

        Host.click(widget, R.id.buttonCalendar);
        assertEquals(View.VISIBLE, Host.widgetView(id, 600, 400).findViewById(R.id.linearLayoutViewCalendar).getVisibility());
    }

    @Test
    public void widget4x3ListsUpcomingEventsUnderTheMonth() throws Exception {
        int id = Host.place(Widget_4x3.class, R.layout.main_4x3);
        List<String> agenda = Host.texts(Host.widgetView(id, 600, 600).findViewById(R.id.linearLayoutUpcoming));
        // The agenda includes the event six weeks out, leaves out Secret from the hidden calendar,
        // and keeps Meeting before Holiday.
        assertTrue(agenda.containsAll(List.of("Meeting", "Holiday", "Trip", "In six weeks")));
        assertFalse(agenda.contains("Secret"));
        assertTrue(agenda.indexOf("Meeting") < agenda.indexOf("Holiday"));
        // The agenda does not follow the shown month. After moving to the next month and
        // rebuilding the view as on rotation, today's Meeting must still be listed.
        Host.click(Host.widgetView(id, 600, 600), R.id.buttonRight);
        Host.widgets().reconstructWidgetViewAsIfPhoneWasRotated(id);
        assertTrue("the next month keeps the agenda", Host.texts(Host.widgetView(id, 600, 600).findViewById(R.id.linearLayoutUpcoming)).contains("Meeting"));

        // With Scrollable on, the scrollable layout holds a collection view. Its first row is
        // taken straight from the service's factory and inflated against the application.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("calendars_Scrollable", true).commit();
        id = Host.place(Widget_4x3.class, R.layout.main_4x3_scrollable);
        View widget = Host.widgetView(id, 600, 600);
        assertTrue(widget.findViewById(R.id.ScrollableAgenda) != null);
        AgendaScrollWidgetService service = Robolectric.buildService(AgendaScrollWidgetService.class).create().get();
        RemoteViews row = service.onGetViewFactory(new Intent()).getViewAt(0);
        View rowView = row.apply(Host.app(), null);
        Host.layout(rowView, 600, 400);
        assertTrue(Host.texts(rowView).containsAll(List.of("Meeting", "Holiday", "Trip")));
    }

    @Test
    public void insertingAnEventRefreshesTheWidgets() throws Exception {
        int id = Host.place(Widget_3x2.class, R.layout.main_3x2);
        Calendar date = Host.day(5);
        int month = Host.day(0).get(Calendar.MONTH) + 1, year = Host.day(0).get(Calendar.YEAR);
        // Day 5 has no event yet, so its cell must not have the mark colour.
        assertFalse(cell(Host.widgetView(id, 600, 400), date, month, year).getCurrentTextColor() == markColor(date, month));

        // The insert alone must start the widget's update. Running the started services then
        // brings the new mark into the grid.
        CalendarProviderStandIn.insertEvent(Host.app().getContentResolver(), 1, "New", Host.at(5, 8), Host.at(5, 9), false, false);
        Host.runStartedServices();
        assertEquals(markColor(date, month), cell(Host.widgetView(id, 600, 400), date, month, year).getCurrentTextColor());
    }

    @Test
    public void allDayEventsKeepTheirDateInEveryTimeZone() {
        // The default time zone is global to the JVM, so the finally block restores it for the
        // other tests.
        TimeZone saved = TimeZone.getDefault();
        try {
            // In Los Angeles, UTC midnight of 10 March is the evening of 9 March, so toJulianDay
            // must map it to local midnight of 10 March, not to the 9th.
            TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(2026, Calendar.MARCH, 10);
            Calendar local = Calendar.getInstance();
            local.clear();
            local.set(2026, Calendar.MARCH, 10);
            assertEquals(local.getTimeInMillis(), CalendarUtils.toJulianDay(new Time(), utc.getTimeInMillis()));

            CalendarProviderStandIn.insertEvent(Host.app().getContentResolver(), 1, "Day off", utc.getTimeInMillis(), utc.getTimeInMillis() + 86400000L, true, false);
            // The all-day event must yield exactly one day key, "10.3.2026", across a range of
            // three days on either side. The month has no padding.
            assertEquals(List.of("10.3.2026"), List.copyOf(CalendarUtils.getEventDays(Host.app(), local.getTimeInMillis() - 3 * 86400000L, local.getTimeInMillis() + 3 * 86400000L)));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
