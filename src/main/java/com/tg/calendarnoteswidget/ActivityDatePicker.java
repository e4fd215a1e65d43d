/*
 * Lets the user pick a date and, on OK, stores three values for the widget id from the launch
 * intent: the Monday that starts the chosen week, the month and the year. It then refreshes all
 * widgets. Cancel finishes with RESULT_CANCELED and stores nothing.
 */
package com.tg.calendarnoteswidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;

public class ActivityDatePicker extends Activity implements View.OnClickListener {
    private Button okButton,cancelButton;
    private DatePicker datePicker;

    /**
     * Read from EXTRA_APPWIDGET_ID; when the intent has no extras it keeps the field default of 0.
     */
    private int appWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_datepicker);

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        } 
        
        datePicker = (DatePicker) this.findViewById(R.id.datePicker);
        okButton = (Button) this.findViewById(R.id.ok_button);
        cancelButton = (Button) this.findViewById(R.id.cancel_button);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
    	Calendar dateTime = Calendar.getInstance(TimeZone.getDefault());
        // Calendar months are 0-based like the picker's, so the picker values go in unchanged; the
        // time of day stays at the current time.
        dateTime.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        
        // Move back to the Monday of the selected week (Sunday belongs to the previous week)
        int offset = Calendar.MONDAY - dateTime.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. A Wednesday gives 2-4 = -2 and a Monday
        // gives 0, while a Sunday gives 1, which becomes -6 to reach the Monday six days earlier.
        if (offset == 1) {
        	offset = -6;
        } 
        dateTime.add(Calendar.DAY_OF_YEAR, offset);

        switch (v.getId()) {
        	case R.id.ok_button: {
        		// Only OK stores the selection and refreshes the widgets.
        		CalendarUtils.setSelectedWeekStart(this, dateTime, appWidgetId);
        		// Months are stored as 1-12, so the picker's 0-based month is shifted up by one.
        		CalendarUtils.setSelectedMonth(this, datePicker.getMonth() + 1, appWidgetId);
        		CalendarUtils.setSelectedYear(this, datePicker.getYear(), appWidgetId);
        		WidgetUpdater.updateAllWidgets(this);
        		this.finish();
                break;
        	}
        	case R.id.cancel_button: {
        		this.setResult(Activity.RESULT_CANCELED);
        		this.finish();
                break;
        	}
        }
    }
}
