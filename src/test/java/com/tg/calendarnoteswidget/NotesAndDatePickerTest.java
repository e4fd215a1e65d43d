/*
 * Drives the notes editor, the date picker and the export and import activities under Robolectric,
 * then checks the notes database and what the widgets show. setUp deletes the notes database, so
 * each test begins with no notes. addNote and notes write and read that database directly through
 * NotesDbHelper, without going through the activities. editor starts ActivityNotesEdit with
 * NOTESADD or NOTESEDIT plus a note id, and save presses the first child of its button layout.
 * After a dialog button is pressed, the main looper is idled so posted work runs before the
 * checks.
 */
package com.tg.calendarnoteswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The notes editor, the date picker and the notes export and import. */
@RunWith(RobolectricTestRunner.class)
public class NotesAndDatePickerTest {

    @Before
    public void setUp() {
        // The provider is registered for the widgets these tests place.
        Host.registerCalendarProvider();
        Host.clearNotes();
    }

    /**
     * Returns the row id SQLite assigns, or -1 if the insert fails.
     */
    static long addNote(String title, String content) {
        NotesDbHelper helper = new NotesDbHelper(Host.app());
        ContentValues note = new ContentValues();
        note.put("title", title);
        note.put("content", content);
        long id = helper.getWritableDatabase().insert("notes", null, note);
        helper.close();
        return id;
    }

    /** The notes as "title: content", in id order. */
    static java.util.List<String> notes() {
        NotesDbHelper helper = new NotesDbHelper(Host.app());
        SQLiteDatabase db = helper.getReadableDatabase();
        java.util.List<String> notes = new java.util.ArrayList<>();
        // Ordering by _id makes the list follow insertion order, so it can be compared with
        // List.of.
        try (Cursor c = db.query("notes", new String[] { "title", "content" }, null, null, null, null, "_id")) {
            while (c.moveToNext())
                notes.add(c.getString(0) + ": " + c.getString(1));
        }
        helper.close();
        return notes;
    }

    static ActivityNotesEdit editor(String action) {
        // setup() takes the activity through create, start and resume, so its fields and views are
        // ready to use.
        return Robolectric.buildActivity(ActivityNotesEdit.class, new Intent(action)).setup().get();
    }

    /**
     * Relies on the save button being the first child of fabLayout.
     */
    static void save(ActivityNotesEdit editor) {
        ((ViewGroup) editor.fabLayout).getChildAt(0).performClick();
    }

    @Test
    public void newNoteIsSavedAndTheWidgetsShowIt() throws Exception {
        int widget = Host.place(Widget_4x2.class, R.layout.main_4x2);
        // Selecting view 1 makes this widget show its notes panel, where the saved note is
        // expected in Note1.
        CalendarUtils.setLastSelectedView(Host.app(), 1, widget);
        ActivityNotesEdit editor = editor("NOTESADD");
        editor.titleField.setText("Shopping");
        assertEquals("the typed title shows in the toolbar", "Shopping", editor.toolbar.getTitle().toString());
        ((EditText) editor.findViewById(R.id.editTextNotesContent)).setText("Milk");
        save(editor);
        // Saving finishes the editor. The services it started then refresh the widget.
        assertTrue(editor.isFinishing());
        assertEquals(java.util.List.of("Shopping: Milk"), notes());
        Host.runStartedServices();
        assertEquals("Shopping", ((TextView) Host.widgetView(widget, 600, 400).findViewById(R.id.Note1)).getText().toString());
    }

    @Test
    public void editingShowsTheNoteAndSavesTheSameRow() {
        addNote("First", "one");
        long id = addNote("Second", "two");
        ActivityNotesEdit editor = editor("NOTESEDIT " + id);
        assertEquals("Second", editor.titleField.getText().toString());
        assertEquals("two", ((EditText) editor.findViewById(R.id.editTextNotesContent)).getText().toString());
        assertEquals("Second", editor.toolbar.getTitle().toString());
        ((EditText) editor.findViewById(R.id.editTextNotesContent)).setText("changed");
        save(editor);
        assertEquals(java.util.List.of("First: one", "Second: changed"), notes());

        // id + 1 has no row, so the editor opens with empty fields and saving inserts a new note
        // instead of updating one.
        editor = editor("NOTESEDIT " + (id + 1));
        assertEquals("a note deleted since opens empty", "", editor.titleField.getText().toString());
        editor.titleField.setText("Third");
        save(editor);
        assertEquals("and is saved as a new note", java.util.List.of("First: one", "Second: changed", "Third: "), notes());
    }

