/*
 * Restores the notes database from backup.db in the Cal_n_Notes folder on external storage as soon
 * as the activity starts. It then redraws all widgets, reports the outcome in a toast and finishes
 * without setting any layout.
 */
package com.tg.calendarnoteswidget;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ActivityNotesImport extends Activity {

    private void importDatabase() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String backupDBPath = "Cal_n_Notes/backup.db";
                String currentDBPath = "/data/com.tg.calendarnoteswidget/databases/notes.db";
                File backupDB = new File(sd, backupDBPath);
                File currentDB = new File(data, currentDBPath);

                if (backupDB.exists()) {
                    // The copy goes to a file beside the database, which replaces it only once the
                    // copy is complete, so a failed copy leaves the notes as they were.
                    File importDB = new File(data, currentDBPath + ".import");
                    FileChannel src = new FileInputStream(backupDB).getChannel();
                    try {
                        // Opening the output truncates a leftover .import file from an earlier
                        // attempt.
                        FileChannel dst = new FileOutputStream(importDB).getChannel();
                        try {
                            // Copies in a single call from position 0 up to the backup's size; the
                            // finally blocks close both channels even on failure.
                            dst.transferFrom(src, 0, src.size());
                        } finally {
                            dst.close();
                        }
                    } finally {
                        src.close();
                    }
                    // renameTo reports failure only by returning false, so the failure is turned
                    // into an IOException that ends in the ERROR toast.
                    if (!importDB.renameTo(currentDB))
                        throw new IOException("Cannot replace " + currentDB);

                    // Runs only after the new file is in place, so the widgets are redrawn from
                    // the restored notes.
                    WidgetUpdater.updateAllWidgets(this);
                    Toast.makeText(getApplicationContext(), "Import completed successfully!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "No backup found!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "App-Data folder not writable!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Unlike export, the exception is not printed; it is only reported by the toast.
            Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.importDatabase();
        this.finish();
    }

}
