/*
 * Opens notes.db by an absolute path in the package's databases folder under the system data
 * directory. It creates that folder first so SQLite can create the file there. The table, named
 * through SQLConstants, has an autoincrement _id and text columns for title and content. At
 * version 1, onUpgrade has nothing to migrate.
 */
package com.tg.calendarnoteswidget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

/**
 * Opens notes.db at the path that the notes export and import copy from and to.
 */
public class NotesDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    public NotesDbHelper(Context context) {
        super(context, databaseFile(context).getPath(), null, DATABASE_VERSION);
    }

    private static File databaseFile(Context context) {
        File file = new File(Environment.getDataDirectory(), "/data/" + context.getPackageName() + "/databases/notes.db");
        // mkdirs returns false when the folder already exists; that result is ignored.
        file.getParentFile().mkdirs();
        return file;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + SQLConstants.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SQLConstants.TITLE + " TEXT, " + SQLConstants.CONTENT + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
