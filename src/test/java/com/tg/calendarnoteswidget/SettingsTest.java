/*
 * Tests the settings screen and the city search under Robolectric, with the calendar filled and
 * the weather service started before each test and stopped after it. The first test opens
 * ActivitySettings, drives preferences through their listeners and the colour picker dialog, then
 * pauses the activity and runs started services before rendering a placed Widget_3x2 to see the
 * changes. The calendar colour test calls the list preference's change listener directly and reads
 * CalendarUtils.getCalendarColor. The static search helper opens the city search, submits a query
 * and waits for results; the city test also reads the forecast that the day view stores.
 */
package com.tg.calendarnoteswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WeatherServiceStandIn;

/** The settings and the city search. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Host.fillCalendar();
        WeatherServiceStandIn.start(80);
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    @After
    public void tearDown() {
        WeatherServiceStandIn.stop();
    }

    @Test
    public void settingsChangeWhatAPlacedWidgetShows() throws Exception {
        int widget = Host.place(Widget_3x2.class, R.layout.main_3x2);
        ActivityController<ActivitySettings> controller = Robolectric.buildActivity(ActivitySettings.class).setup();
        ActivitySettings settings = controller.get();
        // assertNotNull takes the key as its message, so a missing preference names itself in the
        // failure.
        for (String key : new String[] { "general_ColorOfBackground", "general_ColorOfMarks", "general_NotificationCalendar", "general_NotificationCalendarIconVisible",
                "general_NotificationCalendarTextColor", "calendars_UseSystemDayView", "calendars_MarkSundays", "calendars_MarkSaturdays", "calendars_WeekShowEndTime",
                "calendars_WeekLineWrap", "calendars_WeekSmallFont", "calendars_AgendaForesight", "calendars_AgendaDateFormat", "calendars_GroupAgendaByDate",
                "calendars_ShowSeperatorLines", "calendars_AgendaShowEndTime", "calendars_OpenCalOnAgendaClick", "calendars_Scrollable", "weather_unit",
                "windspeed_unit", "weather_position_auto", "weather_city", "notes_export", "notes_import", "calendars_ColorOfCalID2" })
            assertNotNull(key, settings.findPreference(key));
        assertTrue("the scrolling agenda loads here", settings.findPreference("calendars_Scrollable").isEnabled());

        Preference foreground = settings.findPreference("general_ColorOfForeground");
        // Calling the click listener directly opens the colour picker without a view tap; the
        // dialog is then fetched as the latest AlertDialog.
        foreground.getOnPreferenceClickListener().onPreferenceClick(foreground);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The first SeekBar found depth-first is one of the sliders, so its parent is the
        // container whose children are indexed below.
        ViewGroup sliders = (ViewGroup) ((SeekBar) findSeekBar(picker.getWindow().getDecorView())).getParent();
        ((SeekBar) sliders.getChildAt(4)).setProgress(0x12);
        assertEquals(View.GONE, sliders.getChildAt(2).getVisibility());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handling is posted to the main looper, so idling is needed before
        // the preference and the summary are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xff120000, prefs.getInt("general_ColorOfForeground", 0));
        // The summary shows the stored colour as '#' plus eight upper-case hex digits.
        assertEquals("#FF120000", foreground.getSummary().toString());

        ((CheckBoxPreference) settings.findPreference("calendars_WeekStartsWith")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("calendars_ShowWeekNumbers")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("calendars_ShowCalID1")).setChecked(false);
        // Pausing the activity comes before running the started services; only after both does the
        // rendered widget show the new colour, the new week start and the hidden calendar.
        controller.pause();
        Host.runStartedServices();

        View shown = Host.widgetView(widget, 600, 400);
        assertEquals(0xff120000, ((TextView) shown.findViewById(R.id.textViewCalHeader)).getCurrentTextColor());
        // With calendars_WeekStartsWith unchecked, the first day header reads "Sun".
        assertEquals("Sun", ((TextView) shown.findViewById(R.id.Day01)).getText().toString());
        assertFalse(((TextView) shown.findViewById(R.id.week_of_year_1)).getText().toString().isEmpty());
        Calendar today = Host.day(0);
        TextView todayCell = null;
        // A six-row grid can show the same day number twice, for instance the 2nd of this month
        // and the 2nd of the next. A non-zero background, as read by MonthWidgetsTest.background,
        // picks the marked cell, and the outer loop stops once it is found.
        for (int row = 1; row <= 6 && todayCell == null; row++)
            for (int column = 1; column <= 7; column++) {
                TextView cell = (TextView) shown.findViewById(CalendarUtils.getDayButtonId(Host.app(), row, column));
                if (cell.getText().toString().equals(String.valueOf(today.get(Calendar.DAY_OF_MONTH))) && MonthWidgetsTest.background(cell) != 0)
                    todayCell = cell;
            }
        // Hiding calendar 1 removes the Meeting from today, so the cell keeps the foreground
        // colour 0xff120000. If no cell matched, todayCell stays null and this line throws.
        assertEquals("the hidden calendar's meeting no longer marks today", 0xff120000, todayCell.getCurrentTextColor());
    }

    /**
     * Depth-first search in child order; returns the first SeekBar reached, or null when the
     * subtree has none.
     */
    private static View findSeekBar(View view) {
        if (view instanceof SeekBar)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findSeekBar(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void calendarColourListShowsItsChoiceAndEnablesTheOwnColour() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        ListPreference list = (ListPreference) settings.findPreference("calendars_list_ColorOfCalID1");
        Preference own = settings.findPreference("calendars_ColorOfCalID1");
        assertFalse(own.isEnabled());
        // The listener returns true to accept "usercolor", and it updates the summary and enables
        // the own-colour preference itself.
        assertTrue(list.getOnPreferenceChangeListener().onPreferenceChange(list, "usercolor"));
        assertEquals("Own colour", list.getSummary().toString());
        assertTrue(own.isEnabled());
        list.getOnPreferenceChangeListener().onPreferenceChange(list, "systemcolor");
        assertFalse(own.isEnabled());

        // setValue stores the choice without calling the change listener, which is enough here
        // because getCalendarColor reads the stored preference.
        list.setValue("systemcolor");
        // With "systemcolor" the colour comes from calendar 1 itself, not from the preferences.
        assertEquals(0xff3f51b5, CalendarUtils.getCalendarColor(Host.app(), 1));
        // Once the list holds "usercolor", the colour stored under calendars_ColorOfCalID1 is
        // returned instead.
        prefs.edit().putString("calendars_list_ColorOfCalID1", "usercolor").putInt("calendars_ColorOfCalID1", 0xff00ff00).commit();
        assertEquals(0xff00ff00, CalendarUtils.getCalendarColor(Host.app(), 1));
    }

    /** Types the query into the search field of the toolbar and submits it. */
    static ActivitySettingsCitySearch search(String query) throws InterruptedException {
        // visible() attaches the window, so the toolbar menu and its search action view exist.
        ActivitySettingsCitySearch activity = Robolectric.buildActivity(ActivitySettingsCitySearch.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.Toolbar toolbar = (android.widget.Toolbar) activity.findViewById(R.id.toolbar);
        android.widget.SearchView searchView = (android.widget.SearchView) toolbar.getMenu().findItem(R.id.action_search_city).getActionView();
        searchView.setQuery(query, true);
        ListView list = (ListView) activity.findViewById(R.id.listCities);
        // The adapter may still be null right after the submit, so this polls up to 200 times with
        // a 20 ms sleep, about four seconds, idling the main looper each time. An empty query
        // skips the wait because no list is expected.
        for (int i = 0; i < 200 && !query.isEmpty() && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void citySearchStoresThePickedCityForTheWeather() throws Exception {
        ActivitySettingsCitySearch activity = search("ber");
        ListView list = (ListView) activity.findViewById(R.id.listCities);
        // "ber" matches two cities, and Berlin comes first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Berlin, DE", list.getAdapter().getItem(0));
        // Clicking an item stores that city's id, 1001 for Berlin, and finishes the activity.
        shadowOf(list).performItemClick(0);
        assertEquals(1001, prefs.getInt("weather_position_manual_locationID", -1));
        assertTrue(activity.isFinishing());

        // Turning automatic position off makes the forecast that the day view fetches use the
        // stored city.
        prefs.edit().putBoolean("weather_position_auto", false).commit();
        DayViewTest.open(android.content.Intent.ACTION_MAIN);
        JSONObject forecast = new JSONObject(Host.app().getSharedPreferences("WIDGET_DATA", 0).getString("FORECAST_5days_jsonObject", null));
        assertEquals("Berlin", forecast.getJSONObject("city").getString("name"));

        for (String query : new String[] { "", "Atlantis" }) {
            // Removing the id first means that a -1 afterwards shows neither the empty query nor
            // the unknown city stored anything.
            prefs.edit().remove("weather_position_manual_locationID").commit();
            activity = search(query);
            android.widget.ListAdapter found = ((ListView) activity.findViewById(R.id.listCities)).getAdapter();
            assertTrue(found == null || found.getCount() == 0);
            assertEquals(-1, prefs.getInt("weather_position_manual_locationID", -1));
        }
    }
}
