/*
 * Lets the user configure the calendar-and-notes widget and back up or restore its notes database.
 * onCreate builds one checkbox row per calendar from the calendar provider, then loadPrefs fills
 * every control and row from the shared preferences file. Color controls and calendar rows keep
 * their current values in view tags, and the color dialogs, refreshCalendarColors and savePrefs
 * all read and write those tags. Save writes everything back, asks temp to refresh, and returns
 * RESULT_OK with the widget id. Export and import copy the database file between app data and
 * external storage.
 */
package com.tg.calendarnoteswidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class Options extends Activity
{
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID, and is
     * sent back unchanged in the Save result.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Each layout's tag holds its current color. loadPrefs sets it as an Integer and the pickers
     * replace it; every reader converts it with String.valueOf plus parseInt, so either tag type
     * works.
     */
    RelativeLayout rlColorBackground, rlColorForeground, rlColorMarks;
    CheckBox chkDarkIcons, chkScrollable, chkOpenCalOnAgendaClick, chkGroupAgendaByDate, chkUseSystemDayView, chkWeekStartMo, chkAgendaShowEndTime, chkWeekShowEndTime, chkWeekLineWrap, chkWeekSmallFont;
    Spinner cmbAgendaDateFormat;
    EditText txtAgendaForesight;
    /**
     * Holds one row per calendar. The row's root tag is the calendar id, the checkbox tag is the
     * provider color string, and the color button tag is the color scheme.
     */
    LinearLayout lstCalendars;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // show the settings UI without a title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.options);

        // set RESULT_CANCELED result in case the user leaves the activity w/ the back button
        setResult(RESULT_CANCELED);

        // Called before temp.getCalProvider() is used to build the calendar query below.
        temp.temp_init(getApplicationContext());

        // bind the UI elements
        rlColorBackground = (RelativeLayout) findViewById(R.id.rlColorBackground);
        rlColorForeground = (RelativeLayout) findViewById(R.id.rlColorForeground);
        rlColorMarks = (RelativeLayout) findViewById(R.id.rlColorMarks);
        chkDarkIcons = (CheckBox) findViewById(R.id.chkDarkIcons);
		chkScrollable = (CheckBox) findViewById(R.id.chkScrollable);
		chkOpenCalOnAgendaClick = (CheckBox) findViewById(R.id.chkOpenCalOnAgendaClick);
		chkGroupAgendaByDate = (CheckBox) findViewById(R.id.chkGroupAgendaByDate);
        chkUseSystemDayView = (CheckBox) findViewById(R.id.chkUseSystemDayView);
        chkWeekStartMo   = (CheckBox) findViewById(R.id.chkWeekStartMo);
        chkAgendaShowEndTime = (CheckBox) findViewById(R.id.chkAgendaShowEndTime);
        cmbAgendaDateFormat = (Spinner) findViewById(R.id.cmbAgendaDateFormat);
        txtAgendaForesight = (EditText) findViewById(R.id.txtAgendaForesight);
        chkWeekShowEndTime = (CheckBox) findViewById(R.id.chkWeekShowEndTime);
        chkWeekLineWrap = (CheckBox) findViewById(R.id.chkWeekLineWrap);
        chkWeekSmallFont = (CheckBox) findViewById(R.id.chkWeekSmallFont);
        lstCalendars = (LinearLayout) findViewById(R.id.lst_Calendars);

        // Scrolling stays enabled only when both checks return normally. Catching Throwable also
        // covers Errors, such as a class that fails to load, so any failure leaves the checkbox
        // disabled.
        try
        {
            // check whether the scrollable widget service is available
            WrapAgendaScrollWidgetService.checkAvailable();
            try
            {
                // check whether the wrapped remote views are available
                // if yes, make the scrollable option configurable
                WrapRemoteView.checkAvailable();
                chkScrollable.setEnabled(true);
            } 
            catch (Throwable t)
            {
            	chkScrollable.setEnabled(false);
            }
        } 
        catch (Throwable t)
        {
            // if not, disable the checkbox
            chkScrollable.setEnabled(false);
        }
        
        // initialize the dropdown menu for "agenda date format"
        ArrayAdapter<String> spinadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.getResources().getStringArray(R.array.dateformat));
        spinadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbAgendaDateFormat.setAdapter(spinadapter);

        		
		// The projection order is id, color, display name, which is the order the loop reads with
		// getString(0), (1) and (2).
		Uri myUri = Uri.parse(temp.getCalProvider().getCalendarUri());
		ContentResolver resolver = getContentResolver();
		Cursor cur = null;

		// The calendar table's color and name columns have different names before and after API
		// 14, so the projection is picked by SDK level; the id column is the same on both.
		if (Build.VERSION.SDK_INT >= 14) // >= Android 4.0, Ice Cream Sandwich
		{
			String columnId = "_id";
			String columnColor = "calendar_color";
			String columnDisplayName = "calendar_displayName";
			
			cur = resolver.query(myUri, new String[] {columnId, columnColor, columnDisplayName}, null, null, null); 	
		}
		else // < Android 4.0, Ice Cream Sandwich
		{
			String columnId = "_id";
			String columnColor = "color";
			String columnDisplayName = "displayName";
			
			cur = resolver.query(myUri, new String[] {columnId, columnColor, columnDisplayName}, null, null, null); 
		}

        // The null check skips the loop entirely when the query returns no cursor, so the list
        // stays empty.
        while(cur != null && cur.moveToNext())
        {
            String cal_id = cur.getString(0);
            // Kept as the raw provider string; it is later parsed with parseInt as the calendar's
            // system color.
            String cal_color = cur.getString(1); // Systemfarbe des Kalenders auslesen
            //get the name of the calendar
            String cal_name = cur.getString(2);

			RelativeLayout mRelativeRlt = new RelativeLayout(this);

            // With a non-null root, View.inflate attaches the row to mRelativeRlt and returns
            // mRelativeRlt. The view added to lstCalendars is therefore that RelativeLayout, and
            // the later casts of lstCalendars children to RelativeLayout depend on this.
            View mRelativeRowLayout = View.inflate(this, R.layout.options_cal_row_layout, mRelativeRlt);
            
            // Every calendar starts checked here; loadPrefs unchecks the ids it finds in the
            // stored deactivated list.
            mRelativeRowLayout.setTag(cal_id);
            
            ((CheckBox) mRelativeRowLayout.findViewById(R.id.chk)).setText(cal_name);
            ((CheckBox) mRelativeRowLayout.findViewById(R.id.chk)).setChecked(true);  
            ((CheckBox) mRelativeRowLayout.findViewById(R.id.chk)).setTag(cal_color);
            
            LinearLayout.LayoutParams mLinearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            
            lstCalendars.addView(mRelativeRowLayout, mLinearParams);
        }		
        
        // sadly we always need to close the cursor
        if (cur != null) 
        {
            cur.close();
        }
        
        // process the provided intent
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();        
        // Without extras, mAppWidgetId keeps its INVALID default.
        if (extras != null)
        {
            // Must run after the calendar rows exist, because it walks lstCalendars to restore
            // each row's color scheme and enabled state.
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // load the current settings and apply them
        loadPrefs(this);   
    }
    
    // when the user clicks the back button:
    // ask whether to close the settings UI
    @Override    
    public void onBackPressed()
    {
    	// Close with alert
    	openQuitDialog();
    }
    
    /**
     * Yes finishes the activity without changing the result, so it stays RESULT_CANCELED from
     * onCreate. No only dismisses the dialog.
     */
    private void openQuitDialog()
	{
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(getString(R.string.HeaderClose))
        .setMessage(getString(R.string.ContentClose))
        .setPositiveButton(getString(R.string.DialogYes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
        .setNegativeButton(getString(R.string.DialogNo), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing				
			}
		})
        .show();
	}
    
    // on-click methods
    
    public void onClickbtnBackground(View v)
    {
    	// Opens a picker on the current background color. This is the only picker with the alpha
    	// slider, so only the background can be translucent. OK updates both the swatch and the
    	// tag.
    	int color = Integer.parseInt(String.valueOf(rlColorBackground.getTag()));

        final ColorPickerDialog d = new ColorPickerDialog(this, color);
        d.setAlphaSliderVisible(true);
        
        // savePrefs reads the tag later, so the tag must be updated together with the visible
        // color.
        d.setButton(DialogInterface.BUTTON_POSITIVE, "Да", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                rlColorBackground.setBackgroundColor(d.getColor());
                rlColorBackground.setTag(d.getColor());
            }
        });        
        
        d.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                // do nothing
            }
        });
        
        d.show();
    }
    
    public void onClickbtnForeground(View v)
    {
    	// Picks the foreground color without alpha. After OK, refreshCalendarColors runs because
    	// rows on the foreground scheme show this color and their click listeners captured the old
    	// value.
    	int color = Integer.parseInt(String.valueOf(rlColorForeground.getTag()));
    	
        final ColorPickerDialog d = new ColorPickerDialog(this, color);
        d.setAlphaSliderVisible(false);
        
        d.setButton(DialogInterface.BUTTON_POSITIVE, "Да", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which)
            {
                rlColorForeground.setBackgroundColor(d.getColor());
                rlColorForeground.setTag(d.getColor());
                refreshCalendarColors();
            }
        });
        
        d.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                // do nothing
            }
        });
        
        d.show();
    }
        
    public void onClickbtnMarks(View v)
    {
    	// Picks the marks color without alpha. No other control depends on it, so only the swatch
    	// and tag change.
    	int color = Integer.parseInt(String.valueOf(rlColorMarks.getTag()));
    	
        final ColorPickerDialog d = new ColorPickerDialog(this, color);
        d.setAlphaSliderVisible(false);
        
        d.setButton(DialogInterface.BUTTON_POSITIVE, "Да", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                rlColorMarks.setBackgroundColor(d.getColor());
                rlColorMarks.setTag(d.getColor());
            }
        });
        
        d.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                // do nothing
            }
        });
        
        d.show();
    }
    
	/**
	 * Repaints rows whose scheme is "foregroundcolor" and rebuilds every row's color-button
	 * listener, so each listener captures the current foreground value. The listener is created
	 * with the row's resolved color, the foreground, and the system color stored on the checkbox
	 * tag.
	 */
	private void refreshCalendarColors()
    {
        final int colorForeground = Integer.parseInt(String.valueOf(rlColorForeground.getTag()));

        for (int i=0; i<lstCalendars.getChildCount(); i++)
        {

            final RelativeLayout rl = (RelativeLayout)lstCalendars.getChildAt(i);
            
            // The tag is "systemcolor", "foregroundcolor", or a decimal color such as "-65536",
            // which parses to the int -65536.
            String colorCalendar = ((Button)rl.findViewById(R.id.colorpreview)).getTag().toString();
            
            // refresh colors of those calendars with foreground color scheme
            if (colorCalendar.equals("foregroundcolor"))
            {
                ((Button)rl.findViewById(R.id.colorpreview)).setBackgroundColor(colorForeground);
            }
            
            int colorINT = 0;
            
            if (colorCalendar.equals("systemcolor"))
            {
                // The system color is the provider string saved on the checkbox tag in onCreate,
                // so it must be parseable as an int.
                colorINT = Integer.parseInt(((CheckBox)rl.findViewById(R.id.chk)).getTag().toString());
            }
            else if (colorCalendar.equals("foregroundcolor"))
            {
                colorINT = colorForeground;
            }
            else // none of above -> got a direct color
            {
                colorINT = Integer.parseInt(colorCalendar);
            }
            
            // Copied into a final local so the anonymous listener below can capture it.
            final int calendarColor = colorINT;
            ((Button)rl.findViewById(R.id.colorpreview)).setOnClickListener(new View.OnClickListener()
            {            
            	@Override
            	public void onClick(View arg0) 
            	{   
            	     // The dialog opens on the row's resolved color. OK stores getColor() as the
            	     // preview background and getColorString() as the tag that savePrefs writes
            	     // under colorCalendar plus the id.
            	     final Options_CalendarColor d = new Options_CalendarColor(Options.this, calendarColor, colorForeground, Integer.parseInt(((CheckBox)rl.findViewById(R.id.chk)).getTag().toString()));
               
            	     d.setButton(DialogInterface.BUTTON_POSITIVE, "Да", new DialogInterface.OnClickListener() 
            	     {
            	          public void onClick(DialogInterface dialog, int which) 
            	          {
            	        	  ((Button)rl.findViewById(R.id.colorpreview)).setBackgroundColor(d.getColor());
            	        	  ((Button)rl.findViewById(R.id.colorpreview)).setTag(d.getColorString());
            	          }
            	     });
            	     
            	     d.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() 
            	     {
            	          public void onClick(DialogInterface dialog, int which) 
            	          {
            	                // do nothing
            	          }
            	     });
            	     
            	     d.show();
            	};
            });        
        }
    } 
    
    /**
     * Copies notes.db from the app's database folder in the data directory to
     * Cal_n_Notes/backup.db on external storage. An existing backup is overwritten, because
     * FileOutputStream truncates the file.
     */
    public void onClickbtnExportNotes(View v)
	{
		try
		{ 	  
			File sd = Environment.getExternalStorageDirectory();
		    File data = Environment.getDataDirectory();
		    
		    if (sd.canWrite()) 
		    {	        
		        String  currentDBPath  = "/data/com.tg.calendarnoteswidget/databases/notes.db";
		        String  backupDBPath  = "Cal_n_Notes/backup.db";
		        File currentDB = new File(data, currentDBPath);
		        File backupDB = new File(sd, backupDBPath);
		        
		        // Creates the Cal_n_Notes folder if needed; without it, opening backupDB for
		        // writing would throw.
		        File d = new File(sd, "/Cal_n_Notes/");
		        d.mkdirs();
		      
		        if (currentDB.exists()) 
		        {	            
		            // The nested finally blocks close both channels even if the copy throws. The
		            // exception still reaches the outer catch, which shows the error toast.
		            FileChannel src = new FileInputStream(currentDB).getChannel();
		            try {
		                FileChannel dst = new FileOutputStream(backupDB).getChannel();
		                try {
		                    // Copies src.size() bytes starting at position 0 of the destination in
		                    // a single transferFrom call.
		                    dst.transferFrom(src, 0, src.size());
		                } finally {
		                    dst.close();
		                }
		            } finally {
		                src.close();
		            }
		            
		            Toast.makeText(getApplicationContext(), "Экспорт успешно завершен!", Toast.LENGTH_LONG).show();
		        }
		        else
		        {
		        	Toast.makeText(getApplicationContext(), "База данных не найдена!", Toast.LENGTH_LONG).show();
		        }
		    }
		    else
		    {
		    	Toast.makeText(getApplicationContext(), "Карта памяти недоступна для записи!", Toast.LENGTH_LONG).show();
		    }	    
		}
		catch (Exception e) 
		{  
			// Any exception, including one from opening or copying the files, ends here with a
			// stack trace and a generic error toast.
			e.printStackTrace();
		    Toast.makeText(getApplicationContext(), "ОШИБКА", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restores the notes database from Cal_n_Notes/backup.db. The copy goes into a temporary file
	 * named with an .import suffix next to notes.db, is renamed over it, and then
	 * temp.refreshPrefs is called.
	 */
	public void onClickbtnImportNotes(View v)
	{
		try
		{ 	  
			File sd = Environment.getExternalStorageDirectory();
		    File data = Environment.getDataDirectory();

		    // The import path is guarded by the same writability check on external storage as
		    // export; if storage is not writable, the restore does not start.
		    if (sd.canWrite()) 
		    {	        
		        String currentDBPath  = "Cal_n_Notes/backup.db";
		        String backupDBPath  = "/data/com.tg.calendarnoteswidget/databases/notes.db";
		        File currentDB = new File(sd, currentDBPath);
		        File backupDB = new File(data, backupDBPath);
		        
		        if (currentDB.exists()) 
		        {	            
		            // The copy replaces the database only once it is complete, so a failed copy
		            // leaves the notes as they were.
		            File importDB = new File(data, backupDBPath + ".import");
		            FileChannel src = new FileInputStream(currentDB).getChannel();
		            try {
		                FileChannel dst = new FileOutputStream(importDB).getChannel();
		                try {
		                    dst.transferFrom(src, 0, src.size());
		                } finally {
		                    dst.close();
		                }
		            } finally {
		                src.close();
		            }
		            // When the rename fails, the thrown IOException reaches the outer catch, which
		            // shows the error toast; the success toast and refresh are skipped.
		            if (!importDB.renameTo(backupDB))
		                throw new IOException("Cannot replace " + backupDB);
		            
		            // Runs only after the new database file is in place.
		            temp.refreshPrefs(this);
		            
		            Toast.makeText(getApplicationContext(), "Импорт успешно завершен!", Toast.LENGTH_LONG).show();
		        }
		        else
		        {
		        	Toast.makeText(getApplicationContext(), "Резервная копия не найдена!", Toast.LENGTH_LONG).show();	        	
		        }
		    } 
		    else 
		    {
		    	Toast.makeText(getApplicationContext(), "App-Data folder not writable!", Toast.LENGTH_LONG).show();
		    }
		}
		catch (Exception e) 
		{
			 e.printStackTrace();
			 Toast.makeText(getApplicationContext(), "ОШИБКА", Toast.LENGTH_LONG).show();
		}
	}

    public void onClickbtnCancel(View v)
    {
    	openQuitDialog();
    }

    /**
     * The order matters. savePrefs uses commit(), which writes synchronously, so temp.refreshPrefs
     * already sees the new values. The OK result with the widget id is set before finish().
     */
    public void onClickbtnSave(View v)
    {
        // save the settings
        savePrefs(this);

        // refresh the home screen widget
        temp.refreshPrefs(this);

        // set RESULT_OK result
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);

        // close the settings UI
        finish();
    }
    
    /**
     * Writes every control's state to the same preferences file that loadPrefs reads, under the
     * same keys.
     */
    private void savePrefs(Context context)
    {
        // open an editor for the settings
        SharedPreferences settings = context.getSharedPreferences("com.tg.calendarnoteswidget", 0);
        SharedPreferences.Editor prefs = settings.edit();

        // write the color settings into the preferences
        prefs.putInt("colorBackground", Integer.parseInt(String.valueOf(rlColorBackground.getTag())));
        prefs.putInt("colorForeground", Integer.parseInt(String.valueOf(rlColorForeground.getTag())));
        prefs.putInt("colorMarks", Integer.parseInt(String.valueOf(rlColorMarks.getTag())));

        // write user preferences into the preferences
        prefs.putBoolean("iconsDark", chkDarkIcons.isChecked());
		prefs.putBoolean("scrollable", chkScrollable.isChecked()); 
		prefs.putBoolean("openCalOnAgendaClick", chkOpenCalOnAgendaClick.isChecked());
		prefs.putBoolean("groupAgendaByDate", chkGroupAgendaByDate.isChecked());
        prefs.putBoolean("useSystemDayView", chkUseSystemDayView.isChecked());
        prefs.putBoolean("weekStartMo", chkWeekStartMo.isChecked());
        prefs.putBoolean("agendaShowEndTime", chkAgendaShowEndTime.isChecked());
        // Stores the spinner position, an index into R.array.dateformat, not the format text.
        prefs.putInt("agendaDateFormat", cmbAgendaDateFormat.getSelectedItemPosition());
        // An empty field is saved as 365, the same default loadPrefs uses. Any other text must
        // parse as an int.
        String f = txtAgendaForesight.getText().toString();
        if (f.length() == 0)
        	f = "365";
        prefs.putInt("agendaForesight", Integer.parseInt(f));
        prefs.putBoolean("weekShowEndTime", chkWeekShowEndTime.isChecked());
        prefs.putBoolean("weekLineWrap", chkWeekLineWrap.isChecked());
        prefs.putBoolean("weekSmallFont", chkWeekSmallFont.isChecked());
        
        // calendars
        String CalsDeactivated = "";
        
        for (int i=0; i<lstCalendars.getChildCount(); i++)
        {
            RelativeLayout rl = (RelativeLayout)lstCalendars.getChildAt(i);

            // Every row's scheme tag is stored under "colorCalendar" plus the calendar id, whether
            // or not the calendar is checked.
            prefs.putString("colorCalendar" + rl.getTag().toString(), ((Button)rl.findViewById(R.id.colorpreview)).getTag().toString());

            if (((CheckBox)rl.findViewById(R.id.chk)).isChecked() == false)
            {
                // Unchecked ids are joined with a trailing bar. For example, unchecked ids 3 and 7
                // give "3|7|".
                CalsDeactivated += rl.getTag().toString() + "|";
            }            
        }
        
        prefs.putString("CalsDeactivated", CalsDeactivated);

        prefs.commit();
    }
        
    /**
     * Reads every setting with a default for missing keys and applies them to the controls. For
     * each calendar row it restores the color scheme, the preview color and the click listener,
     * and unchecks deactivated calendars.
     */
    private void loadPrefs(final Context context)
    {
        SharedPreferences settings = context.getSharedPreferences("com.tg.calendarnoteswidget", 0);
        
        // These defaults apply only when the key has never been saved.
        int colorBackground = settings.getInt("colorBackground", -16777216);
        final int colorForeground = settings.getInt("colorForeground", -1);
        int colorMarks = settings.getInt("colorMarks", -6832371);
        
        boolean iconsDark = settings.getBoolean("iconsDark", false);
        boolean scrollable = settings.getBoolean("scrollable", false);
		boolean openCalOnAgendaClick = settings.getBoolean("openCalOnAgendaClick", true);
		boolean groupAgendaByDate = settings.getBoolean("groupAgendaByDate", true);
		boolean useSystemDayView = settings.getBoolean("useSystemDayView", false);
        boolean weekStartMo = settings.getBoolean("weekStartMo", true);
        boolean agendaShowEndTime = settings.getBoolean("agendaShowEndTime", true);
        int agendaDateFormat = settings.getInt("agendaDateFormat", 0);
        int agendaForesight = settings.getInt("agendaForesight", 365);
        boolean weekShowEndTime = settings.getBoolean("weekShowEndTime", true);
        boolean weekLineWrap = settings.getBoolean("weekLineWrap", true);
        boolean weekSmallFont = settings.getBoolean("weekSmallFont", true);
        
        String CalsDeactivatedString = settings.getString("CalsDeactivated", "");
        // The bar is escaped because split takes a regex in which "|" means alternation. Java
        // drops trailing empty strings, so "3|7|" becomes ["3","7"].
        String[] CalsDeactivated = CalsDeactivatedString.split("\\|");
        
        for (int i=0; i<lstCalendars.getChildCount(); i++)
        {
            final RelativeLayout rl = (RelativeLayout)lstCalendars.getChildAt(i);
            
            // A calendar with no stored scheme defaults to "foregroundcolor", so it follows the
            // foreground color.
            String colorCalendar = settings.getString("colorCalendar" + rl.getTag().toString(), "foregroundcolor");

            // store the color scheme on the color button and show the matching color
            ((Button)rl.findViewById(R.id.colorpreview)).setTag(colorCalendar);
            
            int colorINT = 0;
            
            if (colorCalendar.equals("systemcolor"))
            {
            	((Button)rl.findViewById(R.id.colorpreview)).setBackgroundColor(Integer.parseInt(((CheckBox)rl.findViewById(R.id.chk)).getTag().toString()));
            	colorINT = Integer.parseInt(((CheckBox)rl.findViewById(R.id.chk)).getTag().toString());
            }
            else if (colorCalendar.equals("foregroundcolor"))
            {
            	((Button)rl.findViewById(R.id.colorpreview)).setBackgroundColor(Integer.parseInt(String.valueOf(colorForeground)));
                // Converting to a string and back returns the same int, so colorINT equals
                // colorForeground.
                colorINT = Integer.parseInt(String.valueOf(colorForeground));
            }
            else // none of above -> got a direct color
            {
            	((Button)rl.findViewById(R.id.colorpreview)).setBackgroundColor(Integer.parseInt(colorCalendar));
                colorINT = Integer.parseInt(colorCalendar);
            }
            
            final int calendarColor = colorINT;            
            ((Button)rl.findViewById(R.id.colorpreview)).setOnClickListener(new View.OnClickListener() 
            {            
            	@Override
            	public void onClick(View arg0) 
            	{ 

               	    // Uses the context passed to loadPrefs, which is this activity when called
               	    // from onCreate. A listener set here is replaced by refreshCalendarColors when
               	    // the foreground changes.
               	    final Options_CalendarColor d = new Options_CalendarColor(context, calendarColor, colorForeground, Integer.parseInt(((CheckBox)rl.findViewById(R.id.chk)).getTag().toString()));
               
            	    d.setButton(DialogInterface.BUTTON_POSITIVE, "Да", new DialogInterface.OnClickListener() 
            	    {
            	         public void onClick(DialogInterface dialog, int which) 
            	         {
            	        	 ((Button)rl.findViewById(R.id.colorpreview)).setBackgroundColor(d.getColor());
            	        	 ((Button)rl.findViewById(R.id.colorpreview)).setTag(d.getColorString());
            	         }
            	    });
            	     
            	    d.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DialogInterface.OnClickListener() 
            	    {
            	         public void onClick(DialogInterface dialog, int which) 
            	         {
            	               // do nothing
            	         }
            	    });
            	     
            	    d.show();
            	};
            });
            
            // determine whether the current calendar is switched off
            for (int j=0; j < CalsDeactivated.length; j++)
            {
                if (CalsDeactivated[j].toString().equals(rl.getTag().toString()))
                {
                    ((CheckBox)rl.findViewById(R.id.chk)).setChecked(false);
                }
            }
        }
        
        // display the settings
        rlColorBackground.setBackgroundColor(colorBackground);
        // Integer tags are what the color click handlers and savePrefs convert back with
        // String.valueOf and parseInt.
        rlColorBackground.setTag(colorBackground);
        rlColorForeground.setBackgroundColor(colorForeground);
        rlColorForeground.setTag(colorForeground);
        rlColorMarks.setBackgroundColor(colorMarks);
        rlColorMarks.setTag(colorMarks);
        chkDarkIcons.setChecked(iconsDark);
        chkScrollable.setChecked(scrollable);
		chkOpenCalOnAgendaClick.setChecked(openCalOnAgendaClick);
		chkGroupAgendaByDate.setChecked(groupAgendaByDate);
        chkUseSystemDayView.setChecked(useSystemDayView);
        chkWeekStartMo.setChecked(weekStartMo);
        chkAgendaShowEndTime.setChecked(agendaShowEndTime);
        // The stored position must be within the dateformat array.
        cmbAgendaDateFormat.setSelection(agendaDateFormat);
        txtAgendaForesight.setText(String.valueOf(agendaForesight));
        chkWeekShowEndTime.setChecked(weekShowEndTime);
        chkWeekLineWrap.setChecked(weekLineWrap);
        chkWeekSmallFont.setChecked(weekSmallFont);
        
    }
}
