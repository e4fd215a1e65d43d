/*
 * Copies the notes database file to backup.db in a Cal_n_Notes folder on external storage as soon
 * as the activity starts. It reports the outcome in a toast and finishes without setting any
 * layout.
 */
package com.tg.calendarnoteswidget;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class ActivityNotesExport extends Activity {

    private void exportDatabase() {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = "/data/com.tg.calendarnoteswidget/databases/notes.db";
                String backupDBPath = "Cal_n_Notes/backup.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);
                File folder = new File(sd, "/Cal_n_Notes/");

                // The folder must exist before FileOutputStream can create the backup; a folder
                // that already exists is fine.
                folder.mkdirs();

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    try {
                        // Opening the output truncates any earlier backup, which is then
                        // overwritten.
                        FileChannel dst = new FileOutputStream(backupDB).getChannel();
                        try {
                            // Copies in one call from position 0 up to the source size; the nested
                            // finally blocks close both channels even if the copy throws.
                            dst.transferFrom(src, 0, src.size());
                        } finally {
                            dst.close();
                        }
                    } finally {
                        src.close();
                    }

                    Toast.makeText(getApplicationContext(), "Export completed successfully!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "No database found!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "SD-Card not writable!", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any exception is printed and reported with a generic ERROR toast.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.exportDatabase();
        this.finish();
    }
}