    @Test
    public void deleteAsksThenRemovesTheNote() {
        long id = addNote("Old", "gone soon");
        ActivityNotesEdit editor = editor("NOTESEDIT " + id);
        // Delete only asks first: the note stays stored until the positive button is pressed and
        // the looper idled.
        editor.toolbar.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.ContentDelete), shadowOf(dialog).getMessage().toString());
        assertEquals(java.util.List.of("Old: gone soon"), notes());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notes().isEmpty());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void shareSendsTitleAndText() {
        long id = addNote("Trip", "Pack bags");
        ActivityNotesEdit editor = editor("NOTESEDIT " + id);
        editor.toolbar.getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent share = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Notes: Trip", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the start of the text is checked, because more follows the content.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Trip\n\nPack bags\n\n"));
    }

    @Test
    public void backAsksBeforeClosing() {
        ActivityNotesEdit editor = editor("NOTESADD");
        // Negative keeps the editor open. Positive then closes it without saving, so no note is
        // written.
        editor.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        assertTrue(notes().isEmpty());
    }

    @Test
    public void datePickerStoresTheMondayMonthAndYear() throws Exception {
        int widget = Host.place(Widget_3x2.class, R.layout.main_3x2);
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // The widget id extra tells the picker which widget's stored month, year and week start to
        // set.
        ActivityDatePicker picker = Robolectric.buildActivity(ActivityDatePicker.class, intent).setup().get();
        // 8 March 2026 is a Sunday; its week starts on Monday 2 March.
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2026, Calendar.MARCH, 8);
        // OK stores the week's Monday, month and year. The services then redraw the grid, which
        // starts at 23 February.
        picker.findViewById(R.id.ok_button).performClick();
        assertTrue(picker.isFinishing());
        Calendar weekStart = CalendarUtils.getSelectedWeekStart(Host.app(), widget);
        assertEquals(2, weekStart.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.MONDAY, weekStart.get(Calendar.DAY_OF_WEEK));
        assertEquals(3, CalendarUtils.getSelectedMonth(Host.app(), widget));
        assertEquals(2026, CalendarUtils.getSelectedYear(Host.app(), widget));
        Host.runStartedServices();
        assertTrue(((TextView) Host.widgetView(widget, 600, 400).findViewById(R.id.textViewCalHeader)).getText().toString().endsWith(" 2026"));
        assertEquals("23", ((TextView) Host.widgetView(widget, 600, 400).findViewById(R.id.Day11)).getText().toString());

        // A second picker is moved to 2030 and cancelled, and all three stored values must stay as
        // they were.
        picker = Robolectric.buildActivity(ActivityDatePicker.class, intent).setup().get();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2030, Calendar.JANUARY, 9);
        picker.findViewById(R.id.cancel_button).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals("Cancel keeps the stored month", 3, CalendarUtils.getSelectedMonth(Host.app(), widget));
        assertEquals(2026, CalendarUtils.getSelectedYear(Host.app(), widget));
        assertEquals(2, CalendarUtils.getSelectedWeekStart(Host.app(), widget).get(Calendar.DAY_OF_MONTH));
        // The queue was emptied by runStartedServices above, so any service here would have come
        // from the cancel.
        assertTrue(shadowOf(Host.app()).getNextStartedService() == null);
    }

    @Test
    public void exportAndImportBringDeletedNotesBack() throws Exception {
        // The backup is deleted first so the first import finds nothing and says so.
        File backup = new File(Environment.getExternalStorageDirectory(), "Cal_n_Notes/backup.db");
        backup.delete();
        Robolectric.buildActivity(ActivityNotesImport.class).setup();
        assertEquals("No backup found!", ShadowToast.getTextOfLatestToast());

        long id = addNote("Keep", "me");
        Robolectric.buildActivity(ActivityNotesExport.class).setup();
        assertEquals("Export completed successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(backup.exists());

        // The note is deleted directly, so only the backup still holds it.
        NotesDbHelper helper = new NotesDbHelper(Host.app());
        helper.getWritableDatabase().delete("notes", "_id = ?", new String[] { String.valueOf(id) });
        helper.close();
        assertTrue(notes().isEmpty());
        // place already ran the widget's own services, so a service queued after the import comes
        // from the import.
        Host.place(Widget_4x2.class, R.layout.main_4x2);
        Robolectric.buildActivity(ActivityNotesImport.class).setup();
        assertEquals("Import completed successfully!", ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.List.of("Keep: me"), notes());
        assertTrue("the import refreshes the widgets", shadowOf(Host.app()).getNextStartedService() != null);
    }
}
