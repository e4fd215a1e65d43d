package com.tg.calendarnoteswidget;

import android.content.DialogInterface;

/**
 * Listener de la opción NO del diálogo: no hace nada
 */
class CancelDialogListener implements DialogInterface.OnClickListener {
    final ActivityNotesEdit notesEdit;

    /**
     * Keeps the activity reference; clicking this button does nothing, so the dialog is just
     * dismissed.
     */
    CancelDialogListener(ActivityNotesEdit notesEdit) {
        this.notesEdit = notesEdit;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
