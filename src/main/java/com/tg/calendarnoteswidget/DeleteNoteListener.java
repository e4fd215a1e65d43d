package com.tg.calendarnoteswidget;

import android.content.DialogInterface;

/**
 * Listener para la comprobación de borrado de una nota. Opción SI
 */
class DeleteNoteListener implements DialogInterface.OnClickListener {
    final ActivityNotesEdit notesEdit;

    /**
     * Constructor
     * @param notesEdit
     */
    DeleteNoteListener(ActivityNotesEdit notesEdit) {
        this.notesEdit = notesEdit;
    }

    /**
     * Borrar nota
     * @param dialog
     * @param which
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // The static database field is set here so the finally block can close it.
            ActivityNotesEdit.database = notesEdit.dbHelper.getWritableDatabase();
            // Borrar
            ActivityNotesEdit.database.delete("notes", "_id=" + notesEdit.noteId , null);
            // Actualizar los widgets
            WidgetUpdater.updateAllWidgets(notesEdit.getApplicationContext());
        } finally {
            // This runs even if the delete throws; if getWritableDatabase fails, the static field
            // can be null or left over from before.
            notesEdit.dbHelper.close();
            ActivityNotesEdit.database.close();
        }
        // Cerrar la actividad
        notesEdit.finish();
    }
}
