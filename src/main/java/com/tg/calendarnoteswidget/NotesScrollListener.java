package com.tg.calendarnoteswidget;

import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Manejar el desplazamiento por la vista de edición de notas
 */
class NotesScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    final ActivityNotesEdit notesEdit;

    /**
     * Constructor
     * @param notesEdit
     */
    NotesScrollListener(ActivityNotesEdit notesEdit) {
        this.notesEdit = notesEdit;
    }

    /**
     * Cambia el color del toolbar y el botón cuando se hace scroll
     */
    @Override
    public void onScrollChanged() {
        // Same fade as the day view. For example, header 400 and toolbar 100 give 255/300 per
        // pixel, so scrollY 150 yields 127.
        int scrollY = notesEdit.scrollView.getScrollY();
        double intensity = 0;

        // Colores de la barra superior (toolbar)
        intensity = (255d / (double)(notesEdit.headerLayout.getHeight() - notesEdit.toolbar.getHeight())) * scrollY;
        // Clamped because Color.argb needs 0..255 and overscroll can go outside that range.
        intensity = intensity <= 255 ? intensity : 255;
        intensity = intensity > 0 ? intensity : 0;

        notesEdit.toolbar.setTitleTextColor(Color.argb((int) intensity, 255, 255, 255));
        notesEdit.toolbar.setBackgroundColor(Color.argb((int) intensity, 150, 193, 31));
        // The title text fades out exactly as the toolbar fades in.
        notesEdit.titleField.setTextColor(Color.argb(255 - (int)intensity, 255, 255, 255));

        // Mostrar u ocultar el botón flotante
        int showFabAt = (notesEdit.headerLayout.getHeight() - notesEdit.toolbar.getHeight()) - (notesEdit.fabLayout.getHeight() / 2);
        // counter holds the previous scrollY, so the button animates only when that point is
        // crossed.
        if (notesEdit.counter <= showFabAt && scrollY > showFabAt) {
            // Scroll hacia abajo
            // Ocultar el FloatingActionButton
            if (notesEdit.fabLayout.getVisibility() == View.VISIBLE) {
                notesEdit.fabLayout.setVisibility(View.GONE);
                Animation fabAnimation = AnimationUtils.loadAnimation(notesEdit.fabLayout.getContext(), R.anim.floating_action_button_hide);
                notesEdit.fabLayout.startAnimation(fabAnimation);
            }
        }
        else if (notesEdit.counter > showFabAt && scrollY <= showFabAt) {
            // Scroll hacia arriba
            // Mostrar el FloatingActionButton
            if (notesEdit.fabLayout.getVisibility() != View.VISIBLE) {
                notesEdit.fabLayout.setVisibility(View.VISIBLE);
                Animation fabAnimation = AnimationUtils.loadAnimation(notesEdit.fabLayout.getContext(), R.anim.floating_action_button_show);
                notesEdit.fabLayout.startAnimation(fabAnimation);
            }
        }
        // Saves the position for the next crossing test.
        notesEdit.counter = scrollY;
    }
}
