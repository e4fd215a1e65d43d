package com.tg.calendarnoteswidget;

import android.content.DialogInterface;

/**
 * Listener para cerrar la nota sin guardar los datos. Opción SI
 */
class CloseNoteListener implements DialogInterface.OnClickListener {
    final ActivityNotesEdit notesEdit;

    CloseNoteListener(ActivityNotesEdit notesEdit) {
        this.notesEdit = notesEdit;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The database is closed only if it was opened; the activity then finishes without saving
        // in either case.
        if (ActivityNotesEdit.database != null) {
            notesEdit.dbHelper.close();
            ActivityNotesEdit.database.close();
        }
        // Cerrar la actividad
        notesEdit.finish();
    }
}
