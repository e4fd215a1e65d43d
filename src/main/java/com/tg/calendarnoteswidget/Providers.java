/*
 * Describes each supported calendar content provider as an enum constant carrying the content URIs
 * to query, the columns to read, the event MIME type, the calendar app's package, two activity
 * class names and a display title. All fields are set once by the constructor and exposed only
 * through getters, so a caller picks a constant and reads whatever it needs from it.
 */
package com.tg.calendarnoteswidget;

public enum Providers {

    /**
     * Uses the calendar authority with no package prefix; the HTC constant below repeats these
     * URIs and differs only in package, activity classes and title.
     */
    GOOGLE(0,
            "content://calendar/calendars",
            "content://calendar/events",
            "content://calendar/instances/when",
            "content://calendar/time",
            new String[]{"title", "begin", "end", "allDay", "calendar_id"},
            "vnd.android.cursor.item/event",
            "com.android.calendar",
            ".LaunchActivity",
            ".AgendaActivity",
            "Google"
    ),

    /**
     * Same columns and MIME type as the first constant, but under the com.android.calendar
     * authority.
     */
    GOOGLE_8_PLUS(1,
            "content://com.android.calendar/calendars",
            "content://com.android.calendar/events",
            "content://com.android.calendar/instances/when",
            "content://com.android.calendar/time",
            new String[]{"title", "begin", "end", "allDay", "calendar_id"},
            "vnd.android.cursor.item/event",
            "com.google.android.calendar",
            ".LaunchActivity", ".AgendaActivity",
            "Google (API 2.2+)"
    ),

    /**
     * The only constant with its own MIME type and the calendarEx authority.
     */
    DROID(2,
            "content://calendarEx/calendars",
            "content://calendarEx/events",
            "content://calendarEx/instances/when",
            "content://calendarEx/time",
            new String[]{"title", "begin", "end", "allDay", "calendar_id"},
            "vnd.android.cursor.item/eventEx",
            "com.motorola.calendar",
            ".LaunchActivity", ".DayActivity",
            "Droid Corporate"
    ),

    HTC(3,
            "content://calendar/calendars",
            "content://calendar/events",
            "content://calendar/instances/when",
            "content://calendar/time",
            new String[]{"title", "begin", "end", "allDay", "calendar_id"},
            "vnd.android.cursor.item/event",
            "com.htc.calendar",
            ".MonthActivity", ".DayEventListActivity",
            "HTC Google"
    ),

    /**
     * Shares its package name with the constant above yet queries under its own authority.
     */
    HTC2(4,
            "content://com.htc.calendar/calendars",
            "content://com.htc.calendar/events",
            "content://com.htc.calendar/instances/when",
            "content://com.htc.calendar/time",
            new String[]{"title", "begin", "end", "allDay", "calendar_id"},
            "vnd.android.cursor.item/event",
            "com.htc.calendar",
            ".MonthActivity", ".DayEventListActivity",
            "HTC"
    ),

    LG(5,
            "content://com.lge.calendar/calendars",
            "content://com.lge.calendar/events",
            "content://com.lge.calendar/instances/when",
            "content://com.lge.calendar/time",
            new String[]{"title", "begin", "end", "allDay", "calendar_id"},
            "vnd.android.cursor.item/event",
            "com.lge.calendar",
            ".LaunchActivity", ".AgendaActivity",
            "LG"
    );

    /**
     * Equals the constant's ordinal for every constant declared here, running from 0 to 5.
     */
    private final int providerId;
    private final String calendarUri;
    private final String eventUri;
    private final String instanceUri;
    private final String timeUri;
    /**
     * Five column names, identical in every constant: title, begin, end, all-day flag and calendar
     * id.
     */
    private final String[] projection;
    private final String mimeType;
    private final String packageName;
    /**
     * Both activity class names begin with a dot and are not joined to packageName anywhere in
     * this enum.
     */
    private final String monthClass;
    private final String agendaClass;
    /**
     * Readable label for display; like providerId, it differs for every constant.
     */
    private final String title;

    /**
     * Stores each argument unchanged; the projection array is kept by reference, not copied.
     */
    Providers(int providerId, String calendarUri, String eventUri, String instanceUri, String timeUri, String[] projection, String mimeType, String packageName, String monthClass, String agendaClass, String title) {
        this.providerId = providerId;
        this.calendarUri = calendarUri;
        this.eventUri = eventUri;
        this.instanceUri = instanceUri;
        this.timeUri = timeUri;
        this.projection = projection;
        this.mimeType = mimeType;
        this.packageName = packageName;
        this.monthClass = monthClass;
        this.agendaClass = agendaClass;
        this.title = title;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMonthClass() {
        return monthClass;
    }

    public String getAgendaClass() {
        return agendaClass;
    }

    public String getCalendarUri() {
        return calendarUri;
    }

    public String[] getProjection() {
        return projection;
    }

    public String getEventUri() {
        return eventUri;
    }

    public String getInstanceUri() {
        return instanceUri;
    }

    public String getTimeUri() {
        return timeUri;
    }

    public String getTitle() {
        return title;
    }

}
