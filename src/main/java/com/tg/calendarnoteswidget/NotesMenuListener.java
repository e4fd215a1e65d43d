package com.tg.calendarnoteswidget;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Clase para manejar los menús de las notas
 */
class NotesMenuListener implements Toolbar.OnMenuItemClickListener {
    final ActivityNotesEdit notesEdit;

    /**
     * Constructor
     * @param notesEdit
     */
    NotesMenuListener(ActivityNotesEdit notesEdit) {
        this.notesEdit = notesEdit;
    }

    /**
     * Se utiliza cuando se selecciona una opción del menú
     * @param item
     * @return
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Items that are not handled fall through to the default branch.
        boolean rc = true;

        switch(item.getItemId())
        {
            case R.id.action_settings:
                // Abrir la actividad de opciones
                Intent launchNewIntent = new Intent(notesEdit.getApplicationContext(), ActivitySettings.class);
                // The settings screen is opened with request code 0.
                notesEdit.startActivityForResult(launchNewIntent, 0);
                break;
            case R.id.action_delete:
                // Delete only asks for confirmation here; the actual delete happens in the dialog
                // listener.
                notesEdit.confirmDelete();
                break;
            case R.id.action_share:
                notesEdit.shareNote();
                break;
            default:
                // Any other id is not handled here.
                rc = false;
                break;
        }

        return rc;
    }
}
