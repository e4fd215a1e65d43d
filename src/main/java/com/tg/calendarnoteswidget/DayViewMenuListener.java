package com.tg.calendarnoteswidget;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Clase para manejar los eventos del menú de DayView
 */
class DayViewMenuListener implements Toolbar.OnMenuItemClickListener {
    final ActivityDayView dayView;

    /**
     * Constructor
     * @param dayView
     */
    DayViewMenuListener(ActivityDayView dayView) {
        this.dayView = dayView;
    }

    /**
     * Se utiliza cuando se selecciona una opción del menú
     * @param item
     * @return
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only the settings item is handled here; any other id goes to the default branch.
        boolean rc = true;

        switch(item.getItemId())
        {
            case R.id.action_settings:
                // Abrir la actividad de opciones
                Intent launchNewIntent = new Intent(dayView.getApplicationContext(), ActivitySettings.class);
                // Request code 0 lets the activity tell the settings screen result apart in its
                // result callback.
                dayView.startActivityForResult(launchNewIntent, 0);
                break;
            default:
                // Any other id is not handled here.
                rc = false;
                break;
        }

        return rc;
    }
}
