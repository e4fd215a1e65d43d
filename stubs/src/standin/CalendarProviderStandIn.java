/*
 * Stand-in for the system calendar provider (authority com.android.calendar), which only a device
 * has. A ContentProvider over SQLite with calendars, events and instances/when/<begin>/<end>; it
 * answers the projections, selections and sort orders the app asks for and notifies observers of
 * the events URI on every change. The start and the tests register it; the app's manifest does not.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps calendars and events in an in-memory SQLite database, so every row is gone when the
 * process ends, unlike the device provider, which keeps them on disk. Query, insert, update and
 * delete map the calendars and events URIs, with an optional id segment, straight onto the two
 * tables, and instances/when/<begin>/<end> is a view over events joined to their calendar's color.
 * No calendar permission is checked here. The static load and insertEvent helpers, which fill the
 * tables through a ContentResolver, have no counterpart on the device.
 */
public class CalendarProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";
    public static final Uri CALENDARS = Uri.parse("content://" + AUTHORITY + "/calendars");
    public static final Uri EVENTS = Uri.parse("content://" + AUTHORITY + "/events");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_color INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, dtstart INTEGER, dtend INTEGER,"
                + " allDay INTEGER DEFAULT 0, hasAlarm INTEGER DEFAULT 0, calendar_id INTEGER)");
        return true;
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.isEmpty() || !(path.get(0).equals("calendars") || path.get(0).equals("events")))
            throw new IllegalArgumentException("Unknown URI " + uri);
        return path.get(0);
    }

    private static String withId(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2)
            return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] withIdArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2)
            return selectionArgs;
        String[] args = new String[(selectionArgs == null ? 0 : selectionArgs.length) + 1];
        if (selectionArgs != null)
            System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
        args[args.length - 1] = uri.getPathSegments().get(1);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Each event yields exactly one instance, whose begin and end are its dtstart and dtend,
        // because the table has no recurrence rule to expand; the device provider expands
        // recurring events into many instances.
        if (path.size() == 4 && path.get(0).equals("instances") && path.get(1).equals("when")) {
            String offset = String.valueOf(TimeZone.getDefault().getOffset(Long.parseLong(path.get(2))));
            String instances = "SELECT e._id AS event_id, e._id AS _id, e.title AS title, e.dtstart AS begin, e.dtend AS \"end\","
                    + " e.allDay AS allDay, e.hasAlarm AS hasAlarm, e.calendar_id AS calendar_id, c.calendar_color AS calendar_color,"
                    + " (e.dtstart + ?) / 86400000 + 2440588 AS startDay"
                    + " FROM events e LEFT JOIN calendars c ON c._id = e.calendar_id WHERE e.dtstart < ? AND e.dtend > ?";
            String[] args = new String[3 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = offset;
            args[1] = path.get(3);
            args[2] = path.get(2);
            if (selectionArgs != null)
                System.arraycopy(selectionArgs, 0, args, 3, selectionArgs.length);
            String columns = projection == null ? "*" : quote(projection);
            String sql = "SELECT " + columns + " FROM (" + instances + ")" + (selection == null ? "" : " WHERE " + selection)
                    + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
            return db.rawQuery(sql, args);
        }
        return db.query(table(uri), projection == null ? null : quoteEach(projection), withId(uri, selection), withIdArgs(uri, selectionArgs), null, null, sortOrder);
    }

    private static String[] quoteEach(String[] columns) {
        String[] quoted = new String[columns.length];
        for (int i = 0; i < columns.length; i++)
            quoted[i] = "\"" + columns[i] + "\"";
        return quoted;
    }

    private static String quote(String[] columns) {
        return String.join(", ", quoteEach(columns));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertOrThrow(table(uri), null, values);
        changed();
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update(table(uri), values, withId(uri, selection), withIdArgs(uri, selectionArgs));
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(table(uri), withId(uri, selection), withIdArgs(uri, selectionArgs));
        changed();
        return count;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(EVENTS, null);
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().size() > 1 ? "vnd.android.cursor.item/event" : "vnd.android.cursor.dir/event";
    }

    /**
     * Fills the provider from a data file, one entry a line ('#' starts a comment):
     * calendar|id|name|#rrggbb, and event|calendar id|title|first day (days from today)|start
     * (HH:mm, or "allday")|days the event lasts|end (HH:mm, timed events)|alarm (0 or 1).
     */
    public static void load(ContentResolver resolver, File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.trim().split("\\|", -1);
                if (f[0].equals("calendar")) {
                    ContentValues values = new ContentValues();
                    values.put("_id", Long.parseLong(f[1]));
                    values.put("calendar_displayName", f[2]);
                    values.put("calendar_color", (int) Long.parseLong(f[3].substring(1), 16) | 0xff000000);
                    resolver.insert(CALENDARS, values);
                } else if (f[0].equals("event")) {
                    boolean allDay = f[4].equals("allday");
                    int firstDay = Integer.parseInt(f[3]);
                    int days = Integer.parseInt(f[5]);
                    long begin, end;
                    if (allDay) {
                        Calendar local = Calendar.getInstance();
                        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        utc.clear();
                        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
                        utc.add(Calendar.DAY_OF_YEAR, firstDay);
                        begin = utc.getTimeInMillis();
                        utc.add(Calendar.DAY_OF_YEAR, Math.max(days, 1));
                        end = utc.getTimeInMillis();
                    } else {
                        begin = at(firstDay, f[4]);
                        end = at(firstDay + days, f[6]);
                    }
                    insertEvent(resolver, Long.parseLong(f[1]), f[2], begin, end, allDay, f[7].equals("1"));
                }
            }
        }
    }

    private static long at(int dayOffset, String time) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        String[] hm = time.split(":");
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static Uri insertEvent(ContentResolver resolver, long calendarId, String title, long begin, long end, boolean allDay, boolean alarm) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("dtstart", begin);
        values.put("dtend", end);
        values.put("allDay", allDay ? 1 : 0);
        values.put("hasAlarm", alarm ? 1 : 0);
        return resolver.insert(EVENTS, values);
    }
}
