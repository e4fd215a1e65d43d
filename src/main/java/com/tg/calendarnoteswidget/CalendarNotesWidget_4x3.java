/*
 * Renders a 4x3 home-screen widget that shows either a month grid with an agenda area or a paged
 * list of notes, and reacts to its own button broadcasts. A button tap comes back to onReceive as
 * a custom action, which changes per-widget state kept in the static members of temp (selected
 * month, year and view, plus one notes page shared by every instance) and then calls onUpdate.
 * onUpdate starts UpdateService with the widget ids. For each id the service loads the events of
 * the selected month, builds the RemoteViews in buildUpdate and pushes them through
 * AppWidgetManager. The events must be loaded before buildUpdate runs, because the grid colours
 * each day by looking it up in temp.events.
 */
package com.tg.calendarnoteswidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarNotesWidget_4x3 extends AppWidgetProvider {	
	/**
	 * Column order matters: the notes loop reads the id with getLong(0) and the title with
	 * getString(1).
	 */
	private static String[] FROM = { "_id", "title", "content" };
	/**
	 * These strings are the intent actions that buildUpdate puts on its broadcasts and that
	 * onReceive compares against, so both sides must use the same constants.
	 */
	public static String MonatZurueck_ACTION_WIDGET_RECEIVER = "MonatZurueck";
	public static String MonatVor_ACTION_WIDGET_RECEIVER = "MonatVor";
	public static String NotizZurueck_ACTION_WIDGET_RECEIVER = "NotizZurueck";
	public static String NotizVor_ACTION_WIDGET_RECEIVER = "NotizVor";
	public static String SwitchView_ACTION_WIDGET_RECEIVER = "SwitchView";
	public static String DayPopup_ACTION_WIDGET_RECEIVER = "DayPopup";
	public static String Refresh_ACTION_WIDGET_RECEIVER = "Refresh";
	

	/**
	 * Does all of its work in onStart, building and pushing one RemoteViews per widget id, and
	 * then stops itself; it is started, never bound.
	 */
	public static class UpdateService extends Service {
	/**
	 * Set each time the notes view is rendered and closed again in that render's finally block.
	 */
	private static SQLiteDatabase db;
	private SQLCreate notes;    	
		@Override
		public void onStart(Intent intent, int startId) {
			// onUpdate only starts this service with a non-empty array in EXTRA_APPWIDGET_IDS.
			int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			if (appWidgetIds.length > 0) {
				final int N = appWidgetIds.length;

		        // Perform this loop procedure for each App Widget that belongs to this provider
		        for (int w=0; w<N; w++) {					
					// Positions the calendar on the 1st of the selected month; temp stores months
					// as 1 to 12 while Calendar counts from 0, hence the minus one.
					Calendar c = Calendar.getInstance(TimeZone.getDefault());
					c.set(temp.getSelectedYear(this, appWidgetIds[w]),temp.getSelectedMonth(this, appWidgetIds[w])-1, 1);		        				
					// Must run before buildUpdate, which marks each grid day by checking whether
					// temp.events contains it.
					temp.SelectEvents(this, c.getTimeInMillis());
					
					// The app widget manager replaces the whole widget with this RemoteViews, so
					// every view that matters must be set on each build.
					RemoteViews updateViews = buildUpdate(this, appWidgetIds[w]);
					AppWidgetManager manager = AppWidgetManager.getInstance(this);
			    	manager.updateAppWidget(appWidgetIds[w], updateViews);
		        }
	        }
			// Wir haben alles erledigt, Service kann wieder beendet werden
	        stopSelf();
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			// Returns null because the service is only started, never bound.
			return null;
		}    		

		/**
		 * Builds the full RemoteViews for one widget in its current view (0 is the calendar, 1 is
		 * notes) and wires every click; temp_init runs first so the colours and flags read below
		 * are loaded.
		 */
		public RemoteViews buildUpdate(Context context, int appWidgetId) {
		    temp.temp_init(context);
		    
		    // Alpha 85 of 255 is about a third of full strength; this dimmed foreground draws the
		    // grid lines, the days outside the month and the background behind today. The marks
		    // colour gets alpha 160 for event days outside the month.
		    int transparentForeground = Color.argb(85, Color.red(temp.colorForeground),Color.green(temp.colorForeground),Color.blue(temp.colorForeground));				
			int transparentMarks = Color.argb(160, Color.red(temp.colorMarks),Color.green(temp.colorMarks),Color.blue(temp.colorMarks));
			
			RemoteViews views;
			
			// Get the layout for the App Widget
			float scale = context.getResources().getDisplayMetrics().density;
			// The scrollable layout fills its agenda from a remote adapter, and the fixed layout
			// has it filled directly; the branch at the end of the calendar part follows the same
			// test.
			if(temp.isScrollingCompatible()) {
				views = new RemoteViews(context.getPackageName(), R.layout.main_4x3_scrollable);
			} else {
				views = new RemoteViews(context.getPackageName(), R.layout.main_4x3);
			}
						
			// Setze Icons
			if(temp.iconsDark) {
				views.setImageViewResource(R.id.buttonLeft, R.drawable.pfeil_links_dark);
				views.setImageViewResource(R.id.buttonRight, R.drawable.pfeil_rechts_dark);				
				views.setImageViewResource(R.id.buttonAddAppointment, R.drawable.add_dark);
				views.setImageViewResource(R.id.buttonNotes, R.drawable.notizen_dark);
				views.setImageViewResource(R.id.buttonNotesLeft, R.drawable.pfeil_links_dark);
				views.setImageViewResource(R.id.buttonNotesRight, R.drawable.pfeil_rechts_dark);
				views.setImageViewResource(R.id.buttonNotesEdit, R.drawable.add_dark);
				views.setImageViewResource(R.id.buttonCalendar, R.drawable.kalender_dark);
				views.setImageViewResource(R.id.buttonRefresh, R.drawable.refresh_dark);
				views.setImageViewResource(R.id.buttonOptions, R.drawable.einstellungen_dark);
			} else {
				views.setImageViewResource(R.id.buttonLeft, R.drawable.pfeil_links);
				views.setImageViewResource(R.id.buttonRight, R.drawable.pfeil_rechts);				
				views.setImageViewResource(R.id.buttonAddAppointment, R.drawable.add);
				views.setImageViewResource(R.id.buttonNotes, R.drawable.notizen);
				views.setImageViewResource(R.id.buttonNotesLeft, R.drawable.pfeil_links);
				views.setImageViewResource(R.id.buttonNotesRight, R.drawable.pfeil_rechts);
				views.setImageViewResource(R.id.buttonNotesEdit, R.drawable.add);
				views.setImageViewResource(R.id.buttonCalendar, R.drawable.kalender);
				views.setImageViewResource(R.id.buttonRefresh, R.drawable.refresh);
				views.setImageViewResource(R.id.buttonOptions, R.drawable.einstellungen);
			}
			
			// Allg. Hintergrundfarbe setzen		
			views.setInt(R.id.linearLayoutMain, "setBackgroundColor", temp.colorBackground);
			
			// Only one of the two content layouts is made visible; the other is set to GONE so it
			// takes no space.
			if(temp.getselectedView(context, appWidgetId) == 0) {
				views.setInt(R.id.CalLine1, "setBackgroundColor", transparentForeground);
				views.setInt(R.id.CalLine2, "setBackgroundColor", transparentForeground);
				views.setInt(R.id.CalLine3, "setBackgroundColor", transparentForeground);
				
				views.setViewVisibility(R.id.linearLayoutViewCalendar,android.view.View.VISIBLE);
				views.setViewVisibility(R.id.linearLayoutViewNotes,android.view.View.GONE);								
				
				// Setze Monat und Jahr
				views.setTextViewText(R.id.textViewCalHeader, DateUtils.getMonthString(temp.getSelectedMonth(context, appWidgetId)-1, DateUtils.LENGTH_LONG) + " " + temp.getSelectedYear(context, appWidgetId));
				views.setTextColor(R.id.textViewCalHeader, temp.colorForeground);

				// Setze Wochentagsangaben
				int i, j;
				// Row 0 of the cell grid is the weekday header. getDayOfWeekString takes
				// Calendar's 1 (Sunday) to 7 (Saturday). For a Monday start, i=0 gives (1%7)+1 =
				// 2, which is Monday, and i=6 gives (7%7)+1 = 1, which is Sunday.
				for (i = 0; i < 7; i++) {
					int resourceId = temp.getCalendarCell(context, 0, i + 1);
			
					views.setTextColor(resourceId, temp.colorForeground);
					if(temp.weekStartMo) {
						views.setTextViewText(resourceId, DateUtils.getDayOfWeekString(((i+1)%7)+1, DateUtils.LENGTH_SHORT));
					} else {
						views.setTextViewText(resourceId, DateUtils.getDayOfWeekString(i+1, DateUtils.LENGTH_SHORT));
					}
				}

				// Setze Datum
				Calendar gCal = Calendar.getInstance(TimeZone.getDefault());
				gCal.set(temp.getSelectedYear(context, appWidgetId), temp.getSelectedMonth(context, appWidgetId)-1, 1);		        
					        
				// Auf von Monat auf Montag bzw. Sonntag zurückstellen
				int diff;
				// Moves gCal back to the first cell of the grid. For a Monday start, a month
				// beginning on Wednesday (4) gives 2-4 = -2. A month beginning on Sunday (1) gives
				// +1, which would move forward, so it is replaced by -6 to reach the previous
				// Monday. For a Sunday start, 1 minus the weekday is never positive.
				int DayOfWeek = gCal.get(Calendar.DAY_OF_WEEK);
				if(temp.weekStartMo) { 										// Woche beginnt Montags
					diff = Calendar.MONDAY - DayOfWeek;
					if(diff == 1) diff = -6;								// Umbruch von Mo auf So
					gCal.add(Calendar.DAY_OF_YEAR, diff);
				} else { 														// Woche beginnt Sonntags
					diff = Calendar.SUNDAY - DayOfWeek;
					gCal.add(Calendar.DAY_OF_YEAR, diff);
				}
				
				// Six rows of seven always cover a month: at most 6 leading days plus 31 days
				// makes 37, which is within 42 cells.
				int sizeX =7;
				int sizeY =6;
				// Becomes true at the first day numbered 1 (the selected month's start) and false
				// again at the next day numbered 1. The grid starts at most six days before the
				// 1st, so the first day numbered 1 it meets is always the selected month's.
				boolean aktMonat = false;
				// Holds the current date, used only to highlight today.
				Calendar c = Calendar.getInstance();
				for (i = 0; i < sizeY; i++) {
					for (j = 0; j < sizeX; j++) {
						int resourceId = temp.getCalendarCell(context, i + 1, j + 1);
						views.setTextViewText(resourceId, String.valueOf(gCal.get(Calendar.DAY_OF_MONTH)));						
												
						// Prüfe ob Tag außerhalb aktiven Monats liegt
						if(aktMonat == false && gCal.get(Calendar.DAY_OF_MONTH) != 1) { 					// Monat noch nicht angefangen
							
							// Event keys are day.month.year without zero padding and with the
							// month counted from 1, so they must be built exactly this way to
							// match.
							if(temp.events.contains(gCal.get(Calendar.DAY_OF_MONTH)+"."+(gCal.get(Calendar.MONTH)+1)+"."+gCal.get(Calendar.YEAR))){
								views.setTextColor(resourceId, transparentMarks);
							}else{
								views.setTextColor(resourceId, transparentForeground);
								
							}							
							// An alpha of 0 makes the background fully transparent, which clears
							// any today highlight left from an earlier build.
							views.setInt(resourceId, "setBackgroundColor", 0x00FFFFFF);
						} else if((aktMonat == false && gCal.get(Calendar.DAY_OF_MONTH) == 1) ||  (aktMonat == true && gCal.get(Calendar.DAY_OF_MONTH) !=  1)){	// Monat beginnt
							aktMonat = true;
							
							if(temp.events.contains(gCal.get(Calendar.DAY_OF_MONTH)+"."+(gCal.get(Calendar.MONTH)+1)+"."+gCal.get(Calendar.YEAR))){
								views.setTextColor(resourceId, temp.colorMarks);
							}else{
								views.setTextColor(resourceId, temp.colorForeground);
							}
							// Highlights today only when the system date falls in the selected
							// month and year; inside this branch gCal is always in that month.
							if((c.get(Calendar.DAY_OF_MONTH) == gCal.get(Calendar.DAY_OF_MONTH)) && (c.get(Calendar.MONTH) == temp.getSelectedMonth(context, appWidgetId)-1) && (c.get(Calendar.YEAR) == temp.getSelectedYear(context, appWidgetId)) ) { 
								views.setInt(resourceId, "setBackgroundColor", transparentForeground); 
							} else {
								views.setInt(resourceId, "setBackgroundColor", 0x00FFFFFF);
							}
						} else if(aktMonat == true && gCal.get(Calendar.DAY_OF_MONTH) == 1) {				// Monat endet
							aktMonat = false;							
							
							if(temp.events.contains(gCal.get(Calendar.DAY_OF_MONTH)+"."+(gCal.get(Calendar.MONTH)+1)+"."+gCal.get(Calendar.YEAR))){
								views.setTextColor(resourceId, transparentMarks);
							}else{
								views.setTextColor(resourceId, transparentForeground);
							}
							
							views.setInt(resourceId, "setBackgroundColor", 0x00FFFFFF);
						}
						// Setze POPUP PendingIntent wenn nicht System Tagesansicht geöffnet werden soll
						if(temp.useSystemDayView == false) {
							// Every cell uses request code 0, so the day's millis in the action is
							// what makes each PendingIntent distinct; Intent equality compares
							// actions but not extras.
							Intent DayPopup = new Intent(context, AppointmentsView.class);
							DayPopup.setAction(DayPopup_ACTION_WIDGET_RECEIVER + " " + gCal.getTimeInMillis());
							PendingIntent DayPopupPendingIntent = PendingIntent.getActivity(context, 0, DayPopup, 0);
							views.setOnClickPendingIntent(resourceId, DayPopupPendingIntent);
						} else {
							Intent openStockCalendar = new Intent();
							openStockCalendar.setAction(Intent.ACTION_VIEW);
							openStockCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
							openStockCalendar.putExtra("DETAIL_VIEW", true);							
							// Each cell gets its own data URI (the provider's time URI plus the
							// day's millis), so FLAG_UPDATE_CURRENT does not overwrite the other
							// cells' intents.
							Uri data = Uri.parse(temp.getCalProvider().getTimeUri()+"/"+gCal.getTimeInMillis());
							openStockCalendar.setData(data);
							PendingIntent openStockCalendarPendingIntent = PendingIntent.getActivity(context, 0, openStockCalendar, PendingIntent.FLAG_UPDATE_CURRENT);
							views.setOnClickPendingIntent(resourceId, openStockCalendarPendingIntent);
						}
						// Adding to DAY_OF_YEAR rolls across month and year ends, so the walk runs
						// on through the trailing days.
						gCal.add(Calendar.DAY_OF_YEAR, 1);
					}
				}
				
				// The fixed layout gets PrintTermine with 5, and the scrollable layout below
				// passes 100.
				if(!temp.isScrollingCompatible()) {
					// Do basic Update
					temp.PrintTermine(context, views, 5);
									
					// Do nothing on overview click
					views.setOnClickPendingIntent(R.id.linearLayoutUpcoming, PendingIntent.getActivity(context, 0, new Intent(), 0));
					
					if(temp.openCalOnAgendaClick == true) {
						Intent openStockCalendar = new Intent();
						openStockCalendar.setAction(Intent.ACTION_VIEW);
						openStockCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);														
						openStockCalendar.putExtra("DETAIL_VIEW", true);
						// Opens the calendar app at the current time, not at the selected month.
						Uri data = Uri.parse(temp.getCalProvider().getTimeUri()+"/"+Calendar.getInstance().getTimeInMillis());    
						openStockCalendar.setData(data);
						PendingIntent openStockCalendarPendingIntent = PendingIntent.getActivity(context, 0, openStockCalendar, PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(R.id.linearLayoutUpcoming, openStockCalendarPendingIntent);
					}
				} else {
					Intent intent = new Intent(context, AgendaScrollWidgetService.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// Extras are not part of Intent equality, so the intent's own URI form is
					// stored as its data. This keeps each widget id's adapter intent distinct, so
					// widgets do not share one list factory.
					intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));					
					views.setRemoteAdapter(R.id.ScrollableAgenda, intent);

					// Do basic Update
					temp.PrintTermine(context, views, 100);

					// Do nothing on overview click
					views.setPendingIntentTemplate(R.id.ScrollableAgenda, PendingIntent.getActivity(context, 0, new Intent(), 0));
					
					if(temp.openCalOnAgendaClick == true) {
						Intent openStockCalendar = new Intent();
						openStockCalendar.setAction(Intent.ACTION_VIEW);
						openStockCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);														
						openStockCalendar.putExtra("DETAIL_VIEW", true);
						Uri data = Uri.parse(temp.getCalProvider().getTimeUri()+"/"+Calendar.getInstance().getTimeInMillis());    
						openStockCalendar.setData(data);
						PendingIntent openStockCalendarPendingIntent = PendingIntent.getActivity(context, 0, openStockCalendar, PendingIntent.FLAG_UPDATE_CURRENT);
						views.setPendingIntentTemplate(R.id.ScrollableAgenda, openStockCalendarPendingIntent);
					}					
				}
				
				
				// Setze Ansichtenwechsel
				Intent SwitchView = new Intent(context, CalendarNotesWidget_4x3.class);
				SwitchView.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
				SwitchView.setAction(SwitchView_ACTION_WIDGET_RECEIVER);
				// The request code is the widget id because extras do not distinguish
				// PendingIntents. With flag 0 a shared code would reuse the first widget's intent
				// and its EXTRA_APPWIDGET_ID.
				PendingIntent SwitchViewPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, SwitchView, 0);
				views.setOnClickPendingIntent(R.id.buttonNotes, SwitchViewPendingIntent);

				// Setze prev/next pending Intents fuer Monatsansicht
				Intent MonatZurueck = new Intent(context, CalendarNotesWidget_4x3.class);
				MonatZurueck.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				MonatZurueck.setAction(MonatZurueck_ACTION_WIDGET_RECEIVER);					    			    			    
				PendingIntent MonatZurueckPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, MonatZurueck, 0);
				views.setOnClickPendingIntent(R.id.buttonLeft, MonatZurueckPendingIntent);
				    
				Intent MonatVor = new Intent(context, CalendarNotesWidget_4x3.class);
				MonatVor.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				MonatVor.setAction(MonatVor_ACTION_WIDGET_RECEIVER);
				PendingIntent MonatVorPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, MonatVor, 0);
				views.setOnClickPendingIntent(R.id.buttonRight, MonatVorPendingIntent);				   
				
				// Setze neuen Termin PendingIntent onClick
				Intent TerminNeu = new Intent(Intent.ACTION_EDIT);
				// ACTION_EDIT with the calendar provider's event MIME type asks the calendar app
				// for a new-event editor.
				TerminNeu.setType(temp.getCalProvider().getMimeType());
				PendingIntent TerminNeuPendingIntent = PendingIntent.getActivity(context, 0, TerminNeu, 0);
				views.setOnClickPendingIntent(R.id.buttonAddAppointment, TerminNeuPendingIntent);
				    
				// Setze Datum PendingIntent onClick
				Intent DatumAuswahl = new Intent(context, DatePickerActivity.class);
				DatumAuswahl.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// The picker also receives the widget class name as a string, alongside the widget
				// id.
				DatumAuswahl.putExtra("com.tg.calendarnoteswidget.WidgetClassNameString", "CalendarNotesWidget_4x3");
				PendingIntent DatumAuswahlPendingIntent = PendingIntent.getActivity(context, appWidgetId, DatumAuswahl, 0);
				views.setOnClickPendingIntent(R.id.textViewCalHeader, DatumAuswahlPendingIntent);
			} else if(temp.getselectedView(context, appWidgetId) == 1) {
				// NOTES LAYOUT
				views.setInt(R.id.NotesLine1, "setBackgroundColor", transparentForeground);
									
				views.setViewVisibility(R.id.linearLayoutViewNotes,android.view.View.VISIBLE);
				views.setViewVisibility(R.id.linearLayoutViewCalendar,android.view.View.GONE);									
			
				// Setze Header
				views.setTextColor(R.id.textViewNotesHeader, temp.colorForeground);

				/*
        		 * Notizen Übersicht einlesen
        		 */
    			notes = new SQLCreate(context);
                try{
                    db = notes.getReadableDatabase();
                    Cursor cursor = db.query("notes", FROM, null, null, null, null, null);

                    // Anzahl der Seiten ermitteln
                    temp.setavailableNotesPages((int) Math.floor((float) ((cursor.getCount()-1)/8)));
                    
                    // Prev-Button anzeigen/verbergen je nach Seitenanzahl
                    if(temp.getselectedNotesPage() > 0) views.setViewVisibility(R.id.buttonNotesLeft,android.view.View.VISIBLE);
                    else views.setViewVisibility(R.id.buttonNotesLeft,android.view.View.INVISIBLE);
                    
                    // Next-Button anzeigen/verbergen je nach Seitenanzahl
                    if(temp.getavailableNotesPages() > temp.getselectedNotesPage()) views.setViewVisibility(R.id.buttonNotesRight,android.view.View.VISIBLE);
                    else views.setViewVisibility(R.id.buttonNotesRight,android.view.View.INVISIBLE);
                    
                    // Springe zu Cursorposition (wenn nicht auf Seite 1 (index 0)), *8 da 8 Einträge
		    		if(cursor.getCount()>0) cursor.moveToPosition((temp.getselectedNotesPage()*8)-1);
		
		    		// Wenn Notizen vorhanden, gebe maximal 8 beim nächstenMal Cursor aus (Count von 0)
		    		int i;
		    		// Fills at most eight cells; the loop also ends when the cursor runs out of
		    		// rows.
		    		for(i = 0; cursor.moveToNext() && i < 8; i++) {							    			
		    			long id = cursor.getLong(0);
		    			String title = cursor.getString(1);
			    			
		    			int resourceId = temp.getNotesCell(context, i+1);
			    			
		    			// Setze Breite der Notizenzellen
		    			int ButtonWidth = (int) ((278 * scale) + .5f);
		    			ButtonWidth = (int) (ButtonWidth/2);
		    			
		    			if(i+1 == 8) ButtonWidth = (ButtonWidth - 28);
		    			    
		    			// RemoteViews calls TextView.setWidth on the cell, taking the width in
		    			// pixels.
		    			views.setInt(resourceId, "setWidth", ButtonWidth);								    			
		    			views.setViewVisibility(resourceId,android.view.View.VISIBLE);
		    			views.setTextViewText(resourceId, title);
		    			views.setTextColor(resourceId, temp.colorForeground);
			    			
		    			// Setze id in die Intent-Action und übergebe an onClick Funktion
		    			Intent NotesEdit = new Intent(context, NotesEdit.class);
		    			// The note id is carried in the action, which also keeps each cell's
		    			// PendingIntent distinct under request code 0.
		    			NotesEdit.setAction("NOTESEDIT "+ id);											    			
		    			PendingIntent NotesEditPendingIntent = PendingIntent.getActivity(context, 0, NotesEdit, 0);
		    			views.setOnClickPendingIntent(resourceId, NotesEditPendingIntent);
		    		}
			
		    		// o starts where the filled cells stopped. For example, with 3 notes, cells 4
		    		// to 8 are hidden and cleared so stale titles from an earlier page do not
		    		// show.
		    		int o=i;
		    		for(; i < 8; i++) {
		    			int resourceId = temp.getNotesCell(context, o+1);
		    			    
		    			views.setViewVisibility(resourceId,android.view.View.INVISIBLE);
		    			views.setTextViewText(resourceId, "");											    			
			    			
		    			o++;
		    		}
		    		// The cursor is closed before the helper and database are closed in the
		    		// finally block.
		    		if(cursor != null) cursor.close();
                }finally{
                    // Runs even if the query or the rendering throws, so the helper and the
                    // database are released either way.
                    notes.close();
                    db.close();
                }
				    			

				// Setze Ansichtenwechsel
				Intent SwitchView = new Intent(context, CalendarNotesWidget_4x3.class);
				SwitchView.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId );
				SwitchView.setAction(SwitchView_ACTION_WIDGET_RECEIVER);
				PendingIntent SwitchViewPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, SwitchView, 0);
				views.setOnClickPendingIntent(R.id.buttonCalendar, SwitchViewPendingIntent);
				    			    			
				// Setze prev/next pending Intents fuer Notesansicht
				Intent NotizZurueck = new Intent(context, CalendarNotesWidget_4x3.class);
				NotizZurueck.setAction(NotizZurueck_ACTION_WIDGET_RECEIVER);
				// These broadcasts carry no widget id and use request code 0, because the notes
				// page is one value shared by all widgets; onReceive refreshes every instance for
				// them.
				PendingIntent NotizZurueckPendingIntent = PendingIntent.getBroadcast(context, 0, NotizZurueck, 0);
				views.setOnClickPendingIntent(R.id.buttonNotesLeft, NotizZurueckPendingIntent);
			
			    Intent NotizVor = new Intent(context, CalendarNotesWidget_4x3.class);
			    NotizVor.setAction(NotizVor_ACTION_WIDGET_RECEIVER);
			    PendingIntent NotizVorPendingIntent = PendingIntent.getBroadcast(context, 0, NotizVor, 0);
				views.setOnClickPendingIntent(R.id.buttonNotesRight, NotizVorPendingIntent);
				
				// Setze neue Notiz onClick
				Intent NotesAdd = new Intent(context, NotesEdit.class);
				// NotesEdit tells adding apart from editing by its action: "NOTESADD" here and
				// "NOTESEDIT <id>" on each note cell.
				NotesAdd.setAction("NOTESADD");
				PendingIntent NotesAddPendingIntent = PendingIntent.getActivity(context, 0, NotesAdd, 0);
				views.setOnClickPendingIntent(R.id.buttonNotesEdit, NotesAddPendingIntent);
			}
			
			// Setze Refresh onClick
			Intent Refresh = new Intent(context, CalendarNotesWidget_4x3.class);
			// Refresh is wired in both views and carries the widget id so only this instance is
			// rebuilt.
			Refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			Refresh.setAction(Refresh_ACTION_WIDGET_RECEIVER);
			PendingIntent RefreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, Refresh, 0);
			views.setOnClickPendingIntent(R.id.buttonRefresh, RefreshPendingIntent);
			
			// Setze Optionen onClick
			Intent Options = new Intent(context, Options.class);
			PendingIntent OptionsPendingIntent = PendingIntent.getActivity(context, 0, Options, 0);
			views.setOnClickPendingIntent(R.id.buttonOptions, OptionsPendingIntent);
					// The caller passes this to AppWidgetManager, which replaces the widget's
					// whole view.
					return views;
		}
	}
	/**
	 * The base class runs first, so APPWIDGET_UPDATE reaches onUpdate; deletion is also forwarded
	 * to onDeleted here, and each custom action is handled below.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
    	super.onReceive(context, intent);
    	// Loads temp's state before any of the handlers below read or change it.
    	temp.temp_init(context);
		
    	final String action = intent.getAction();
    	if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
    		// Only a valid widget id is forwarded to onDeleted; a missing extra falls back to
    		// INVALID_APPWIDGET_ID and nothing is deleted.
    		final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            	this.onDeleted(context, new int[] { appWidgetId });
            }
        } else if (intent.getAction().equals(MonatZurueck_ACTION_WIDGET_RECEIVER)) {		    	
	    	// A missing id extra defaults to 0.
	    	int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
		    // Moving back from January (1) wraps to December (12) of the previous year.
		    if(temp.getSelectedMonth(context, appWidgetId) > 1) {				
				temp.setSelectedMonth(context, temp.getSelectedMonth(context, appWidgetId)-1, appWidgetId);
		    } else {
				temp.setSelectedMonth(context, 12, appWidgetId);
				temp.setSelectedYear(context, temp.getSelectedYear(context, appWidgetId)-1, appWidgetId);
			}
			this.onUpdate(context, AppWidgetManager.getInstance(context), new int[] { appWidgetId });	
		} else if (intent.getAction().equals(MonatVor_ACTION_WIDGET_RECEIVER)) {		    	
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
			// Moving forward from December wraps to January of the next year.
			if(temp.getSelectedMonth(context, appWidgetId) == 12) {				
				temp.setSelectedMonth(context, 1, appWidgetId);
				temp.setSelectedYear(context, temp.getSelectedYear(context, appWidgetId)+1, appWidgetId);
			} else {
				temp.setSelectedMonth(context, temp.getSelectedMonth(context, appWidgetId)+1, appWidgetId);
			}
			this.onUpdate(context, AppWidgetManager.getInstance(context), new int[] { appWidgetId });
		} else if (intent.getAction().equals(NotizVor_ACTION_WIDGET_RECEIVER)) {
			// No upper bound is applied here; buildUpdate hides the Next button on the last page.
			temp.setselectedNotesPage(temp.getselectedNotesPage() + 1);
		    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		    ComponentName thisAppWidget = new ComponentName(context.getPackageName(),CalendarNotesWidget_4x3.class.getName());
		    // Every instance of this provider is rebuilt, because the notes page is shared.
		    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		    this.onUpdate(context, appWidgetManager, appWidgetIds);
		} else if (intent.getAction().equals(NotizZurueck_ACTION_WIDGET_RECEIVER)) {
			if(temp.getselectedNotesPage() > 0) {
				temp.setselectedNotesPage(temp.getselectedNotesPage() - 1);
			}
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		    ComponentName thisAppWidget = new ComponentName(context.getPackageName(),CalendarNotesWidget_4x3.class.getName());
		    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
		    this.onUpdate(context, appWidgetManager, appWidgetIds);
		} else if (intent.getAction().equals(SwitchView_ACTION_WIDGET_RECEIVER)) {
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
			// Toggles between view 0 and view 1: (0+1)%2 = 1 and (1+1)%2 = 0.
			temp.setselectedView(context, (temp.getselectedView(context, appWidgetId)+1) % 2, appWidgetId);
			this.onUpdate(context, AppWidgetManager.getInstance(context), new int[] { appWidgetId });
	    } else if (intent.getAction().equals(Refresh_ACTION_WIDGET_RECEIVER)) {
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
			// A refresh only reissues the update, which reloads the month's events in the service.
			this.onUpdate(context, AppWidgetManager.getInstance(context), new int[] { appWidgetId });
	    }
    }
    
    /*
     * Startet den UpdateService für die übergebenen Widgets
     */
    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {							
		 // The service reads the ids from EXTRA_APPWIDGET_IDS, so an empty array starts nothing.
		 if (appWidgetIds.length > 0) {
			Intent intent = new Intent(context, UpdateService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			context.startService(intent);
			super.onUpdate(context, appWidgetManager, appWidgetIds);
		 }
	}
}
