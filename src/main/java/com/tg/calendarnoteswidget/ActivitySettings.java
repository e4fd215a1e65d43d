/*
 * Builds the settings screen from R.xml.preferences and then adds behaviour in code. Colour
 * entries open ColorPickerDialog and write an int. Each list and text entry shows its value as its
 * summary through one shared listener. A checkbox, a colour list and a colour entry are added for
 * each calendar that the provider returns. All reads and writes go through the preference
 * manager's shared preferences, and the screen listens to them from creation until onDestroy.
 */
package com.tg.calendarnoteswidget;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

/**
 * The settings: colours, calendar and agenda options, the calendars shown and their colours,
 * weather and notes backup. Leaving it redraws the widgets; a change to the notification settings
 * runs BootUpService again.
 */
public class ActivitySettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One listener instance serves the four fixed entries and every calendar's colour list.
     */
    private final ListSummaryChangeListener summaryListener = new ListSummaryChangeListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Each of these keys must exist in the XML, because findPreference's result is used
        // without a null check. Only the background colour gets the alpha slider, so the other
        // three keep the alpha they already hold, which is opaque 0xff for their defaults.
        colorPreference("general_ColorOfBackground", 0xffffffff, true);
        colorPreference("general_ColorOfForeground", 0xff000000, false);
        colorPreference("general_ColorOfMarks", 0xff97bf0d, false);
        colorPreference("general_NotificationCalendarTextColor", 0xff777777, false);

        // Each of these keys must be a ListPreference or an EditTextPreference, or the cast below
        // fails.
        for (String key : new String[] { "calendars_AgendaForesight", "calendars_AgendaDateFormat", "weather_unit", "windspeed_unit" }) {
            Preference preference = findPreference(key);
            preference.setOnPreferenceChangeListener(summaryListener);
            // Calling the listener by hand fills the summary with the stored value at start-up,
            // since Android calls it only on later edits.
            summaryListener.onPreferenceChange(preference, preference instanceof ListPreference ? ((ListPreference) preference).getValue() : ((EditTextPreference) preference).getText());
        }

        // As the widgets' scrolling agenda needs both classes, the switch is offered only where
        // they load.
        Preference scrollable = findPreference("calendars_Scrollable");
        // Catching Throwable also covers Errors such as NoClassDefFoundError, not just exceptions
        // from checkAvailable.
        try {
            WrapAgendaScrollWidgetService.checkAvailable();
            WrapRemoteView.checkAvailable();
            scrollable.setEnabled(true);
        } catch (Throwable t) {
            scrollable.setEnabled(false);
        }

        addCalendars();
        // This is paired with the unregister call in onDestroy, so notification changes are seen
        // only while the screen exists.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /** One entry per calendar of the provider: shown or hidden, its colour list and its own colour. */
    private void addCalendars() {
        // calendars_list must be a PreferenceCategory in the XML. A null cursor adds no entries.
        PreferenceCategory category = (PreferenceCategory) findPreference("calendars_list");
        // Only three columns are read: _id, calendar_color and calendar_displayName, as indexes 0,
        // 1 and 2 below.
        Cursor cursor = getContentResolver().query(Uri.parse(CalendarUtils.getCalendarProvider(this).getCalendarUri()), new String[] { "_id", "calendar_color", "calendar_displayName" }, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            long id = cursor.getLong(0);
            CheckBoxPreference shown = new CheckBoxPreference(this);
            // CalendarUtils reads the same three id-suffixed keys: isCalendarVisible uses this
            // one, and getCalendarColor uses the two colour keys.
            shown.setKey("calendars_ShowCalID" + id);
            shown.setTitle(cursor.getString(2));
            shown.setDefaultValue(true);
            category.addPreference(shown);

            ListPreference colorList = new ListPreference(this);
            colorList.setKey("calendars_list_ColorOfCalID" + id);
            colorList.setTitle(getString(R.string.prefCalendarColor) + ": " + cursor.getString(2));
            colorList.setEntries(R.array.calendarColorEntries);
            colorList.setEntryValues(R.array.calendarColorValues);
            // foregroundcolor is also getCalendarColor's default, so an untouched list draws the
            // calendar in the foreground colour.
            colorList.setDefaultValue("foregroundcolor");
            category.addPreference(colorList);

            Preference userColor = new Preference(this);
            userColor.setKey("calendars_ColorOfCalID" + id);
            userColor.setTitle(getString(R.string.prefCalendarUserColor) + ": " + cursor.getString(2));
            category.addPreference(userColor);
            // The entry must already be in the category, because colorPreference finds it by key.
            // The calendar's own provider colour is shown until the user picks one.
            colorPreference(userColor.getKey(), cursor.getInt(1), false);

            colorList.setOnPreferenceChangeListener(summaryListener);
            // The summary is filled now for the same reason as the fixed list entries above.
            summaryListener.onPreferenceChange(colorList, colorList.getValue());
        }
        if (cursor != null)
            cursor.close();
    }

    /** A colour entry opens ColorPickerDialog and stores the chosen colour as an int. */
    private void colorPreference(final String key, final int defaultColor, final boolean alphaVisible) {
        final Preference preference = findPreference(key);
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // The summary is the stored ARGB value as eight hex digits; for example, the background
        // default 0xffffffff shows as #FFFFFFFF.
        preference.setSummary(String.format("#%08X", prefs.getInt(key, defaultColor)));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference clicked) {
                // The dialog is built on each click from the stored colour, so it always opens on
                // the last saved value.
                final ColorPickerDialog dialog = new ColorPickerDialog(ActivitySettings.this, prefs.getInt(key, defaultColor));
                dialog.setAlphaSliderVisible(alphaVisible);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // This write also reaches onSharedPreferenceChanged. For
                        // general_NotificationCalendarTextColor, that restarts BootUpService.
                        prefs.edit().putInt(key, dialog.getColor()).commit();
                        preference.setSummary(String.format("#%08X", dialog.getColor()));
                    }
                });
                // A null listener only dismisses the dialog, so the stored colour stays unchanged.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
                dialog.show();
                return true;
            }
        });
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The prefix matches both the notification switches and
        // general_NotificationCalendarTextColor.
        if (key != null && key.startsWith("general_NotificationCalendar"))
            startService(new Intent(this, BootUpService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The widgets are redrawn on every pause, so edits show on the home screen even if the
        // screen is not closed.
        WidgetUpdater.updateAllWidgets(this);
    }

    @Override
    protected void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
