/*
 * Sets ActivityNotesEdit's toolbar title to the field's full text after every edit, so the title
 * follows the text as it is typed. The other two callbacks do nothing.
 */
package com.tg.calendarnoteswidget;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Shows the typed note title in the editor's toolbar.
 */
class NoteTitleWatcher implements TextWatcher {
    final ActivityNotesEdit notesEdit;

    NoteTitleWatcher(ActivityNotesEdit notesEdit) {
        this.notesEdit = notesEdit;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        notesEdit.toolbar.setTitle(s.toString());
    }
}
