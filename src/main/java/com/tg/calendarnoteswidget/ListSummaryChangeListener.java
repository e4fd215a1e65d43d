package com.tg.calendarnoteswidget;

import android.preference.ListPreference;
import android.preference.Preference;

/**
 * Muestra los summary cuando se modifican algunas opciones de configuración
 * OnPreferenceChangeListener: Es llamado antes de cambiar una opción.
 * Si es necesario realizar tareas antes de que el ajuste es cambiado, se debe
 * hacer en el momento de implementar este listener.
 */
final class ListSummaryChangeListener implements Preference.OnPreferenceChangeListener {

    /**
     * Al seleccionar una opción se muestra el summary
     * @param preference
     * @param value
     * @return
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Returning true on every path lets the new value always be saved.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // Para los menús, mostrar el texto en lugar del valor
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 for an unknown value, and the summary is cleared in that
            // case.
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary((index >= 0) ? listPreference.getEntries()[index] : null);

            // Deshabilitar la opción del color personalizado si no es requerida
            if (preference.getKey().startsWith("calendars_list_ColorOfCalID")) {
                // If the index is -1, this array access throws.
                if (listPreference.getEntryValues()[index].equals("usercolor"))
                    preference.getPreferenceManager().findPreference(preference.getKey().replace("calendars_list_ColorOfCalID", "calendars_ColorOfCalID")).setEnabled(true);
                else
                    preference.getPreferenceManager().findPreference(preference.getKey().replace("calendars_list_ColorOfCalID", "calendars_ColorOfCalID")).setEnabled(false);
            }
        }
        else {
            preference.setSummary(stringValue);
        }
        return true;
    }
}
