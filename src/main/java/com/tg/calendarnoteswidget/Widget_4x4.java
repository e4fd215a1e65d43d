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
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarNotesWidget_4x4 extends AppWidgetProvider {

	private static String[] FROM = { "_id", "title",
		"content" };
	
	
	public static String MonatZurueck_ACTION_WIDGET_RECEIVER = "MonatZurueck";
	public static String MonatVor_ACTION_WIDGET_RECEIVER = "MonatVor";
	public static String NotizZurueck_ACTION_WIDGET_RECEIVER = "NotizZurueck";
	public static String NotizVor_ACTION_WIDGET_RECEIVER = "NotizVor";
	public static String SwitchView_ACTION_WIDGET_RECEIVER = "SwitchView";
	public static String SwitchCalView_ACTION_WIDGET_RECEIVER = "SwitchCalView";
	public static String DayPopup_ACTION_WIDGET_RECEIVER = "DayPopup";
	public static String Refresh_ACTION_WIDGET_RECEIVER = "Refresh";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Shared settings and colours must be loaded before any handler below reads them.
		temp.temp_init(context);
        final String action = intent.getAction();

        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } 
        
        else if (intent.getAction().equals(MonatZurueck_ACTION_WIDGET_RECEIVER))
        {
            // Month view steps back one month and wraps January to December of the previous year.
            // Week view moves the stored week start back by 7 days.
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        	if (temp.getselectedCalView(context, appWidgetId) == 0)
	    	{
	    		if (temp.getSelectedMonth(context, appWidgetId) > 1) 
	    		{
	    			temp.setSelectedMonth(context, temp.getSelectedMonth(context, appWidgetId)-1, appWidgetId);
	    		}
	    		else
	    		{
	    			temp.setSelectedMonth(context, 12, appWidgetId);
	    			temp.setSelectedYear(context, temp.getSelectedYear(context, appWidgetId)-1, appWidgetId);
	    		}
	    	}
	    	else if (temp.getselectedCalView(context, appWidgetId) == 1)
	    	{
	    		Calendar c = temp.getselectedWeekStart(context, appWidgetId);
	    		c.add(Calendar.DAY_OF_YEAR, -7);
	 	    	temp.setselectedWeekStart(context, c, appWidgetId);
	    	}
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = { appWidgetId };
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        else if (intent.getAction().equals(MonatVor_ACTION_WIDGET_RECEIVER))
        {
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        	if (temp.getselectedCalView(context, appWidgetId) == 0)
	    	{
	    		// Month 12 wraps forward to month 1 of the next year. Months are stored 1-based
	    		// here.
	    		if (temp.getSelectedMonth(context, appWidgetId) == 12) 
	    		{
	    			temp.setSelectedMonth(context, 1, appWidgetId);
	    			temp.setSelectedYear(context, temp.getSelectedYear(context, appWidgetId)+1, appWidgetId);
	    		}
	    		else
	    		{
	    			temp.setSelectedMonth(context, temp.getSelectedMonth(context, appWidgetId)+1, appWidgetId);
	    		}
	    	}
	    	else if (temp.getselectedCalView(context, appWidgetId) == 1)
	    	{
	    		Calendar c = temp.getselectedWeekStart(context, appWidgetId);
	    		c.add(Calendar.DAY_OF_YEAR, 7);
	 	    	temp.setselectedWeekStart(context, c, appWidgetId);
	    	}
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = { appWidgetId };
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        else if (intent.getAction().equals(NotizVor_ACTION_WIDGET_RECEIVER))
        {
	    	// The notes page is one global value, not kept per widget id, so every instance of
	    	// this provider is redrawn.
	    	temp.setselectedNotesPage(temp.getselectedNotesPage()+1);
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), CalendarNotesWidget_4x4.class.getName());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        else if (intent.getAction().equals(NotizZurueck_ACTION_WIDGET_RECEIVER))
        {
	    	// The page never goes below 0. The upper bound is only enforced by hiding the right
	    	// button in buildUpdate.
	    	if (temp.getselectedNotesPage() > 0) {temp.setselectedNotesPage(temp.getselectedNotesPage()-1);}
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), CalendarNotesWidget_4x4.class.getName());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        else if (intent.getAction().equals(SwitchView_ACTION_WIDGET_RECEIVER))
        {
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    	// This toggles between 0 (calendar) and 1 (notes).
	    	temp.setselectedView(context, (temp.getselectedView(context, appWidgetId)+1) % 2, appWidgetId);
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = { appWidgetId };
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        else if (intent.getAction().equals(SwitchCalView_ACTION_WIDGET_RECEIVER))
        {
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    	// This toggles between 0 (month grid) and 1 (week list).
	    	temp.setselectedCalView(context, (temp.getselectedCalView(context, appWidgetId)+1) % 2, appWidgetId);
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = { appWidgetId };
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        else if (intent.getAction().equals(Refresh_ACTION_WIDGET_RECEIVER))
        {
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = { appWidgetId };
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

        // An empty id array starts no service at all.
        if (appWidgetIds.length > 0) {
        	Intent intent = new Intent(context, UpdateService.class);
        	intent.putExtra("appWidgetIds", appWidgetIds);
            context.startService(intent);
            // The widget ids are passed to the service as an int-array extra, and the service
            // renders each of them.
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
	}

    /**
     * This service renders every requested widget id synchronously in onStart and then stops
     * itself.
     */
    public static class UpdateService extends Service {
    	private static SQLiteDatabase db;
    	private SQLCreate notes;
    	
        @Override
        public void onStart(Intent intent, int startId) {
            int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
            
            // The extra must be present. An empty array renders nothing but still stops the
            // service.
            if (appWidgetIds.length > 0) {
                final int N = appWidgetIds.length;
                for (int w=0; w<N; w++) {
                	Calendar c = Calendar.getInstance(TimeZone.getDefault());
                	// Stored months are 1-based and Calendar months are 0-based, hence the -1.
                	// Events for the selected month are loaded before buildUpdate colours the
                	// days.
                	c.set(temp.getSelectedYear(this, appWidgetIds[w]), temp.getSelectedMonth(this, appWidgetIds[w])-1, 1);
                    temp.SelectEvents(UpdateService.this, c.getTimeInMillis());
                	
                    RemoteViews updateViews = buildUpdate(UpdateService.this, appWidgetIds[w]);
                    AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
                    manager.updateAppWidget(appWidgetIds[w], updateViews);
                }
            }
            // The service stops only after all widgets have been pushed to the manager.
            stopSelf();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

	    /**
	     * This builds the complete RemoteViews for one widget id. The selected view chooses which
	     * panel is shown (0 calendar, 1 notes). The refresh and options buttons are wired in both
	     * cases.
	     */
	    public RemoteViews buildUpdate(Context context, int appWidgetId)
	    {
	    	temp.temp_init(context);
	    	
	    	// Farbe für Selektion berechnen:
	        int transparentForeground = Color.argb(85, Color.red(temp.colorForeground), Color.green(temp.colorForeground), Color.blue(temp.colorForeground));
            float scale = context.getResources().getDisplayMetrics().density;

	        RemoteViews views;
	        // The scrollable layout holds a collection view for the agenda. The other layout shows
	        // a fixed number of entries.
	        views = new RemoteViews(context.getPackageName(),temp.isScrollingCompatible()?R.layout.main_4x4_scrollable:R.layout.main_4x4);
	        
			if (temp.iconsDark)
			{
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
			}
			else
			{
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

	        views.setInt(R.id.linearLayoutMain, "setBackgroundColor",temp.colorBackground);
	        
		    // Anzeige aktualisieren:
	    	if (temp.getselectedView(context, appWidgetId) == 0)
	    	{
	    		// Kalenderanzeige:
			    views.setInt(R.id.CalLine1, "setBackgroundColor", transparentForeground);
			    views.setInt(R.id.CalLine2, "setBackgroundColor",transparentForeground);
			    views.setInt(R.id.CalLine3, "setBackgroundColor",transparentForeground);
	    		views.setViewVisibility(R.id.buttonCalView, View.VISIBLE);
	    		
	    		views.setViewVisibility(R.id.linearLayoutViewCalendar, View.VISIBLE);
	    		views.setViewVisibility(R.id.linearLayoutViewNotes, View.GONE);

	    		// Anstehende Termine eintragen:
	    		if (!temp.isScrollingCompatible()) {
					temp.PrintTermine(context, views, 5);
				    // A blank intent is bound first, so the agenda area has a click target even
				    // when opening the calendar is turned off.
				    views.setOnClickPendingIntent(R.id.linearLayoutUpcoming, PendingIntent.getActivity(context, 0, new Intent(), 0));
				    if(temp.openCalOnAgendaClick) {
					    Intent openStockCalendar = new Intent();
					    openStockCalendar.setAction("android.intent.action.VIEW");
					    openStockCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					    openStockCalendar.putExtra("DETAIL_VIEW", true);
					    // The calendar provider's time URI is suffixed with the current epoch
					    // millis, so the calendar opens on now.
					    Uri data = Uri.parse(temp.getCalProvider().getTimeUri()+"/"+Calendar.getInstance().getTimeInMillis());
					    openStockCalendar.setData(data);
					    PendingIntent openStockCalendarPendingIntent = PendingIntent.getActivity(context, 0,openStockCalendar, PendingIntent.FLAG_UPDATE_CURRENT);
					    views.setOnClickPendingIntent(R.id.linearLayoutUpcoming, openStockCalendarPendingIntent);
				    }
	    		} else {
					Intent intent = new Intent(context, AgendaScrollWidgetService.class);
					
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// Embedding the intent's own URI as its data makes each widget id's adapter
					// intent distinct. Intent equality ignores extras, so without this, widgets
					// could share one adapter.
					intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

					views.setRemoteAdapter(R.id.ScrollableAgenda, intent);
					// The scrollable list is given up to 100 entries, against 5 in the fixed
					// layout.
					temp.PrintTermine(context, views, 100);
					views.setPendingIntentTemplate(R.id.ScrollableAgenda, 
				            PendingIntent.getActivity(context, 0, new Intent(), 0));
	            if(temp.openCalOnAgendaClick) {
	            Intent openStockCalendar = new Intent();
	            openStockCalendar.setAction("android.intent.action.VIEW");
	            openStockCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	            openStockCalendar.putExtra("DETAIL_VIEW", true);
	            Uri data = Uri.parse(temp.getCalProvider().getTimeUri() + "/" + Calendar.getInstance().getTimeInMillis());
	            openStockCalendar.setData(data);
	            PendingIntent openStockCalendarPendingIntent = PendingIntent.getActivity(context, 0, openStockCalendar, PendingIntent.FLAG_UPDATE_CURRENT);
	            views.setPendingIntentTemplate(R.id.ScrollableAgenda, openStockCalendarPendingIntent);
	            }
	    		}
	    		

	    		// Anzeigemodus des Kalenders (Monat/Woche) initialisieren:
	    		if (temp.getselectedCalView(context, appWidgetId) == 0) {this.MakeCalViewMonth(context, views, appWidgetId); }
	    		else if (temp.getselectedCalView(context, appWidgetId) == 1) {this.MakeCalViewWeek(context, views, appWidgetId); }
	    		
				// Monat zurück:
				Intent MonatZurueck = new Intent(context, CalendarNotesWidget_4x4.class);
				MonatZurueck.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				MonatZurueck.setAction(MonatZurueck_ACTION_WIDGET_RECEIVER);
				// The widget id is the request code so each widget gets its own PendingIntent.
				// With identical actions and a differing extra alone, the system would hand back
				// the same PendingIntent for all widgets.
				PendingIntent MonatZurueckPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, MonatZurueck, 0);
				views.setOnClickPendingIntent(R.id.buttonLeft, MonatZurueckPendingIntent);

				// Monat vor:
				Intent MonatVor = new Intent(context, CalendarNotesWidget_4x4.class);
				MonatVor.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				MonatVor.setAction(MonatVor_ACTION_WIDGET_RECEIVER);
				PendingIntent MonatVorPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, MonatVor, 0);
				views.setOnClickPendingIntent(R.id.buttonRight, MonatVorPendingIntent);

				// Kalenderansicht wechseln:
				Intent SwitchCalView = new Intent(context, CalendarNotesWidget_4x4.class);
				SwitchCalView.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				SwitchCalView.setAction(SwitchCalView_ACTION_WIDGET_RECEIVER);
				PendingIntent SwitchCalViewPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, SwitchCalView, 0);
				views.setOnClickPendingIntent(R.id.buttonCalView, SwitchCalViewPendingIntent);

				// View wechseln (Notizen):
				Intent SwitchView = new Intent(context, CalendarNotesWidget_4x4.class);
				SwitchView.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				SwitchView.setAction(SwitchView_ACTION_WIDGET_RECEIVER);
				PendingIntent SwitchViewPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, SwitchView, 0);
				views.setOnClickPendingIntent(R.id.buttonNotes, SwitchViewPendingIntent);
											
				// Neuer Termin:
			    Intent TerminNeu = new Intent(Intent.ACTION_EDIT);
			    TerminNeu.setType(temp.getCalProvider().getMimeType());
			    PendingIntent TerminNeuPendingIntent = PendingIntent.getActivity(context, 0, TerminNeu, 0);
			    views.setOnClickPendingIntent(R.id.buttonAddAppointment, TerminNeuPendingIntent);
				
			    // Datum auswählen:
		        Intent DatumAuswahl = new Intent(context, DatePickerActivity.class);
		        DatumAuswahl.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The date picker is told which provider class to refresh afterwards.
                DatumAuswahl.putExtra("com.tg.calendarnoteswidget.WidgetClassNameString", "CalendarNotesWidget_4x4");
				PendingIntent DatumAuswahlPendingIntent = PendingIntent.getActivity(context, appWidgetId, DatumAuswahl, 0); 
			    views.setOnClickPendingIntent(R.id.textViewCalHeader, DatumAuswahlPendingIntent);
	    	}
	    	else if (temp.getselectedView(context, appWidgetId) == 1)
	    	{
	    		// Notizenanzeige:
	    		views.setInt(R.id.NotesLine1, "setBackgroundColor", transparentForeground);
	    		views.setViewVisibility(R.id.buttonCalView, View.GONE);
	    		views.setViewVisibility(R.id.linearLayoutViewNotes, View.VISIBLE);
	    		views.setViewVisibility(R.id.linearLayoutViewCalendar, View.GONE);
	    		
	    		views.setTextColor(R.id.textViewNotesHeader, temp.colorForeground);
	    		
				notes = new SQLCreate(context);
		        try 
		        {
		            db = notes.getReadableDatabase();
		            Cursor cursor = db.query("notes", FROM, null,null, null, null,null);
		            
		    		// Anzahl möglicher Notizenseiten berechnen:
		            temp.setavailableNotesPages((int) Math.floor((float)((cursor.getCount()-1) / 8)));
		            
	            	// Seitenwechsel-Buttons ein-/ausblenden:
	            	if (temp.getselectedNotesPage() > 0) {views.setViewVisibility(R.id.buttonNotesLeft, View.VISIBLE);} else {views.setViewVisibility(R.id.buttonNotesLeft, View.INVISIBLE);}
	            	// The right button is shown only while later pages exist.
	            	if (temp.getavailableNotesPages() > temp.getselectedNotesPage()) {views.setViewVisibility(R.id.buttonNotesRight, View.VISIBLE);} else {views.setViewVisibility(R.id.buttonNotesRight, View.INVISIBLE);}
		            
	            	// Bis zu 8 Notizen der aktuellen Seite anzeigen:
		            if (cursor.getCount() > 0) {cursor.moveToPosition((temp.getselectedNotesPage()*8)-1);}
		    		int z, n;
		    		for (z=0; cursor.moveToNext() && z<8; z++)
	            	{
		    			long id = cursor.getLong(0);

	            		// Aus Datenbank lesen:
	            		String title = cursor.getString(1);
	            		
	            		// Wo ist das aktuelle Feld zum Ausfüllen?
	            		int aktButtonID = temp.getNotesCell(context, z+1);
						
	            		// 278 dp is converted to pixels, rounded, then halved for two columns. At
	            		// density 2.0 that gives (556+0.5)/2 -> 278 px. The eighth cell is 28 px
	            		// narrower.
	            		int ButtonWidth = ((int) ((((float)278 * scale) + 0.5f) / 2));
	            		if (z+1 == 8) {ButtonWidth = ButtonWidth-28;}
	            		views.setInt(aktButtonID, "setWidth", ButtonWidth);
	            		views.setViewVisibility(aktButtonID, View.VISIBLE);
	            		views.setTextViewText(aktButtonID, title);
	            		views.setTextColor(aktButtonID, temp.colorForeground);
	            		
	            		Intent NotesEdit = new Intent(context, NotesEdit.class);
	            		// The note id goes into the action so each cell's PendingIntent differs.
	            		// Extras alone would not distinguish them.
	            		NotesEdit.setAction("NOTESEDIT "+id);
	            		PendingIntent NotesEditPendingIntent = PendingIntent.getActivity(context, 0, NotesEdit, 0);
	            		views.setOnClickPendingIntent(aktButtonID, NotesEditPendingIntent);
	            	}
	    			
	    			// Anzeigen für alle freien Notizen deaktivieren:
					n = z;
	    			// Leftover cells are hidden and cleared, so titles from a fuller page do not
	    			// stay visible. n follows z from the first unused cell.
	    			for (; z<8; z++)
	    			{
	    				int aktButtonID = temp.getNotesCell(context, n+1);
	    				views.setViewVisibility(aktButtonID, View.INVISIBLE);
	    				views.setTextViewText(aktButtonID, "");
	    				n++;
	    			}
		            if (cursor != null) cursor.close();
		        } 
		        finally {
		            notes.close();
		            // Both the helper and the database are closed even if the query throws.
		            db.close();
		        }

				// View wechseln (Kalender):
				Intent SwitchView = new Intent(context, CalendarNotesWidget_4x4.class);
				SwitchView.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				SwitchView.setAction(SwitchView_ACTION_WIDGET_RECEIVER);
				PendingIntent SwitchViewPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, SwitchView, 0);
				views.setOnClickPendingIntent(R.id.buttonCalendar, SwitchViewPendingIntent);
	    		
				// Vorherige Notizenseite:
				Intent NotizZurueck = new Intent(context, CalendarNotesWidget_4x4.class);
				NotizZurueck.setAction(NotizZurueck_ACTION_WIDGET_RECEIVER);
				// No widget id is attached and request code 0 is used, since the notes page is
				// global to all widgets.
				PendingIntent NotizZurueckPendingIntent = PendingIntent.getBroadcast(context, 0, NotizZurueck, 0);
				views.setOnClickPendingIntent(R.id.buttonNotesLeft, NotizZurueckPendingIntent);

				// Nächste Notizenseite:
				Intent NotizVor = new Intent(context, CalendarNotesWidget_4x4.class);
				NotizVor.setAction(NotizVor_ACTION_WIDGET_RECEIVER);
				PendingIntent NotizVorPendingIntent = PendingIntent.getBroadcast(context, 0, NotizVor, 0);
				views.setOnClickPendingIntent(R.id.buttonNotesRight, NotizVorPendingIntent);

				// Neue Notiz anlegen:
				Intent NotesAdd = new Intent(context, NotesEdit.class);
				NotesAdd.setAction("NOTESADD");
			    PendingIntent NotesAddPendingIntent = PendingIntent.getActivity(context, 0, NotesAdd, 0);
			    views.setOnClickPendingIntent(R.id.buttonNotesEdit, NotesAddPendingIntent);
	    		
	    	}

			// Termine aktualisieren Button
			Intent Refresh = new Intent(context, CalendarNotesWidget_4x4.class);
			Refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			Refresh.setAction(Refresh_ACTION_WIDGET_RECEIVER);
			PendingIntent RefreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, Refresh, 0);
			views.setOnClickPendingIntent(R.id.buttonRefresh, RefreshPendingIntent);
	    		
			// Optionsmenü Button
		    Intent Options = new Intent(context, Options.class);
		    PendingIntent OptionsPendingIntent = PendingIntent.getActivity(context, 0, Options, 0);
		    views.setOnClickPendingIntent(R.id.buttonOptions, OptionsPendingIntent);
		    
		    return views;
		}
	    
		/**
		 * This fills a 6x7 month grid, starting on the week that contains day 1. Days outside the
		 * selected month are dimmed, event days use the marks colour, and today gets a background.
		 */
		private void MakeCalViewMonth(Context context, RemoteViews views, int appWidgetId)
		{
        	if (temp.iconsDark) {views.setImageViewResource(R.id.buttonCalView, R.drawable.woche_dark);}
        	else {views.setImageViewResource(R.id.buttonCalView, R.drawable.woche);}

            views.setViewVisibility(R.id.rLCalViewWeek, View.GONE);
	    	views.setViewVisibility(R.id.rLCalViewMonth, View.VISIBLE);
	    	
	    	// Farben für Selektion und Ereignistag berechnen:
	        int transparentForeground = Color.argb(85, Color.red(temp.colorForeground), Color.green(temp.colorForeground), Color.blue(temp.colorForeground));
	        // Event marks on days outside the month use alpha 160, which is dimmer than in-month
	        // marks.
	        int transparentMarks = Color.argb(160, Color.red(temp.colorMarks), Color.green(temp.colorMarks), Color.blue(temp.colorMarks));
	        
        	// Überschrift mit Datum updaten:
        	views.setTextViewText(R.id.textViewCalHeader, DateUtils.getMonthString(temp.getSelectedMonth(context, appWidgetId)-1, DateUtils.LENGTH_LONG) + " " + temp.getSelectedYear(context, appWidgetId));
        	views.setTextColor(R.id.textViewCalHeader, temp.colorForeground);
        	
        	// Wochentage eintragen:
        	int i, j;
        	for (j=0; j<7; j++)
        	{
        		int aktZelleButton = temp.getCalendarCell(context, 0, j+1);
        		views.setTextColor(aktZelleButton, temp.colorForeground);
        		if (temp.weekStartMo)
        		{
	        		// The index (j+1)%7+1 yields 2..7 then 1, i.e. Monday to Sunday, in Calendar's
	        		// 1=Sunday numbering.
	        		views.setTextViewText(aktZelleButton, DateUtils.getDayOfWeekString(((j+1) % 7)+1, DateUtils.LENGTH_SHORT));
        		}
        		else
        		{
	        		views.setTextViewText(aktZelleButton, DateUtils.getDayOfWeekString(j+1, DateUtils.LENGTH_SHORT));
        		}
        	}
        	
        	// Kalender durchlaufen:
        	Calendar gCal = Calendar.getInstance(TimeZone.getDefault());
        	gCal.set(temp.getSelectedYear(context, appWidgetId),temp.getSelectedMonth(context, appWidgetId)-1, 1);
        	
            // Calendar numbers weekdays 1=Sunday to 7=Saturday.
            int wStart = gCal.get(Calendar.DAY_OF_WEEK);
    	    if (temp.weekStartMo) 
    	    {
    	    	// This moves back to the Monday on or before day 1. For example, if day 1 is
    	    	// Wednesday (4), back=-2. If day 1 is Sunday (1), back would be +1, so it becomes
    	    	// -6 to stay on or before the 1st.
    	    	int back = 2 - wStart;
    	    	if (back == 1) {back = -6;}
    	    	gCal.add(Calendar.DAY_OF_YEAR, back);
    	    }
    	    else
    	    {
    	    	// For a Sunday start, back is 0 to -6 and never positive.
    	    	int back = 1 - wStart;
    	    	gCal.add(Calendar.DAY_OF_YEAR, back);
    	    }

    		// Six rows of seven days always cover any month whatever its start offset.
    		int Raster_x = 7, Raster_y = 6;
    		boolean aktMonat = false;
    		Calendar calAkt = Calendar.getInstance();
    		for (i=0; i<Raster_y; i++)
    		{
    			for (j=0; j<Raster_x; j++)
    			{
    				int aktZelleButton = temp.getCalendarCell(context, i+1, j+1);
    	    		views.setTextViewText(aktZelleButton, String.valueOf(gCal.get(Calendar.DATE)));
    	    		
    	    		// This is a state machine on day numbers. Cells before the first "1" belong to
    	    		// the previous month. The first "1" switches to the current month, and the
    	    		// next "1" switches to the following month.
    	    		if (aktMonat == false && gCal.get(Calendar.DATE) != 1)
    	    		{
    	    			// Event keys are "D.M.YYYY" strings without zero padding. They must match
    	    			// the format stored in temp.events.
    	    			if (temp.events.contains(gCal.get(Calendar.DATE) + "." + (gCal.get(Calendar.MONTH)+1) + "." + gCal.get(Calendar.YEAR))) {views.setTextColor(aktZelleButton, transparentMarks);} else {views.setTextColor(aktZelleButton, transparentForeground);}
    	    			// 0xFFFFFF has zero alpha, so the cell background is transparent.
    	    			views.setInt(aktZelleButton, "setBackgroundColor",0xFFFFFF);
    	    		}
    	    		else if ((aktMonat == false && gCal.get(Calendar.DATE) == 1) || (aktMonat == true && gCal.get(Calendar.DATE) != 1))
    	    		{
    	    			aktMonat = true;
    	    			if (temp.events.contains(gCal.get(Calendar.DATE) + "."+(gCal.get(Calendar.MONTH)+1)+"."+gCal.get(Calendar.YEAR))) {views.setTextColor(aktZelleButton, temp.colorMarks);} else {views.setTextColor(aktZelleButton, temp.colorForeground);}
    	    			// Today is highlighted only when it falls in the selected month and year.
    	    			if (calAkt.get(Calendar.DATE) == gCal.get(Calendar.DATE) && calAkt.get(Calendar.MONTH) == temp.getSelectedMonth(context, appWidgetId)-1 && calAkt.get(Calendar.YEAR) == temp.getSelectedYear(context, appWidgetId))
    	    			{
	    	    			views.setInt(aktZelleButton, "setBackgroundColor",transparentForeground);
    	    			}
    	    			else
    	    			{
	    	    			views.setInt(aktZelleButton, "setBackgroundColor",0xFFFFFF);
    	    			}
    	    		}
    	    		else if (aktMonat == true && gCal.get(Calendar.DATE) == 1)
    	    		{
    	    			aktMonat = false;
    	    			if (temp.events.contains(gCal.get(Calendar.DATE) + "."+(gCal.get(Calendar.MONTH)+1)+"."+gCal.get(Calendar.YEAR))) {views.setTextColor(aktZelleButton, transparentMarks);} else {views.setTextColor(aktZelleButton, transparentForeground);}
    	    			views.setInt(aktZelleButton, "setBackgroundColor",0xFFFFFF);
    	    		}
							
    	    		if (!temp.useSystemDayView){
    	            Intent DayPopup = new Intent(context, AppointmentsView.class);
    	            // The day's millis in the action keeps each cell's PendingIntent distinct.
    	            DayPopup.setAction(DayPopup_ACTION_WIDGET_RECEIVER + " " + gCal.getTimeInMillis());
    	            PendingIntent DayPopupPendingIntent = PendingIntent.getActivity(context, 0, DayPopup, 0);
    	    		views.setOnClickPendingIntent(aktZelleButton, DayPopupPendingIntent);
    	    		}else {
					    Intent openStockCalendar = new Intent();
					    openStockCalendar.setAction("android.intent.action.VIEW");
					    openStockCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					    openStockCalendar.putExtra("DETAIL_VIEW", true);
					    Uri data = Uri.parse(temp.getCalProvider().getTimeUri()+"/"+gCal.getTimeInMillis());
					    openStockCalendar.setData(data);
					    PendingIntent openStockCalendarPendingIntent = PendingIntent.getActivity(context, 0,openStockCalendar, PendingIntent.FLAG_UPDATE_CURRENT);
					    views.setOnClickPendingIntent(aktZelleButton, openStockCalendarPendingIntent);
    	    		}
    	    		// DAY_OF_YEAR addition rolls over month and year boundaries.
    	    		gCal.add(Calendar.DAY_OF_YEAR, 1);
    			}
    		}
		}
	    
		/**
		 * This renders seven day columns from the stored week start. Each event overlapping a day
		 * is added as one row, with arrows marking multi-day spans.
		 */
		private void MakeCalViewWeek(Context context, RemoteViews views, int appWidgetId) 
		{
		    Calendar cBack = temp.getselectedWeekStart(context, appWidgetId); 
    	    // The stored week start is normalised to the Monday on or before it and written back.
    	    // Sunday (1) maps to -6 as in the month grid.
    	    int back = 2 - cBack.get(Calendar.DAY_OF_WEEK);
	    	if (back == 1) {back = -6;}
	    	cBack.add(Calendar.DAY_OF_YEAR, back);
 	    	temp.setselectedWeekStart(context, cBack, appWidgetId);
        	if (temp.iconsDark) {views.setImageViewResource(R.id.buttonCalView, R.drawable.monat_dark);}
        	else {views.setImageViewResource(R.id.buttonCalView, R.drawable.monat);}
 	    		
            views.setViewVisibility(R.id.rLCalViewMonth, View.GONE);
            views.setViewVisibility(R.id.rLCalViewWeek, View.VISIBLE);
            
	    	// Farbe für Selektion berechnen:
	        int transparentForeground = Color.argb(85, Color.red(temp.colorForeground), Color.green(temp.colorForeground), Color.blue(temp.colorForeground));

	        // Überschrift mit Datum updaten:
	    	Calendar WeekEndDay = (Calendar) temp.getselectedWeekStart(context, appWidgetId).clone();
	    	WeekEndDay.add(Calendar.DAY_OF_YEAR, 6);
	    	views.setTextViewText(R.id.textViewCalHeader, String.valueOf(temp.getselectedWeekStart(context, appWidgetId).get(Calendar.DATE)) + "-" + WeekEndDay.get(Calendar.DATE) + ". " + DateUtils.getMonthString(WeekEndDay.get(Calendar.MONTH), DateUtils.LENGTH_MEDIUM) + " " + WeekEndDay.get(Calendar.YEAR));
	    	views.setTextColor(R.id.textViewCalHeader, temp.colorForeground);

	    	// Linien und Tagesüberschriften einfärben:
		    views.setInt(R.id.CalWeekLine1, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekLine2, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekLine3, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekLine4, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekLine5, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekLine6, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekLine7, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekLine8, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekLine9, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekLine10, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekLine11, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekLine12, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekLine13, "setBackgroundColor",transparentForeground);
		    views.setInt(R.id.CalWeekHeaderMo, "setBackgroundColor", Color.TRANSPARENT);
		    views.setInt(R.id.CalWeekHeaderDi, "setBackgroundColor", Color.TRANSPARENT);
		    views.setInt(R.id.CalWeekHeaderMi, "setBackgroundColor", Color.TRANSPARENT);
		    views.setInt(R.id.CalWeekHeaderDo, "setBackgroundColor", Color.TRANSPARENT);
		    views.setInt(R.id.CalWeekHeaderFr, "setBackgroundColor", Color.TRANSPARENT);
		    views.setInt(R.id.CalWeekHeaderSa, "setBackgroundColor", Color.TRANSPARENT);
		    views.setInt(R.id.CalWeekHeaderSo, "setBackgroundColor", Color.TRANSPARENT);
		    views.setTextColor(R.id.CalWeekHeaderMo, temp.colorForeground);
		    views.setTextColor(R.id.CalWeekHeaderDi, temp.colorForeground);
		    views.setTextColor(R.id.CalWeekHeaderMi, temp.colorForeground);
		    views.setTextColor(R.id.CalWeekHeaderDo, temp.colorForeground);
		    views.setTextColor(R.id.CalWeekHeaderFr, temp.colorForeground);
		    views.setTextColor(R.id.CalWeekHeaderSa, temp.colorForeground);
		    views.setTextColor(R.id.CalWeekHeaderSo, temp.colorForeground);
                        
	        DateFormat dfTime = DateFormat.getTimeInstance(java.text.DateFormat.SHORT);

	        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
	        // The query covers 7 days of 86,400,000 ms each. The long literal keeps the product of
	        // 604,800,000 in long arithmetic.
	        Cursor cursor = temp.getAgendaItems(temp.getselectedWeekStart(context, appWidgetId).getTimeInMillis(), temp.getselectedWeekStart(context, appWidgetId).getTimeInMillis() + (7 * 86400000L));
	        
	        Cursor eventCursor = cursor;
	    	// Rows are appended below, so earlier rows must be cleared first or every refresh
	    	// would stack duplicates.
	    	views.removeAllViews(temp.getWeekdayCellButton(context, 0));
	    	views.removeAllViews(temp.getWeekdayCellButton(context, 1));
	    	views.removeAllViews(temp.getWeekdayCellButton(context, 2));
	    	views.removeAllViews(temp.getWeekdayCellButton(context, 3));
	    	views.removeAllViews(temp.getWeekdayCellButton(context, 4));
	    	views.removeAllViews(temp.getWeekdayCellButton(context, 5));
	    	views.removeAllViews(temp.getWeekdayCellButton(context, 6));
	    	
	    	for (int i=0; i<7; i++)
	    	{
	    		Calendar AktDay = Calendar.getInstance(TimeZone.getDefault());
	    		// This rebuilds the day from year, month and date only. The time of day stays at
	    		// the current clock time.
	    		AktDay.set(temp.getselectedWeekStart(context, appWidgetId).get(Calendar.YEAR), temp.getselectedWeekStart(context, appWidgetId).get(Calendar.MONTH), temp.getselectedWeekStart(context, appWidgetId).get(Calendar.DATE));
	    		AktDay.add(Calendar.DAY_OF_YEAR, i);
	    		Calendar c = Calendar.getInstance(TimeZone.getDefault());
	    		    		
	    	    // The column header is highlighted when this day is today.
	    	    if (c.get(Calendar.DAY_OF_MONTH) == AktDay.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.MONTH) == AktDay.get(Calendar.MONTH) && c.get(Calendar.YEAR) == AktDay.get(Calendar.YEAR)){views.setInt(temp.getWeekdayCellHeader(context, i), "setBackgroundColor",transparentForeground);}

			    // The same cursor is rescanned from the start for each of the 7 days.
			    eventCursor.moveToPosition(-1);
    	    		
			    while ((eventCursor!= null) && (eventCursor.moveToNext()))
			    {
	    			String title = eventCursor.getString(0);
		    	    long long_begin = eventCursor.getLong(1);
		    	    long long_end = eventCursor.getLong(2);
		    	    // The all-day column is read as a string, and anything other than "0" counts
		    	    // as all-day.
		    	    Boolean allDay = !eventCursor.getString(3).equals("0");
	    			Long CalId = eventCursor.getLong(4);
				    String content = "";

					// Termine deaktivierter Kalender überspringen:
				    if (!temp.CalsDeactivated.contains("|"+CalId+"|")) {
		    	    if (allDay)
		    	    {
		    	    	Time recycle = new Time();
			    	    long_begin = temp.convertUtcToLocal(recycle, eventCursor.getLong(1));
			    	    // All-day times are stored in UTC and are shifted to local time. 1 ms is
			    	    // taken off the end, because an exclusive midnight end would otherwise
			    	    // count the following day as well.
			    	    long_end = temp.convertUtcToLocal(recycle, eventCursor.getLong(2)-1);
		    	    }
		    	    	    	    	    
		    	    // The dates are built as zero-padded year, month and day digits, so the
		    	    // numeric comparison orders days. For example, year 2000, month 3, day 7
		    	    // becomes 20000307.
		    	    String n = String.valueOf(AktDay.get(Calendar.YEAR))+("00".substring(0, 2-String.valueOf(AktDay.get(Calendar.MONTH)+1).length()))+String.valueOf(AktDay.get(Calendar.MONTH)+1)+("00".substring(0, 2-String.valueOf(AktDay.get(Calendar.DATE)).length()))+String.valueOf(AktDay.get(Calendar.DATE));
		    	    
		    	    cal.setTimeInMillis(long_begin);
		    	    String b = String.valueOf(cal.get(Calendar.YEAR))+("00".substring(0, 2-String.valueOf(cal.get(Calendar.MONTH)+1).length()))+String.valueOf(cal.get(Calendar.MONTH)+1)+("00".substring(0, 2-String.valueOf(cal.get(Calendar.DATE)).length()))+String.valueOf(cal.get(Calendar.DATE));
		    	    
		    	    cal.setTimeInMillis(long_end);
		    	    String e = String.valueOf(cal.get(Calendar.YEAR))+("00".substring(0, 2-String.valueOf(cal.get(Calendar.MONTH)+1).length()))+String.valueOf(cal.get(Calendar.MONTH)+1)+("00".substring(0, 2-String.valueOf(cal.get(Calendar.DATE)).length()))+String.valueOf(cal.get(Calendar.DATE));
		    	    
		    	    // The event is shown on every day from its begin day to its end day inclusive.
		    	    if ((Long.parseLong(b) <= Long.parseLong(n)) && (Long.parseLong(e) >= Long.parseLong(n)))
		    	    {
					    // This counts whole 24-hour spans. An event crossing midnight but shorter
					    // than 24 h gives 0 and is shown as a single-day entry on each day it
					    // touches.
					    long days = (long) Math.floor((long_end - long_begin) / (1000 * 60 * 60 * 24));
					    cal.setTimeInMillis(long_begin);
					    
					    if (days > 0)
					    {
					    	if (allDay)
					    	{
						    	// Termin über Tage
						    	if(Long.parseLong(b) == Long.parseLong(n)) 
						    	{
						    		// The right arrow marks the first day, the left arrow the last
						    		// day, and the double arrow the days in between.
						    		content += "\u2192 " + title;
						    	}
						    	else if(Long.parseLong(e) == Long.parseLong(n))
						    	{
						    		cal.setTimeInMillis(long_end);
						    		content += "\u2190 " + title;
						    	}
						    	else
						    	{
						    		content += "\u2194 " + title;

						    	}
					    	}
					    	else
					    	{
						    	// Termin über Tage (nicht allDay)
						    	if(Long.parseLong(b) == Long.parseLong(n)) 
						    	{
						    		content += "\u2192" + dfTime.format(cal.getTime()) + " " + title;
						    	}
						    	else if(Long.parseLong(e) == Long.parseLong(n))
						    	{
						    		cal.setTimeInMillis(long_end);
						    		content += "\u2190" + dfTime.format(cal.getTime()) + " " + title;
						    	}
						    	else
						    	{
						    		content += "\u2194 " + title;
						    	}
					    	}
					    }
					    else
					    {
					    	// Ein-Tagestermin:
					    	if (allDay)
					    	{
					    		content += title;
					    	}
					    	else
					    	{
						    	if(temp.weekShowEndTime)
						    	{
						    		String str = dfTime.format(cal.getTime());
						    		cal.setTimeInMillis(long_end);
						    		str += "-" + dfTime.format(cal.getTime());
						    		content += str + " " + title;
						    	}
						    	else
						    	{
					    			content += dfTime.format(cal.getTime()) + " " + title;
						    	}
					    	}
					    }
	
					    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.calweek_row_layout);
					    rv.setTextViewText(R.id.contenttext, content);
					    // When line wrapping is off, each row is forced onto a single line.
					    rv.setBoolean(R.id.contenttext, "setSingleLine", !(temp.weekLineWrap));
					    float size = temp.weekSmallFont ?  10.0f : 12.0f;
					    rv.setFloat(R.id.contenttext, "setTextSize", size);
					    rv.setTextColor(R.id.contenttext, temp.getCalendarColor(CalId));
					    
					    views.addView(temp.getWeekdayCellButton(context, i), rv);
					    
	    			}
				    }
		    }
			
		    // The column header is set after all rows for that day have been added.
		    views.setTextViewText(temp.getWeekdayCellHeader(context, i), DateUtils.getDayOfWeekString(AktDay.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT)+ ", " + AktDay.get(Calendar.DATE) + ". " + DateUtils.getMonthString(AktDay.get(Calendar.MONTH), DateUtils.LENGTH_MEDIUM));
	    		
	            if (!temp.useSystemDayView){
	            Intent DayPopup = new Intent(context, AppointmentsView.class);
	            DayPopup.setAction(DayPopup_ACTION_WIDGET_RECEIVER + " " + AktDay.getTimeInMillis());
	            PendingIntent DayPopupPendingIntent = PendingIntent.getActivity(context, 0, DayPopup, 0);
	            views.setOnClickPendingIntent(temp.getWeekdayCellButton(context, i), DayPopupPendingIntent);
	            }else 
	            {
				    Intent openStockCalendar = new Intent();
				    openStockCalendar.setAction("android.intent.action.VIEW");
				    openStockCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				    openStockCalendar.putExtra("DETAIL_VIEW", true);
				    Uri data = Uri.parse(temp.getCalProvider().getTimeUri()+"/"+AktDay.getTimeInMillis());
				    openStockCalendar.setData(data);
				    PendingIntent openStockCalendarPendingIntent = PendingIntent.getActivity(context, 0,openStockCalendar, PendingIntent.FLAG_UPDATE_CURRENT);
				    views.setOnClickPendingIntent(temp.getWeekdayCellButton(context, i), openStockCalendarPendingIntent);
	            }
	    	}
	        // The cursor is closed only after all seven days have been scanned.
	        if (eventCursor != null) {
	        	eventCursor.close();
	        }

	    }
	    
    }
}
