/*
 * Shared names for a notes table and its two columns; construction is blocked by throwing.
 */
package com.tg.calendarnoteswidget;

public class SQLConstants {

    private SQLConstants() {
        throw new AssertionError();
    }

    public static final String TABLE_NAME = "notes";
    public static final String CONTENT = "content";
    public static final String TITLE = "title";
}
