package com.tg.calendarnoteswidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import standin.CalendarProviderStandIn;

/** The host's part that Android plays: the calendar provider, started services, placed widgets. */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void registerCalendarProvider() {
        // Routes the resolver's calls for CalendarProviderStandIn.AUTHORITY to that class. It must
        // run before any calendar insert or query.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
    }

    /**
     * Two calendars, the second hidden, with events: one timed today, one all-day tomorrow, one
     * over three days from the day after tomorrow, one in the hidden calendar, one in six weeks.
     */
    static void fillCalendar() {
        registerCalendarProvider();
        ContentResolver resolver = app().getContentResolver();
        ContentValues personal = new ContentValues();
        // Fixed ids: the hidden flag below and the insertEvent calls name calendars 1 and 2 by
        // these.
        personal.put("_id", 1);
        personal.put("calendar_displayName", "Personal");
        personal.put("calendar_color", 0xff3f51b5);
        resolver.insert(CalendarProviderStandIn.CALENDARS, personal);
        ContentValues hidden = new ContentValues();
        hidden.put("_id", 2);
        hidden.put("calendar_displayName", "Hidden");
        hidden.put("calendar_color", 0xffe53935);
        resolver.insert(CalendarProviderStandIn.CALENDARS, hidden);
        // commit writes synchronously, so the hidden flag is in place before any widget update
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("calendars_ShowCalID2", false).commit();
        CalendarProviderStandIn.insertEvent(resolver, 1, "Meeting", at(0, 10), at(0, 11), false, true);
        // An all-day event spans one UTC day, from UTC midnight to 86,400,000 ms (24 h) later.
        CalendarProviderStandIn.insertEvent(resolver, 1, "Holiday", utcMidnight(1), utcMidnight(1) + 86400000L, true, false);
        // Runs from day 2 at 09:00 to day 4 at 17:00, so it covers three dates.
        CalendarProviderStandIn.insertEvent(resolver, 1, "Trip", at(2, 9), at(4, 17), false, false);
        CalendarProviderStandIn.insertEvent(resolver, 2, "Secret", at(6, 12), at(6, 13), false, false);
        CalendarProviderStandIn.insertEvent(resolver, 1, "In six weeks", at(42, 12), at(42, 13), false, false);
    }

    /** Starts with no notes: removes the notes database that an earlier test left. */
    static void clearNotes() {
        // deleteDatabase also removes the journal files beside the database. A wrong path would
        // let earlier notes leak into the next test.
        SQLiteDatabase.deleteDatabase(new File(Environment.getDataDirectory(), "/data/" + app().getPackageName() + "/databases/notes.db"));
    }

    /** Midnight of today plus the days. */
    static Calendar day(int days) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The days are added after the time is zeroed, so month and year ends roll over: day(1) on
        // 31 December is 1 January 00:00.
        cal.add(Calendar.DAY_OF_YEAR, days);
        return cal;
    }

    /** UTC midnight of the local date today plus the days, where the provider keeps all-day events. */
    static long utcMidnight(int days) {
        Calendar local = day(days);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() drops the current time of day that getInstance carries, leaving 00:00:00.000
        // UTC.
        utc.clear();
        // This uses the local date's fields, not its instant. Local 10 March gives 10 March 00:00
        // UTC, even where that instant is 9 March locally.
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    static long at(int days, int hour) {
        // Hours are added as fixed milliseconds: at(0, 10) is today's midnight plus 36,000,000. On
        // a day when the clocks shift, the wall-clock hour comes out one off.
        return day(days).getTimeInMillis() + hour * 3600000L;
    }

    /** Gives every location provider the position as its last known location. */
    static void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The same Location goes to every provider, whatever the provider's name.
        for (String provider : manager.getAllProviders())
            shadowOf(manager).setLastKnownLocation(provider, location);
    }

    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Runs every service the app started, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // getNextStartedService removes what it returns. Looping until null also runs services
        // that a service started.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // This needs an explicit intent; an intent without a component makes this line throw.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Runs onCreate and onStartCommand with flags 0 and start id 1, on this thread. The
            // service is never destroyed.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    /** Places a widget of the provider and runs the services its update starts. */
    static int place(Class<? extends AppWidgetProvider> provider, int initialLayout) throws ClassNotFoundException {
        // Creating the widget delivers the provider's update, which may start services. They run
        // before the id is returned.
        int id = widgets().createWidget(provider, initialLayout);
        runStartedServices();
        return id;
    }

    /** The widget's view as the home screen shows it, laid out at the given size. */
    static View widgetView(int id, int width, int height) {
        View view = widgets().getViewFor(id);
        // The view has no size until it is laid out, and screenshots and size-dependent layouts
        // need one.
        layout(view, width, height);
        return view;
    }

    static void layout(View view, int width, int height) {
        // EXACTLY imposes the size whatever the layout asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** Taps the view as a user would, then lets Android deliver what the tap sent. */
    static void click(View root, int id) throws ClassNotFoundException {
        root.findViewById(id).performClick();
        // The click may only post its work. Idling the main looper delivers it before the started
        // services are run.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** The texts of the shown text views, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is dropped with all its children, so invisible note slots and
        // paging arrows add no text.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Empty text views are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    static void screenshot(View view, File file) throws IOException {
        // This throws when the view has zero width or height, so the view must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // An opaque grey behind the view, so the widget's transparent parts show against it.
        bitmap.eraseColor(0xffdddddd);
        view.draw(new Canvas(bitmap));
        // The file needs a parent directory; the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality argument has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
