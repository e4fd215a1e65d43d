/*
 * Tests Widget_4x4 and the agenda widgets on a calendar that Host fills before each test. Each
 * test places a widget, renders it at a given size through Host.widgetView, clicks its buttons
 * with Host.click and renders again, because a click changes stored state and only a fresh render
 * shows the result. Expected time texts use the default short time format. Some tests insert extra
 * events, change preferences or change the default time zone before placing the widget.
 */
package com.tg.calendarnoteswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import standin.CalendarProviderStandIn;

/** Widget_4x4 and the agenda widgets. */
@RunWith(RobolectricTestRunner.class)
public class Widget4x4AndAgendaTest {

    @Before
    public void setUp() {
        Host.fillCalendar();
    }

    /**
     * Formats with the default locale's short time style, so expected strings follow the machine
     * running the tests.
     */
    static String time(long millis) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(millis);
    }

    @Test
    public void widget4x4SwitchesBetweenMonthWeekAndNotes() throws Exception {
        // Clears the notes first so the notes view starts empty.
        Host.clearNotes();
        int id = Host.place(Widget_4x4.class, R.layout.main_4x4);
        View widget = Host.widgetView(id, 700, 700);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.rLCalViewMonth).getVisibility());
        assertTrue(Host.texts(widget.findViewById(R.id.linearLayoutUpcoming)).contains("Meeting"));

        Host.click(widget, R.id.buttonCalView);
        widget = Host.widgetView(id, 700, 700);
        assertEquals(View.GONE, widget.findViewById(R.id.rLCalViewMonth).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.rLCalViewWeek).getVisibility());
        Calendar today = Host.day(0);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Adding 5 modulo 7 maps Monday to 0
        // and Sunday to 6, so Wednesday (4) gives column 2 and the week columns start on Monday.
        int column = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        List<String> day = Host.texts(widget.findViewById(CalendarUtils.getWeekButtonId(Host.app(), column)));
        // Today's column holds the single meeting as "start-end title".
        assertEquals(List.of(time(Host.at(0, 10)) + "-" + time(Host.at(0, 11)) + " Meeting"), day);
        assertTrue(((TextView) widget.findViewById(CalendarUtils.getWeekHeaderId(Host.app(), column))).getText().toString().contains(today.get(Calendar.DAY_OF_MONTH) + ". "));

        Host.click(widget, R.id.buttonNotes);
        widget = Host.widgetView(id, 700, 700);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.linearLayoutViewNotes).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.linearLayoutViewCalendar).getVisibility());
        Host.click(widget, R.id.buttonCalendar);
        assertEquals(View.VISIBLE, Host.widgetView(id, 700, 700).findViewById(R.id.rLCalViewWeek).getVisibility());

        // Registering null under the calendar authority removes the provider, so the next render
        // queries a calendar that is gone; the widget must still draw, with the column empty.
        ShadowContentResolver.registerProviderInternal(CalendarProviderStandIn.AUTHORITY, null);
        Host.click(Host.widgetView(id, 700, 700), R.id.buttonRight);
        widget = Host.widgetView(id, 700, 700);
        assertTrue("without the calendar the week is drawn empty", Host.texts(widget.findViewById(CalendarUtils.getWeekButtonId(Host.app(), column))).isEmpty());
    }

    @Test
    public void weekButtonsMoveAWeekAcrossTheYearEnd() throws Exception {
        int id = Host.place(Widget_4x4.class, R.layout.main_4x4);
        // clear zeroes every field first, so the week start is midnight of Monday 28 December
        // 2026.
        Calendar monday = Calendar.getInstance();
        monday.clear();
        monday.set(2026, Calendar.DECEMBER, 28);
        CalendarUtils.setSelectedWeekStart(Host.app(), monday, id);
        // View 1 is selected so that the arrows step by a week, as the checks below show.
        CalendarUtils.setSelectedCalView(Host.app(), 1, id);

        // One step right crosses the year end: 28 December plus 7 days is 4 January 2027, and the
        // header starts with the range "4-10. ".
        Host.click(Host.widgetView(id, 700, 700), R.id.buttonRight);
        View widget = Host.widgetView(id, 700, 700);
        Calendar start = CalendarUtils.getSelectedWeekStart(Host.app(), id);
        assertEquals(2027, start.get(Calendar.YEAR));
        assertEquals(4, start.get(Calendar.DAY_OF_MONTH));
        assertTrue(((TextView) widget.findViewById(R.id.textViewCalHeader)).getText().toString().startsWith("4-10. "));

        // Two steps left from 4 January land on 21 December 2026; the second click goes to a fresh
        // render.
        Host.click(widget, R.id.buttonLeft);
        Host.click(Host.widgetView(id, 700, 700), R.id.buttonLeft);
        start = CalendarUtils.getSelectedWeekStart(Host.app(), id);
        assertEquals(2026, start.get(Calendar.YEAR));
        assertEquals(21, start.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void agendaWidgetListsUpcomingEventsInOrder() throws Exception {
        int id = Host.place(Widget_agenda_4x2.class, R.layout.main_agenda_4x2);
        View widget = Host.widgetView(id, 700, 400);
        List<String> titles = Host.texts(widget.findViewById(R.id.linearLayout3));
        // The trip appears once among the titles but takes two time rows below.
        assertEquals(List.of("Meeting", "Holiday", "Trip", "In six weeks"), titles);
        List<String> times = Host.texts(widget.findViewById(R.id.linearLayout2));
        assertEquals(time(Host.at(0, 10)) + "-" + time(Host.at(0, 11)), times.get(0));
        // The all-day Holiday shows the allday string instead of times.
        assertEquals(Host.app().getString(R.string.allday), times.get(1));
        assertEquals("\u2192 " + time(Host.at(2, 9)), times.get(2));
        assertEquals("\u2190 " + time(Host.at(4, 17)), times.get(3));
        // "Secret" is among the filled events but must not appear.
        assertFalse(titles.contains("Secret"));
    }

    @Test
    public void agendaRowLimitAndGroupingByDate() throws Exception {
        // Adds six events today, starting on each hour from 12 to 17 and lasting 1800000 ms, half
        // an hour each.
        for (int hour = 12; hour < 18; hour++)
            CalendarProviderStandIn.insertEvent(Host.app().getContentResolver(), 1, "Extra " + hour, Host.at(0, hour), Host.at(0, hour) + 1800000L, false, false);
        int small = Host.place(Widget_agenda_4x1.class, R.layout.main_agenda_4x1);
        ViewGroup column = (ViewGroup) Host.widgetView(small, 700, 400).findViewById(R.id.linearLayout3);
        // Five rows, each a border and a text.
        assertEquals(5, column.getChildCount() / 2);
        // The 4x1 agenda keeps five rows: Meeting at 10, then Extra 12 to Extra 15, so Extra 16 is
        // cut.
        assertTrue(Host.texts(column).contains("Extra 15"));
        assertFalse(Host.texts(column).contains("Extra 16"));

        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("calendars_GroupAgendaByDate", true).commit();
        // The refresh click makes the widget read the new grouping preference.
        Host.click(Host.widgetView(small, 700, 400), R.id.buttonRefresh);
        assertEquals("grouping needs more than five rows", View.VISIBLE, Host.widgetView(small, 700, 400).findViewById(R.id.linearLayout1).getVisibility());

        int large = Host.place(Widget_agenda_4x4.class, R.layout.main_agenda_4x4);
        View widget = Host.widgetView(large, 700, 900);
        // The 4x4 agenda has room, so linearLayout1 stays hidden and the grouped rows begin with
        // today's formatted date.
        assertEquals(View.GONE, widget.findViewById(R.id.linearLayout1).getVisibility());
        String date = CalendarUtils.formatAgendaDate(Host.app(), Host.day(0).getTime());
        assertTrue(Host.texts(widget.findViewById(R.id.linearLayout2)).get(0).startsWith(date));
        // Extra 17, the sixth extra event, fits in the large widget.
        assertTrue(Host.texts(widget.findViewById(R.id.linearLayout3)).contains("Extra 17"));
    }

    @Test
    public void hiddenAndPastEventsTakeNoAgendaRow() throws Exception {
        // Seven half-hour events today, starting on each hour from 12 to 18.
        for (int hour = 12; hour < 19; hour++)
            CalendarProviderStandIn.insertEvent(Host.app().getContentResolver(), 1, "Extra " + hour, Host.at(0, hour), Host.at(0, hour) + 1800000L, false, false);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("calendars_GroupAgendaByDate", true).commit();
        // Ten events come before the hidden one; the eleventh row is the event after it.
        int grouped = Host.place(Widget_agenda_4x2.class, R.layout.main_agenda_4x2);
        assertTrue(Host.texts(Host.widgetView(grouped, 700, 400).findViewById(R.id.linearLayout3)).contains("In six weeks"));

        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed for the whole JVM, so the finally block restores it for
        // later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
        try {
            // Yesterday's all-day event, stored at UTC midnight, reaches past local midnight here.
            CalendarProviderStandIn.insertEvent(Host.app().getContentResolver(), 1, "Yesterday", Host.utcMidnight(-1), Host.utcMidnight(-1) + 86400000L, true, false);
            int small = Host.place(Widget_agenda_4x1.class, R.layout.main_agenda_4x1);
            ViewGroup column = (ViewGroup) Host.widgetView(small, 700, 400).findViewById(R.id.linearLayout3);
            assertFalse(Host.texts(column).contains("Yesterday"));
            // The five rows are still filled by other events, so the past event took no slot.
            assertEquals(5, column.getChildCount() / 2);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void agendaButtonsRefreshAddAndOpen() throws Exception {
        int id = Host.place(Widget_agenda_4x3.class, R.layout.main_agenda_4x3);
        // The event is added after placing, so it can only appear through the refresh below.
        CalendarProviderStandIn.insertEvent(Host.app().getContentResolver(), 1, "Late", Host.at(0, 20), Host.at(0, 21), false, false);
        // Forgets the services started while placing, so only what the refresh click starts is
        // recorded.
        shadowOf(Host.app()).clearStartedServices();
        Host.click(Host.widgetView(id, 700, 600), R.id.buttonRefresh);
        View widget = Host.widgetView(id, 700, 600);
        assertTrue(Host.texts(widget).contains("Late"));

        Host.click(widget, R.id.buttonAddAppointment);
        // Each getNextStartedActivity consumes the intent it returns, so every click is checked
        // against its own intent.
        assertEquals(Intent.ACTION_EDIT, shadowOf(Host.app()).getNextStartedActivity().getAction());
        Host.click(widget, R.id.buttonOptions);
        assertEquals(ActivitySettings.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        Host.click(widget, R.id.linearLayoutUpcoming);
        // Clicking the upcoming area opens the calendar at a time URI.
        assertTrue(shadowOf(Host.app()).getNextStartedActivity().getDataString().startsWith("content://com.android.calendar/time/"));
    }

    @Test
    public void keyguardAgendaShowsTheUpcomingEvents() throws Exception {
        int id = Host.place(Widget_agenda_keyguard.class, R.layout.main_agenda_keyguard);
        List<String> texts = Host.texts(Host.widgetView(id, 700, 400));
        assertTrue(texts.containsAll(List.of("Meeting", "Holiday", "Trip")));
        assertFalse(texts.contains("Secret"));
    }
}
