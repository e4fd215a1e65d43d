/*
 * Edits one note row in the "notes" SQLite table. onCreate reads the intent action to decide
 * whether to start empty or to load a stored note into the title and content fields. btnSave_Click
 * inserts or updates the row, refreshes all widgets and closes the screen. noteId is -1 for a note
 * not yet stored, and each database use opens through dbHelper and closes both afterwards. Back
 * asks for confirmation instead of closing.
 */
package com.tg.calendarnoteswidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class ActivityNotesEdit extends Activity {
    Toolbar toolbar;
    ScrollView scrollView;
    RelativeLayout headerLayout;
    RelativeLayout fabLayout;
    EditText titleField;
    NotesDbHelper dbHelper;
    /**
     * Static, so one reference is shared by every instance; it is reassigned on each open and
     * closed in the finally blocks.
     */
    static SQLiteDatabase database;

    /**
     * Column order matters: loadNote reads the title at index 1 and the content at index 2.
     */
    private static String[] noteColumns = { "_id", "title", "content" };

    int counter = 0;
    /**
     * -1 means the note has no row yet, so saving inserts a row instead of updating one.
     */
    long noteId = -1;

    final void confirmDelete() {
        // Yes hands off to DeleteNoteListener; No passes no listener and only dismisses the
        // dialog.
        new AlertDialog.Builder(this).setTitle(getString(R.string.HeaderDelete)).setMessage(getString(R.string.ContentDelete)).setPositiveButton(getString(R.string.DialogYes), new DeleteNoteListener(this)).setNegativeButton(getString(R.string.DialogNo), null).show();
    }

    final void shareNote() {
        String subject, text;

        EditText notesTitle = (EditText) this.findViewById(R.id.editTextNotesTitle);
        EditText notesContent = (EditText) this.findViewById(R.id.editTextNotesContent);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        subject = this.getString(R.string.notes) + ": " + notesTitle.getText().toString();
        // The body is the title, a blank line, the content, and a fixed signature line.
        text = notesTitle.getText().toString() + "\n\n" + notesContent.getText().toString() + "\n\n---\nSent with -Cal 'n Notes Pro- from an Android-device!";

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        startActivity(shareIntent);
    }

    private void confirmClose() {
        // Unlike the delete dialog, No here runs a CancelDialogListener.
        new AlertDialog.Builder(this).setTitle(getString(R.string.HeaderClose)).setMessage(getString(R.string.ContentClose)).setPositiveButton(getString(R.string.DialogYes), new CloseNoteListener(this)).setNegativeButton(getString(R.string.DialogNo), new CancelDialogListener(this)).show();
    }

    /**
     * Reads the note's title and content into the fields and the toolbar; a note deleted since
     * its link was made leaves the fields empty and is saved as a new note.
     */
    private void loadNote() {
        try {
            database = dbHelper.getReadableDatabase();

            // noteId is a long, so the selection is plain text such as "_id=42".
            Cursor c = database.query("notes", noteColumns, "_id=" + noteId, null, null, null, null);

            if (!c.moveToFirst()) { c.close(); noteId = -1; return; }
            String strTitle = c.getString(1);
            String strContent = c.getString(2);

            if (c != null) c.close();

            EditText notesTitle = (EditText) this.findViewById(R.id.editTextNotesTitle);
            EditText notesContent = (EditText) this.findViewById(R.id.editTextNotesContent);

            notesTitle.setText(strTitle);
            notesContent.setText(strContent);

            toolbar.setTitle(strTitle);
        } finally {
            dbHelper.close();
            database.close();
        }
    }

    public void btnSave_Click(View v) {
        try {
            EditText notesTitle = (EditText) this.findViewById(R.id.editTextNotesTitle);
            EditText notesContent = (EditText) this.findViewById(R.id.editTextNotesContent);

            database = dbHelper.getWritableDatabase();

            ContentValues cv = new ContentValues();
            cv.put("title", notesTitle.getText().toString());
            cv.put("content", notesContent.getText().toString());

            // insertOrThrow throws on failure. The finally block still closes the database, but
            // finish is skipped and the exception reaches the caller.
            if (noteId == -1) database.insertOrThrow("notes", null, cv); else database.update("notes", cv, "_id=" + noteId, null);

            // Widgets are refreshed after the write so that they show the new text.
            WidgetUpdater.updateAllWidgets(this);

        } finally {
            dbHelper.close();
            database.close();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the screen without the dialog.
        this.confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notesedit);

        dbHelper = new NotesDbHelper(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        headerLayout = (RelativeLayout) findViewById(R.id.rlHeader);

        fabLayout = (RelativeLayout) this.findViewById(R.id.fabbutton);

        titleField = (EditText) this.findViewById(R.id.editTextNotesTitle);

        toolbar.setTitleTextColor(Color.argb(0, 255, 255, 255));
        toolbar.inflateMenu(R.menu.activity_notes_edit);

        // Added before loadNote runs, so setting the loaded title also passes through
        // NoteTitleWatcher.
        titleField.addTextChangedListener(new NoteTitleWatcher(this));
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new NotesScrollListener(this));
        toolbar.setOnMenuItemClickListener(new NotesMenuListener(this));

        // The intent action carries either "NOTESADD" or the note id after the first space
        String noteAction = this.getIntent().getAction().substring(this.getIntent().getAction().indexOf(" ") + 1);
        if (!noteAction.equals("NOTESADD")) {
            this.noteId = Long.parseLong(noteAction);
            loadNote();
        }
    }
}
