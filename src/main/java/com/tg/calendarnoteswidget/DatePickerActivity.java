/*
 * Lets the user pick a date for one widget instance. On OK it stores the Monday that starts the
 * chosen week, plus the chosen month and year, through temp under the widget id from the launching
 * intent. It then redraws that widget by calling onUpdate on the provider class named in the
 * extras. The widget id and class name come only from the extras read in onCreate.
 */
package com.tg.calendarnoteswidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageButton;

import java.util.Calendar;
import java.util.TimeZone;

public class DatePickerActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Widget whose selection is written on OK: INVALID_APPWIDGET_ID when the extras carry no id,
	 * and the int default 0 when the intent has no extras at all.
	 */
	private int mAppWidgetId;
	private DatePicker mDatePicker;
	private ImageButton mOkButton;
	private ImageButton mCancelButton;
	
	/**
	 * Simple class name of the provider that launched the picker; while it is null, OK stores the
	 * date but redraws nothing.
	 */
	private String mWidgetClassNameString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window format and the no-title feature are set before super.onCreate and setContentView,
		// because requestFeature throws once content has been added.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_picker);
			
		Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        	mWidgetClassNameString = extras.getString("com.tg.calendarnoteswidget.WidgetClassNameString", null);
        }
        
        mDatePicker = (DatePicker) findViewById(R.id.datePicker);
        mOkButton = (ImageButton) findViewById(R.id.ok_button);
        mCancelButton = (ImageButton) findViewById(R.id.cancel_button);
        
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        
	}

	/**
	 * Only OK stores the chosen date and refreshes the widget; cancel stores nothing.
	 */
	public void onClick(View v) {
		Calendar cBack = Calendar.getInstance(TimeZone.getDefault());
		cBack.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
		// DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so MONDAY (2) minus it is the offset back
		// to Monday: Wednesday (4) gives -2, Monday gives 0, Saturday (7) gives -5.
		int back = Calendar.MONDAY - cBack.get(Calendar.DAY_OF_WEEK);
		// Sunday alone gives +1, which would jump forward a day; -6 takes it back to the Monday
		// before it, so each week runs Monday to Sunday.
		if (back == 1) back = -6; // Montag ist der 1. Tag der Woche
		cBack.add(Calendar.DAY_OF_YEAR, back); // Montag wird auf den ersten Tag der Woche gesetzt
		
		switch (v.getId()) {
	         case R.id.ok_button:
	    		temp.setselectedWeekStart(this, cBack, mAppWidgetId);
	    		// DatePicker months are zero-based, so the stored month runs from 1 to 12.
	    		temp.setSelectedMonth(this,mDatePicker.getMonth()+1, mAppWidgetId);
	    		temp.setSelectedYear(this, mDatePicker.getYear(), mAppWidgetId);
	        	
	    		// Only the eight names listed trigger an immediate redraw; any other name keeps
	    		// the stored values without refreshing.
	    		if (mWidgetClassNameString != null) {
					if (mWidgetClassNameString.equals("CalendarNotesWidget_3x2")) {
						new CalendarNotesWidget_3x2().onUpdate(this, AppWidgetManager.getInstance(this), new int[] { mAppWidgetId });
					} else if (mWidgetClassNameString.equals("CalendarNotesWidget_4x2")) {
						new CalendarNotesWidget_4x2().onUpdate(this, AppWidgetManager.getInstance(this), new int[] { mAppWidgetId });
					} else if (mWidgetClassNameString.equals("CalendarNotesWidget_4x3")) {
						new CalendarNotesWidget_4x3().onUpdate(this, AppWidgetManager.getInstance(this), new int[] { mAppWidgetId });
					} else if (mWidgetClassNameString.equals("CalendarNotesWidget_4x4")) {
						new CalendarNotesWidget_4x4().onUpdate(this, AppWidgetManager.getInstance(this), new int[] { mAppWidgetId });
					} else if (mWidgetClassNameString.equals("CalendarNotesWidget_agenda_4x1")) {
						new CalendarNotesWidget_agenda_4x1().onUpdate(this, AppWidgetManager.getInstance(this), new int[] { mAppWidgetId });
					} else if (mWidgetClassNameString.equals("CalendarNotesWidget_agenda_4x2")) {
						new CalendarNotesWidget_agenda_4x2().onUpdate(this, AppWidgetManager.getInstance(this), new int[] { mAppWidgetId });
					} else if (mWidgetClassNameString.equals("CalendarNotesWidget_agenda_4x3")) {
						new CalendarNotesWidget_agenda_4x3().onUpdate(this, AppWidgetManager.getInstance(this), new int[] { mAppWidgetId });
					} else if (mWidgetClassNameString.equals("CalendarNotesWidget_agenda_4x4")) {
						new CalendarNotesWidget_agenda_4x4().onUpdate(this, AppWidgetManager.getInstance(this), new int[] { mAppWidgetId });
					} 
	    		}
	    	
	    		finish();
	    		break;
	         
	         case R.id.cancel_button:
	        	// Cancel reports RESULT_CANCELED to a caller, while OK finishes without setting
	        	// any result.
	        	setResult(RESULT_CANCELED);
		 		finish();
	 			break;
	         
		} 
	}
	
}
