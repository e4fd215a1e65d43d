/*
 * Edits a single row of the notes table. The text after the first space of the launching intent's
 * action decides whether the screen starts empty for a new note or loads an existing row by id.
 * Save inserts or updates the row, and delete removes it after a confirmation; both refresh every
 * widget and then close the activity. Back and Cancel open a dialog that leaves without saving.
 * Each database step opens a database from the SQLCreate helper, works on it, and closes both in a
 * finally block.
 */
package com.tg.calendarnoteswidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

public class NotesEdit extends Activity {
	/**
	 * Static, so this one handle is shared by every instance; each database step reassigns it
	 * before use.
	 */
	private static SQLiteDatabase db;
	private SQLCreate notes;
	/**
	 * Column order matters: getNote reads title at index 1 and content at index 2.
	 */
	private static String[] FROM = { "_id", "title", "content" };

	/**
	 * -1 marks a note that has no row yet, which makes save insert instead of update.
	 */
	long ID = -1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notesedit);

		notes = new SQLCreate(NotesEdit.this);

		// Intent-Action ermitteln, ob es sich um Neu oder Bearbeiten handelt
		String params = getIntent().getAction().substring(
				getIntent().getAction().indexOf(" ") + 1);

		// Delete-Button verstecken bei neu anlegen
		if (!params.equals("NOTESADD")) {
			// params is the action text after its first space, or the whole action if it has none;
			// anything other than NOTESADD must parse as a row id, or parseLong throws.
			ID = Long.parseLong(params);
			getNote();
		} else {
			ImageButton buttonDelete = (ImageButton) findViewById(R.id.cmdbtnDelete);
			buttonDelete.setVisibility(View.GONE);
		}

	}

	// Quit-Dialog
	@Override
	public void onBackPressed() {
		// Back never leaves directly; it asks first, just like the Cancel button.
		openQuitDialog();
	}

	// Dialog: Notiz wirklich schließen ohne Speichern?
	private void openQuitDialog() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(getString(R.string.HeaderClose))
				.setMessage(getString(R.string.ContentClose))
				.setPositiveButton(getString(R.string.DialogYes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Nothing is closed while db is still null, which holds until some
								// database step has run.
								if (db != null) {
									notes.close();
									db.close();
								}

								finish();
							}
						})

				.setNegativeButton(getString(R.string.DialogNo),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).show();
	}

	// InfosaktuellenNotiz in Datenbank-Abfrage auslesen
	private void getNote() {
		String title;
		String content;
		try {
			db = notes.getReadableDatabase();
			Cursor cursor = db.query("notes", FROM, "_id=" + ID, null, null,
					null, null);
			// If no row has this id (the note was deleted), the fields stay empty and saving
			// inserts it as a new note.
			if (!cursor.moveToFirst()) { cursor.close(); ID = -1; return; }
			title = cursor.getString(1);
			content = cursor.getString(2);

			if (cursor != null) {
				// Cursor schließen
				cursor.close();
			}

			EditText txtTitle = (EditText) findViewById(R.id.editTextNotesTitle);
			EditText txtContent = (EditText) findViewById(R.id.editTextNotesContent);

			txtTitle.setText(title);
			txtContent.setText(content);

		} finally {
			notes.close();
			db.close();
		}
	}

	// Button-Click Speichern
	public void onClickbtnSave(View v) {
		try {
			EditText txtTitle = (EditText) findViewById(R.id.editTextNotesTitle);
			EditText txtContent = (EditText) findViewById(R.id.editTextNotesContent);

			db = notes.getWritableDatabase();

			ContentValues cv = new ContentValues();
			cv.put("title", txtTitle.getText().toString());
			cv.put("content", txtContent.getText().toString());

			// A row id of -1, whether from NOTESADD or from getNote finding no row, inserts a row;
			// insertOrThrow throws on failure, which skips both the refresh and finish.
			if (ID == -1) {
				db.insertOrThrow("notes", null, cv);
			} else {
				db.update("notes", cv, "_id=" + ID, null);
			}

			// Widgets are refreshed only after the write, so they redraw with the stored change.
			temp.refreshAllWidgets(this);

		} finally {
			notes.close();
			db.close();
		}

		finish();
	}

	// Button-Click Delete
	public void onClickbtnDelete(View v) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(getString(R.string.HeaderDelete))
				.setMessage(getString(R.string.ContentDelete))
				.setPositiveButton(getString(R.string.DialogYes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								delete();
							}
						})

				.setNegativeButton(getString(R.string.DialogNo), null).show();
	}

	// Notiz aus Datenbank löschen
	public void delete() {
		try {
			db = notes.getWritableDatabase();
			// With ID -1 the where clause matches no row, so nothing is deleted.
			db.delete("notes", "_id=" + ID, null);
			temp.refreshAllWidgets(this);
		} finally {
			notes.close();
			db.close();
		}

		finish();
	}

	// Button-Click Cancel
	public void onClickbtnCancel(View v) {
		openQuitDialog();
	}

	// Button-Click E-Mail senden
	public void onClickbtnEMail(View v) {
		EditText txtTitle = (EditText) findViewById(R.id.editTextNotesTitle);
		EditText txtContent = (EditText) findViewById(R.id.editTextNotesContent);

		// Shares the current text of the fields, not the stored row, as plain text through any app
		// that accepts ACTION_SEND.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.notes) + ": "
						+ txtTitle.getText().toString());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, txtTitle
				.getText().toString()
				+ "\n\n"
				+ txtContent.getText().toString()
				+ "\n\n"
				+ "---"
				+ "\n"
				+ "Sent with -Cal 'n Notes Pro- from an Android-device!");

		startActivity(emailIntent);
	}

}
