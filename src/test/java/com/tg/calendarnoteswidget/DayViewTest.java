/*
 * Drives ActivityDayView under Robolectric. setUp fills the calendar through Host and starts
 * WeatherServiceStandIn, and tearDown stops it, so each test starts anew. Each test opens the view
 * with ACTION_MAIN or with "DayPopup " followed by a time in milliseconds, then reads the rendered
 * rows and text views. The tests cover how the day's events are listed, opening an event, moving a
 * day, the add button and menu, which views follow later changes, and the weather panel's units
 * and error texts.
 */
package com.tg.calendarnoteswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.CalendarProviderStandIn;
import standin.WeatherServiceStandIn;

/** The day view and its weather. */
@RunWith(RobolectricTestRunner.class)
public class DayViewTest {

    @Before
    public void setUp() throws Exception {
        Host.fillCalendar();
        WeatherServiceStandIn.start(80);
    }

    @After
    public void tearDown() {
        WeatherServiceStandIn.stop();
    }

    /**
     * setup() takes the activity to the resumed state; waiting afterwards lets the weather load
     * finish before any assertion.
     */
    static ActivityDayView open(String action) throws InterruptedException {
        ActivityDayView dayView = Robolectric.buildActivity(ActivityDayView.class, new Intent(action)).setup().get();
        waitForWeather(dayView);
        return dayView;
    }

    static void waitForWeather(ActivityDayView dayView) throws InterruptedException {
        // Runs up to 200 rounds of 20 ms, about four seconds. Each round sleeps so background work
        // can post its results, then idles the main looper to run them. It returns quietly on
        // timeout, so tests that expect no weather still go on.
        for (int i = 0; i < 200 && dayView.weatherLayout.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Title and time of each event row. */
    static List<List<String>> rows(ActivityDayView dayView) {
        // Each event row must contain textViewTitle and textViewTime.
        List<List<String>> rows = new java.util.ArrayList<>();
        for (int i = 0; i < dayView.listLayout.getChildCount(); i++) {
            View row = dayView.listLayout.getChildAt(i);
            rows.add(List.of(((TextView) row.findViewById(R.id.textViewTitle)).getText().toString(), ((TextView) row.findViewById(R.id.textViewTime)).getText().toString()));
        }
        return rows;
    }

    static String text(ActivityDayView dayView, int id) {
        return ((TextView) dayView.findViewById(id)).getText().toString();
    }

    static String time(long millis) {
        // The expected times use the default locale's short time format.
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(millis);
    }

    /**
     * A multi-day Trip shows "↔" and the all-day text on its middle day, "→" with its start time
     * on its first day, and "←" with its end time on its last day. Holiday on day 1 has no arrow
     * and no alarm icon, and day 6 holds only an event from a hidden calendar.
     */
    @Test
    public void dayPopupShowsExactlyThatDaysEvents() throws Exception {
        ActivityDayView dayView = open("DayPopup " + Host.at(3, 0));
        Calendar day = Host.day(3);
        // The day number is zero-padded to two digits, so 7 shows as 07, and the toolbar shows the
        // long date in the default locale.
        assertEquals(String.format("%02d", day.get(Calendar.DAY_OF_MONTH)), text(dayView, R.id.txt_Day));
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(day.getTime()), dayView.toolbar.getTitle().toString());
        assertEquals(List.of(List.of("Trip", "\u2194 " + Host.app().getString(R.string.allday))), rows(dayView));

        dayView = open("DayPopup " + Host.at(2, 0));
        assertEquals(List.of(List.of("Trip", "\u2192" + time(Host.at(2, 9)))), rows(dayView));
        dayView = open("DayPopup " + Host.at(4, 0));
        assertEquals(List.of(List.of("Trip", "\u2190" + time(Host.at(4, 17)))), rows(dayView));
        dayView = open("DayPopup " + Host.at(1, 0));
        assertEquals(List.of(List.of("Holiday", Host.app().getString(R.string.allday))), rows(dayView));
        assertEquals(View.INVISIBLE, dayView.listLayout.getChildAt(0).findViewById(R.id.imgAlarm).getVisibility());
        assertEquals("the hidden calendar's event is left out", 0, open("DayPopup " + Host.at(6, 0)).listLayout.getChildCount());
    }

    /**
     * ACTION_MAIN opens today. A down and an up at the same point 50 ms apart count as a tap,
     * which must start ACTION_VIEW on the event URI built from the row's tag, with its begin and
     * end times as extras.
     */
    @Test
    public void launcherShowsTodayAndTappingAnEventOpensIt() throws Exception {
        ActivityDayView dayView = open(Intent.ACTION_MAIN);
        assertEquals(String.format("%02d", Host.day(0).get(Calendar.DAY_OF_MONTH)), text(dayView, R.id.txt_Day));
        assertEquals(List.of(List.of("Meeting", time(Host.at(0, 10)) + "-" + time(Host.at(0, 11)))), rows(dayView));
        View row = dayView.listLayout.getChildAt(0);
        // Meeting has an alarm, so its icon is visible, unlike Holiday's.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgAlarm).getVisibility());

        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent view = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.calendar/events/" + row.getTag(), view.getDataString());
        assertEquals(Host.at(0, 10), view.getLongExtra("beginTime", 0));
        assertEquals(Host.at(0, 11), view.getLongExtra("endTime", 0));
    }

    /**
     * The view starts at Host.at(2, 12). Each button click or fling must move currentTime by
     * exactly one day and keep the time of day; idling two seconds lets delayed work finish before
     * checking.
     */
    @Test
    public void buttonsAndSwipesMoveOneDay() throws Exception {
        ActivityDayView dayView = open("DayPopup " + Host.at(2, 12));
        dayView.findViewById(R.id.buttonNextDay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Host.at(3, 12), dayView.currentTime);
        assertEquals(String.format("%02d", Host.day(3).get(Calendar.DAY_OF_MONTH)), text(dayView, R.id.txt_Day));

        dayView.findViewById(R.id.buttonPreviousDay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Host.at(2, 12), dayView.currentTime);

        long now = SystemClock.uptimeMillis();
        // A fling from x 400 to x 100 at velocity -3000 is a left swipe, which shows the next day.
        // The reverse fling returns to day 2, whose first row is Trip.
        dayView.touchListener.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0), MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 310, 0), -3000, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("a swipe to the left shows the next day", Host.at(3, 12), dayView.currentTime);
        dayView.touchListener.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0), MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 400, 300, 0), 3000, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Host.at(2, 12), dayView.currentTime);
        assertEquals(List.of("Trip"), List.of(rows(dayView).get(0).get(0)));
    }

    /**
     * Opening at Host.at(1, 14) plus 37 minutes, the first child of fabLayout must start
     * ACTION_EDIT from Host.at(1, 14) to Host.at(1, 15), which is the hour of the shown time plus
     * one hour.
     */
    @Test
    public void addButtonMenuAndCalendarChanges() throws Exception {
        ActivityDayView dayView = open("DayPopup " + (Host.at(1, 14) + 37 * 60000L));
        ((ViewGroup) dayView.fabLayout).getChildAt(0).performClick();
        Intent add = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, add.getAction());
        assertEquals(Host.at(1, 14), add.getLongExtra("beginTime", 0));
        assertEquals(Host.at(1, 15), add.getLongExtra("endTime", 0));

        dayView.toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(ActivitySettings.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // A second view is loaded and then destroyed. A later unit change and a new event must
        // reach only the open view.
        ActivityController<ActivityDayView> closed = Robolectric.buildActivity(ActivityDayView.class, new Intent("DayPopup " + Host.at(1, 12))).setup();
        waitForWeather(closed.get());
        closed.destroy();
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("weather_unit", "K").commit();
        assertEquals("a closed day view reloads no weather", View.VISIBLE, closed.get().weatherLayout.getVisibility());
        CalendarProviderStandIn.insertEvent(Host.app().getContentResolver(), 1, "Dinner", Host.at(1, 19), Host.at(1, 20), false, false);
        // Idling delivers the provider change: the open day-1 view lists Dinner after Holiday,
        // while the destroyed view keeps its single row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Holiday", "Dinner"), List.of(rows(dayView).get(0).get(0), rows(dayView).get(1).get(0)));
        assertEquals("nor events", 1, rows(closed.get()).size());
    }

    /**
     * Host.locate sets a position so that the forecast is fetched. The expected texts come from
     * today's entry, index 0, of the forecast stored under FORECAST_5days_jsonObject in
     * WIDGET_DATA: min and max are rounded, and the wind is shown with two decimals using the
     * formula shown.
     */
    @Test
    public void weatherShowsInTheChosenUnits() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("weather_unit", "F").putString("windspeed_unit", "kmh").commit();
        Host.locate(52.52, 13.40);
        ActivityDayView dayView = open(Intent.ACTION_MAIN);
        JSONObject today = new JSONObject(Host.app().getSharedPreferences("WIDGET_DATA", 0).getString("FORECAST_5days_jsonObject", null)).getJSONArray("list").getJSONObject(0);
        JSONObject temp = today.getJSONObject("temp");
        assertEquals(Math.round(temp.getDouble("min")) + "/" + Math.round(temp.getDouble("max")) + "\u00b0F", text(dayView, R.id.txtWeatherTemperature));
        assertEquals(today.getJSONArray("weather").getJSONObject(0).getString("description"), text(dayView, R.id.txtWeatherTitle));
        assertEquals(new java.text.DecimalFormat("#,##0.00").format(3.6 / 2.2369362920544 * today.getDouble("speed")) + " km/h", text(dayView, R.id.txtWeatherWind));
        assertTrue(((android.widget.ImageView) dayView.findViewById(R.id.imgWeather)).getDrawable() != null);
    }

    /**
     * There are three messages. Without a position, the title says NoWeatherData. With a position,
     * Host.at(30, 12) has no forecast yet. With WeatherServiceStandIn stopped, the download error
     * shows.
     */
    @Test
    public void noWeatherMessages() throws Exception {
        ActivityDayView dayView = open(Intent.ACTION_MAIN);
        assertEquals("no weather without a position", Host.app().getString(R.string.NoWeatherData), text(dayView, R.id.txtWeatherTitle));

        Host.locate(52.52, 13.40);
        dayView = open("DayPopup " + Host.at(30, 12));
        assertEquals(Host.app().getString(R.string.NoWeatherForecastNotYetAvailable), text(dayView, R.id.txtWeatherTemperature));

        WeatherServiceStandIn.stop();
        dayView = open(Intent.ACTION_MAIN);
        assertEquals(Host.app().getString(R.string.NoWeatherData), text(dayView, R.id.txtWeatherTitle));
        assertEquals(Host.app().getString(R.string.NoWeatherForecastDownloadError), text(dayView, R.id.txtWeatherTemperature));
    }

    @Test
    public void missingRainAndWindFieldsHideTheirRows() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("weather_unit", "K").putString("windspeed_unit", "mph").commit();
        ActivityDayView dayView = open(Intent.ACTION_MAIN);
        // showWeather is given hand-written JSON directly, without a download. Kelvin values 271.4
        // and 273.6 round to 271/274, snow 1.5 fills the rain row as 1.50 l/m², and speed 5 shows
        // as 11.18 mph.
        dayView.showWeather(new JSONObject("{\"temp\":{\"min\":271.4,\"max\":273.6},\"weather\":[{\"icon\":\"13d\",\"description\":\"snow\"}],\"snow\":1.5,\"speed\":5}"));
        assertEquals("271/274\u00b0K", text(dayView, R.id.txtWeatherTemperature));
        assertEquals("1.50 l/m\u00b2", text(dayView, R.id.txtWeatherRain));
        assertEquals("11.18 mph", text(dayView, R.id.txtWeatherWind));

        // Without rain, snow or speed fields, both symbol rows are GONE and the wind text is
        // emptied, so no earlier value remains.
        dayView.showWeather(new JSONObject("{\"temp\":{\"min\":280,\"max\":290},\"weather\":[{\"icon\":\"01d\",\"description\":\"clear sky\"}]}"));
        assertEquals(View.GONE, dayView.findViewById(R.id.imgWeatherSymbolRain).getVisibility());
        assertEquals(View.GONE, dayView.findViewById(R.id.imgWeatherSymbolWind).getVisibility());
        assertEquals("", text(dayView, R.id.txtWeatherWind));
    }
}
