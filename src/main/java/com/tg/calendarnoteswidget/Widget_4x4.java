/*
 * Runs a 4x4 home-screen widget that shows, separately for each widget id, either a calendar panel
 * (a month or week grid plus upcoming appointments) or a notes page. Each button sends a broadcast
 * back to this provider carrying one of the custom action strings and the widget id. onReceive
 * updates the per-widget state kept through CalendarUtils and then calls onUpdate, which starts
 * UpdateService with the ids to redraw. The service builds one RemoteViews per id in buildUpdate,
 * pushes it to AppWidgetManager and stops itself. State must be written before onUpdate runs,
 * because the rebuild reads it back.
 */
package com.tg.calendarnoteswidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class Widget_4x4 extends AppWidgetProvider {

	
	
	/**
	 * These action strings link the intents built in buildUpdate to the branches in onReceive, so
	 * one value serves both sides. PendingIntents already handed to the launcher keep the old
	 * string until the widget is rebuilt.
	 */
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
		// The base class runs first, so APPWIDGET_UPDATE reaches onUpdate.
		super.onReceive(context, intent);
        final String action = intent.getAction();

        // For a deletion broadcast the single id is read from the extras and passed to onDeleted
        // only when it is valid.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // The INVALID_APPWIDGET_ID default sends a broadcast that lacks the extra into the
            // skipped case.
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } 
        
        else if (intent.getAction().equals(MonatZurueck_ACTION_WIDGET_RECEIVER))
        {
            // Each custom branch reads the widget id that buildUpdate attached to the intent.
            // Every CalendarUtils getter and setter is keyed by that id, so navigating in one
            // widget leaves the others unchanged.
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        	// In month mode (cal view 0) the month runs from 1 to 12. Stepping back from 1 wraps
        	// to 12 and lowers the year, so month 1 of year Y becomes month 12 of Y-1.
        	if (CalendarUtils.getSelectedCalView(context, appWidgetId) == 0)
	    	{
	    		if (CalendarUtils.getSelectedMonth(context, appWidgetId) > 1) 
	    		{
	    			CalendarUtils.setSelectedMonth(context, CalendarUtils.getSelectedMonth(context, appWidgetId)-1, appWidgetId);
	    		}
	    		else
	    		{
	    			CalendarUtils.setSelectedMonth(context, 12, appWidgetId);
	    			CalendarUtils.setSelectedYear(context, CalendarUtils.getSelectedYear(context, appWidgetId)-1, appWidgetId);
	    		}
	    	}
	    	else if (CalendarUtils.getSelectedCalView(context, appWidgetId) == 1)
	    	{
	    		// In week mode (cal view 1) the stored week start moves back 7 days. Calendar.add
	    		// carries the change across month and year boundaries.
	    		Calendar c = CalendarUtils.getSelectedWeekStart(context, appWidgetId);
	    		c.add(Calendar.DAY_OF_YEAR, -7);
	 	    	CalendarUtils.setSelectedWeekStart(context, c, appWidgetId);
	    	}
	    	// Only the widget that was clicked is rebuilt, through onUpdate and the service.
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = { appWidgetId };
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        else if (intent.getAction().equals(MonatVor_ACTION_WIDGET_RECEIVER))
        {
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        	if (CalendarUtils.getSelectedCalView(context, appWidgetId) == 0)
	    	{
	    		// This mirrors the back step: month 12 wraps to 1 and the year goes up by one, and
	    		// any other month just gains one.
	    		if (CalendarUtils.getSelectedMonth(context, appWidgetId) == 12) 
	    		{
	    			CalendarUtils.setSelectedMonth(context, 1, appWidgetId);
	    			CalendarUtils.setSelectedYear(context, CalendarUtils.getSelectedYear(context, appWidgetId)+1, appWidgetId);
	    		}
	    		else
	    		{
	    			CalendarUtils.setSelectedMonth(context, CalendarUtils.getSelectedMonth(context, appWidgetId)+1, appWidgetId);
	    		}
	    	}
	    	else if (CalendarUtils.getSelectedCalView(context, appWidgetId) == 1)
	    	{
	    		// The week start moves forward 7 days. Because MakeCalViewWeek aligned it to a
	    		// Monday, it stays on a Monday.
	    		Calendar c = CalendarUtils.getSelectedWeekStart(context, appWidgetId);
	    		c.add(Calendar.DAY_OF_YEAR, 7);
	 	    	CalendarUtils.setSelectedWeekStart(context, c, appWidgetId);
	    	}
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = { appWidgetId };
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        else if (intent.getAction().equals(NotizVor_ACTION_WIDGET_RECEIVER))
        {
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    	// The notes page is kept per widget id, as the notes panel reads it.
	    	CalendarUtils.setSelectedNotesPage(context, CalendarUtils.getSelectedNotesPage(context, appWidgetId)+1, appWidgetId);
	    	// Unlike calendar navigation, notes paging rebuilds every instance of this provider
	    	// class that the manager lists, not only the clicked one.
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), Widget_4x4.class.getName());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        else if (intent.getAction().equals(NotizZurueck_ACTION_WIDGET_RECEIVER))
        {
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    	// The page never drops below 0, so pressing back on page 0 leaves it at 0 but still
	    	// redraws. The forward branch has no upper bound here.
	    	if (CalendarUtils.getSelectedNotesPage(context, appWidgetId) > 0) {CalendarUtils.setSelectedNotesPage(context, CalendarUtils.getSelectedNotesPage(context, appWidgetId)-1, appWidgetId);}
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), Widget_4x4.class.getName());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        else if (intent.getAction().equals(SwitchView_ACTION_WIDGET_RECEIVER))
        {
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    	// (x+1)%2 toggles the panel: 0 becomes 1 and 1 becomes 0. buildUpdate reads 0 as the
	    	// calendar panel and 1 as the notes panel.
	    	CalendarUtils.setLastSelectedView(context, (CalendarUtils.getLastSelectedView(context, appWidgetId)+1) % 2, appWidgetId);
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = { appWidgetId };
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        else if (intent.getAction().equals(SwitchCalView_ACTION_WIDGET_RECEIVER))
        {
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    	// The same toggle switches between month view (0) and week view (1).
	    	CalendarUtils.setSelectedCalView(context, (CalendarUtils.getSelectedCalView(context, appWidgetId)+1) % 2, appWidgetId);
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = { appWidgetId };
            onUpdate(context, appWidgetManager, appWidgetIds);
        }

        else if (intent.getAction().equals(Refresh_ACTION_WIDGET_RECEIVER))
        {
            // Refresh changes no state. It only rebuilds this widget, so the agenda and grids are
            // read again.
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = { appWidgetId };
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
		
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

        // An empty id array starts no service, and super.onUpdate is skipped as well.
        if (appWidgetIds.length > 0) {
        	Intent intent = new Intent(context, UpdateService.class);
        	// The ids travel under the key "appWidgetIds", which is the key UpdateService.onStart
        	// reads.
        	intent.putExtra("appWidgetIds", appWidgetIds);
            context.startService(intent);
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
	}

    /**
     * The rendering service is a static nested class so that the system can create it without an
     * instance of the provider.
     */
    public static class UpdateService extends Service {
    	
        @Override
        public void onStart(Intent intent, int startId) {
            // The ids arrive from onUpdate. Each id is built and pushed on its own, so each widget
            // shows its own stored state.
            int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
            
            if (appWidgetIds.length > 0) {
                final int N = appWidgetIds.length;
                for (int w=0; w<N; w++) {
                	
                    RemoteViews updateViews = buildUpdate(UpdateService.this, appWidgetIds[w]);
                    AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
                    manager.updateAppWidget(appWidgetIds[w], updateViews);
                }
            }
            // The service stops once the batch is done. A later click starts it again through
            // onUpdate.
            stopSelf();
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Binding is not supported; the service is only ever started.
            return null;
        }

	    /**
	     * Builds the full view for one widget: colours and layout first, then the calendar or
	     * notes panel, then the Refresh and Options buttons, which are wired in every case.
	     */
	    public RemoteViews buildUpdate(Context context, int appWidgetId)
	    {
	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    	// The foreground and background colours fall back to black and white when the settings
	    	// hold no value.
	    	int colorOfForeground = settings.getInt("general_ColorOfForeground", Color.BLACK);
	    	
	    	// Farbe für Selektion berechnen:
	        int transparentForeground = Color.argb(85, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground));

	        RemoteViews views;
	        // isScrollable picks the layout here and again chooses the agenda branch below. Both
	        // calls must agree, because the scrollable branch addresses R.id.ScrollableAgenda in
	        // the scrollable layout.
	        views = new RemoteViews(context.getPackageName(),CalendarUtils.isScrollable(context)?R.layout.main_4x4_scrollable:R.layout.main_4x4);
	        
			// setColorFilter is called by name on each icon button, including buttons of the
			// hidden panel, so both panels match when toggled.
			views.setInt(R.id.buttonLeft, "setColorFilter", colorOfForeground);
			views.setInt(R.id.buttonRight, "setColorFilter", colorOfForeground);
			views.setInt(R.id.buttonAddAppointment, "setColorFilter", colorOfForeground);
			views.setInt(R.id.buttonNotes, "setColorFilter", colorOfForeground);
			views.setInt(R.id.buttonNotesLeft, "setColorFilter", colorOfForeground);
			views.setInt(R.id.buttonNotesRight, "setColorFilter", colorOfForeground);
			views.setInt(R.id.buttonNotesEdit, "setColorFilter", colorOfForeground);
			views.setInt(R.id.buttonCalendar, "setColorFilter", colorOfForeground);
			views.setInt(R.id.buttonCalView, "setColorFilter", colorOfForeground);
			views.setInt(R.id.buttonRefresh, "setColorFilter", colorOfForeground);
			views.setInt(R.id.buttonOptions, "setColorFilter", colorOfForeground);

	        views.setInt(R.id.linearLayoutMain, "setBackgroundColor",settings.getInt("general_ColorOfBackground", Color.WHITE));
	        
		    // Anzeige aktualisieren:
	    	if (CalendarUtils.getLastSelectedView(context, appWidgetId) == 0)
	    	{
	    		// Kalenderanzeige:
			    views.setInt(R.id.CalLine1, "setBackgroundColor", transparentForeground);
			    // The separator lines use the foreground colour at alpha 85 of 255, about one
			    // third opaque; for example, black becomes 0x55000000.
			    views.setInt(R.id.CalLine2, "setBackgroundColor",transparentForeground);
			    views.setInt(R.id.CalLine3, "setBackgroundColor",transparentForeground);
	    		// The cal-view button exists only in the calendar panel; the notes branch hides it
	    		// again.
	    		views.setViewVisibility(R.id.buttonCalView, View.VISIBLE);
	    		
	    		// The calendar and notes containers are shown exclusively, one VISIBLE and the
	    		// other GONE.
	    		views.setViewVisibility(R.id.linearLayoutViewCalendar, View.VISIBLE);
	    		views.setViewVisibility(R.id.linearLayoutViewNotes, View.GONE);

	    		// Anstehende Termine eintragen:
	    		if (!CalendarUtils.isScrollable(context)) {
					// The non-scrollable path fills the agenda directly with a count argument of
					// 5. Its click area first gets an empty placeholder activity intent, which is
					// replaced only if the setting below is on.
					WidgetUpdater.buildAgendaView(context, views, 5);
				    views.setOnClickPendingIntent(R.id.linearLayoutUpcoming, PendingIntent.getActivity(context, 0, new Intent(), 0));
				    // Opening the calendar app on an agenda click is enabled unless the setting
				    // has been turned off (the default is true).
				    if(settings.getBoolean("calendars_OpenCalOnAgendaClick", true)) {
					    Intent openStockCalendar = new Intent();
					    openStockCalendar.setAction("android.intent.action.VIEW");
					    openStockCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					    openStockCalendar.putExtra("DETAIL_VIEW", true);
					    // The data URI is the provider's time URI followed by "/" and the current
					    // epoch milliseconds, so the click targets the time of the last rebuild.
					    Uri data = Uri.parse(CalendarUtils.getCalendarProvider(context).getTimeUri()+"/"+Calendar.getInstance().getTimeInMillis());
					    openStockCalendar.setData(data);
					    PendingIntent openStockCalendarPendingIntent = PendingIntent.getActivity(context, 0,openStockCalendar, PendingIntent.FLAG_UPDATE_CURRENT);
					    views.setOnClickPendingIntent(R.id.linearLayoutUpcoming, openStockCalendarPendingIntent);
				    }
	    		} else {
					// The scrollable path backs the list with AgendaScrollWidgetService through a
					// remote adapter and passes the widget id along.
					Intent intent = new Intent(context, AgendaScrollWidgetService.class);
					
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					// Using the intent's own URI as its data makes the intents of different
					// widgets unequal under Intent.filterEquals, which ignores extras. Without it,
					// two widgets could share one adapter factory.
					intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

					views.setRemoteAdapter(R.id.ScrollableAgenda, intent);
					// buildAgendaView is called here as well, with a count argument of 100.
					WidgetUpdater.buildAgendaView(context, views, 100);
					// Collection items fire through a template. A placeholder is set first and
					// then replaced when the calendar-open setting is on.
					views.setPendingIntentTemplate(R.id.ScrollableAgenda, 
				            PendingIntent.getActivity(context, 0, new Intent(), 0));
	            if(settings.getBoolean("calendars_OpenCalOnAgendaClick", true)) {
	            Intent openStockCalendar = new Intent();
	            openStockCalendar.setAction("android.intent.action.VIEW");
	            openStockCalendar.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	            openStockCalendar.putExtra("DETAIL_VIEW", true);
	            Uri data = Uri.parse(CalendarUtils.getCalendarProvider(context).getTimeUri() + "/" + Calendar.getInstance().getTimeInMillis());
	            openStockCalendar.setData(data);
	            PendingIntent openStockCalendarPendingIntent = PendingIntent.getActivity(context, 0, openStockCalendar, PendingIntent.FLAG_UPDATE_CURRENT);
	            views.setPendingIntentTemplate(R.id.ScrollableAgenda, openStockCalendarPendingIntent);
	            }
	    		}
	    		

	    		// Anzeigemodus des Kalenders (Monat/Woche) initialisieren:
	    		if (CalendarUtils.getSelectedCalView(context, appWidgetId) == 0) {this.MakeCalViewMonth(context, views, appWidgetId); }
	    		else if (CalendarUtils.getSelectedCalView(context, appWidgetId) == 1) {this.MakeCalViewWeek(context, views, appWidgetId); }
	    		
				// Monat zurück:
				Intent MonatZurueck = new Intent(context, Widget_4x4.class);
				// The Left and Right buttons fire the same actions in week mode. onReceive then
				// steps weeks instead of months, based on the stored cal view.
				MonatZurueck.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				MonatZurueck.setAction(MonatZurueck_ACTION_WIDGET_RECEIVER);
				// The widget id is the request code. PendingIntents are matched ignoring extras,
				// and with flags 0 an existing match is returned unchanged, so a shared code would
				// deliver the first widget's id from every widget.
				PendingIntent MonatZurueckPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, MonatZurueck, 0);
				views.setOnClickPendingIntent(R.id.buttonLeft, MonatZurueckPendingIntent);

				// Monat vor:
				Intent MonatVor = new Intent(context, Widget_4x4.class);
				MonatVor.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				MonatVor.setAction(MonatVor_ACTION_WIDGET_RECEIVER);
				PendingIntent MonatVorPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, MonatVor, 0);
				views.setOnClickPendingIntent(R.id.buttonRight, MonatVorPendingIntent);

				// Kalenderansicht wechseln:
				Intent SwitchCalView = new Intent(context, Widget_4x4.class);
				SwitchCalView.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				SwitchCalView.setAction(SwitchCalView_ACTION_WIDGET_RECEIVER);
				// Each widget gets its own toggle PendingIntent through the request code, for the
				// same reason as above.
				PendingIntent SwitchCalViewPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, SwitchCalView, 0);
				views.setOnClickPendingIntent(R.id.buttonCalView, SwitchCalViewPendingIntent);

				// View wechseln (Notizen):
				Intent SwitchView = new Intent(context, Widget_4x4.class);
				SwitchView.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				SwitchView.setAction(SwitchView_ACTION_WIDGET_RECEIVER);
				// The notes button sends SwitchView, which turns the stored panel value from 0 to
				// 1 in onReceive.
				PendingIntent SwitchViewPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, SwitchView, 0);
				views.setOnClickPendingIntent(R.id.buttonNotes, SwitchViewPendingIntent);
											
				// Neuer Termin:
			    Intent TerminNeu = new Intent(Intent.ACTION_EDIT);
			    // New appointment: ACTION_EDIT with only the provider's MIME type and no data. It
			    // uses request code 0 because it carries nothing specific to a widget.
			    TerminNeu.setType(CalendarUtils.getCalendarProvider(context).getMimeType());
			    PendingIntent TerminNeuPendingIntent = PendingIntent.getActivity(context, 0, TerminNeu, 0);
			    views.setOnClickPendingIntent(R.id.buttonAddAppointment, TerminNeuPendingIntent);
				
			    // Datum auswählen:
		        Intent DatumAuswahl = new Intent(context, ActivityDatePicker.class);
		        DatumAuswahl.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                DatumAuswahl.putExtra("com.tg.calendarnoteswidget.WidgetClassNameString", "Widget_4x4");
				// The date picker receives the widget id and the class name string "Widget_4x4",
				// and uses the id as its request code so each widget gets its own picker intent.
				PendingIntent DatumAuswahlPendingIntent = PendingIntent.getActivity(context, appWidgetId, DatumAuswahl, 0); 
			    views.setOnClickPendingIntent(R.id.textViewCalHeader, DatumAuswahlPendingIntent);
	    	}
	    	else if (CalendarUtils.getLastSelectedView(context, appWidgetId) == 1)
	    	{
	    		// Notizenanzeige:
	    		views.setInt(R.id.NotesLine1, "setBackgroundColor", transparentForeground);
	    		// The notes panel hides the calendar-only controls and shows the notes container
	    		// instead.
	    		views.setViewVisibility(R.id.buttonCalView, View.GONE);
	    		views.setViewVisibility(R.id.linearLayoutViewNotes, View.VISIBLE);
	    		views.setViewVisibility(R.id.linearLayoutViewCalendar, View.GONE);
	    		
	    		// The notes header takes the same foreground colour as the icons.
	    		views.setTextColor(R.id.textViewNotesHeader, colorOfForeground);
	    		
				// buildNotesView fills the notes area for this widget id, so it reflects that
				// widget's stored page.
				WidgetUpdater.buildNotesView(context, views, appWidgetId);

				// View wechseln (Kalender):
				Intent SwitchView = new Intent(context, Widget_4x4.class);
				SwitchView.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				SwitchView.setAction(SwitchView_ACTION_WIDGET_RECEIVER);
				PendingIntent SwitchViewPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, SwitchView, 0);
				// buttonCalendar sends the same SwitchView action as buttonNotes in the calendar
				// panel; both just toggle the stored value.
				views.setOnClickPendingIntent(R.id.buttonCalendar, SwitchViewPendingIntent);
	    		
				// Vorherige Notizenseite:
				Intent NotizZurueck = new Intent(context, Widget_4x4.class);
				NotizZurueck.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				NotizZurueck.setAction(NotizZurueck_ACTION_WIDGET_RECEIVER);
				// The widget id travels along, since each widget keeps its own notes page.
				PendingIntent NotizZurueckPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, NotizZurueck, 0);
				views.setOnClickPendingIntent(R.id.buttonNotesLeft, NotizZurueckPendingIntent);

				// Nächste Notizenseite:
				Intent NotizVor = new Intent(context, Widget_4x4.class);
				NotizVor.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				NotizVor.setAction(NotizVor_ACTION_WIDGET_RECEIVER);
				PendingIntent NotizVorPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, NotizVor, 0);
				views.setOnClickPendingIntent(R.id.buttonNotesRight, NotizVorPendingIntent);

				// Neue Notiz anlegen:
				Intent NotesAdd = new Intent(context, ActivityNotesEdit.class);
				NotesAdd.setAction("NOTESADD");
			    // Adding a note opens ActivityNotesEdit with the "NOTESADD" action. It carries no
			    // widget id, so request code 0 is shared by all widgets.
			    PendingIntent NotesAddPendingIntent = PendingIntent.getActivity(context, 0, NotesAdd, 0);
			    views.setOnClickPendingIntent(R.id.buttonNotesEdit, NotesAddPendingIntent);
	    		
	    	}

			// Termine aktualisieren Button
			Intent Refresh = new Intent(context, Widget_4x4.class);
			// Refresh and Options sit outside the panel branches, so both are wired whichever
			// panel is shown.
			Refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			Refresh.setAction(Refresh_ACTION_WIDGET_RECEIVER);
			PendingIntent RefreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, Refresh, 0);
			views.setOnClickPendingIntent(R.id.buttonRefresh, RefreshPendingIntent);
	    		
			// Optionsmenü Button
		    Intent Options = new Intent(context, ActivitySettings.class);
		    // Settings changes, such as colours, take effect on the next rebuild, because
		    // buildUpdate reads the default SharedPreferences each time.
		    PendingIntent OptionsPendingIntent = PendingIntent.getActivity(context, 0, Options, 0);
		    views.setOnClickPendingIntent(R.id.buttonOptions, OptionsPendingIntent);
		    
		    return views;
		}
	    
		/**
		 * Fills the month panel: sets the cal-view icon, shows the month grid instead of the week
		 * grid, writes the header and then builds the grid.
		 */
		private void MakeCalViewMonth(Context context, RemoteViews views, int appWidgetId)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			int colorOfForeground = settings.getInt("general_ColorOfForeground", Color.BLACK);
        	views.setImageViewResource(R.id.buttonCalView, R.drawable.woche);

            views.setViewVisibility(R.id.rLCalViewWeek, View.GONE);
	    	views.setViewVisibility(R.id.rLCalViewMonth, View.VISIBLE);
	    	
	        
        	// Überschrift mit Datum updaten:
        	views.setTextViewText(R.id.textViewCalHeader, DateUtils.getMonthString(CalendarUtils.getSelectedMonth(context, appWidgetId)-1, DateUtils.LENGTH_LONG) + " " + CalendarUtils.getSelectedYear(context, appWidgetId));
        	// The header shows the stored month name and year. getMonthString takes a zero-based
        	// month, so the stored 1-based value is reduced by one; for example, 3 becomes index
        	// 2, which is March.
        	views.setTextColor(R.id.textViewCalHeader, colorOfForeground);
        	
        	// buildMonthView fills the grid for this widget id from the stored month and year.
        	WidgetUpdater.buildMonthView(context, views, appWidgetId);
		}
	    
		private void MakeCalViewWeek(Context context, RemoteViews views, int appWidgetId) 
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			int colorOfForeground = settings.getInt("general_ColorOfForeground", Color.BLACK);
		    // Snaps the stored week start to a Monday. back = 2 - DAY_OF_WEEK, where SUNDAY is 1
		    // and MONDAY is 2: Wednesday (4) gives -2 and Monday gives 0. Sunday would give +1, a
		    // move forward, so it is changed to -6 to reach the previous Monday.
		    Calendar cBack = CalendarUtils.getSelectedWeekStart(context, appWidgetId); 
    	    int back = 2 - cBack.get(Calendar.DAY_OF_WEEK);
	    	if (back == 1) {back = -6;}
	    	cBack.add(Calendar.DAY_OF_YEAR, back);
 	    	// The aligned start is saved, so the ±7-day steps in onReceive and buildWeekView both
 	    	// work from a Monday.
 	    	CalendarUtils.setSelectedWeekStart(context, cBack, appWidgetId);
        	views.setImageViewResource(R.id.buttonCalView, R.drawable.monat);
 	    		
            views.setViewVisibility(R.id.rLCalViewMonth, View.GONE);
            views.setViewVisibility(R.id.rLCalViewWeek, View.VISIBLE);
            
	    	// Farbe für Selektion berechnen:
	        int transparentForeground = Color.argb(85, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground));

	        // Überschrift mit Datum updaten:
	    	Calendar WeekEndDay = (Calendar) CalendarUtils.getSelectedWeekStart(context, appWidgetId).clone();
	    	// The end day is start plus 6 days, computed on a clone so the stored start is not
	    	// changed.
	    	WeekEndDay.add(Calendar.DAY_OF_YEAR, 6);
	    	// The header shows the start day, the end day, and the month and year of the end day.
	    	// For a week running from the 29th to the 4th, the day numbers appear as "29-4."
	    	// followed by the later month and its year.
	    	views.setTextViewText(R.id.textViewCalHeader, String.valueOf(CalendarUtils.getSelectedWeekStart(context, appWidgetId).get(Calendar.DATE)) + "-" + WeekEndDay.get(Calendar.DATE) + ". " + DateUtils.getMonthString(WeekEndDay.get(Calendar.MONTH), DateUtils.LENGTH_MEDIUM) + " " + WeekEndDay.get(Calendar.YEAR));
	    	views.setTextColor(R.id.textViewCalHeader, colorOfForeground);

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
		    // The seven day headers get a transparent background and foreground-coloured text,
		    // while the 13 grid lines above use the translucent colour.
		    views.setInt(R.id.CalWeekHeaderMo, "setBackgroundColor", Color.TRANSPARENT);
		    views.setInt(R.id.CalWeekHeaderDi, "setBackgroundColor", Color.TRANSPARENT);
		    views.setInt(R.id.CalWeekHeaderMi, "setBackgroundColor", Color.TRANSPARENT);
		    views.setInt(R.id.CalWeekHeaderDo, "setBackgroundColor", Color.TRANSPARENT);
		    views.setInt(R.id.CalWeekHeaderFr, "setBackgroundColor", Color.TRANSPARENT);
		    views.setInt(R.id.CalWeekHeaderSa, "setBackgroundColor", Color.TRANSPARENT);
		    views.setInt(R.id.CalWeekHeaderSo, "setBackgroundColor", Color.TRANSPARENT);
		    views.setTextColor(R.id.CalWeekHeaderMo, colorOfForeground);
		    views.setTextColor(R.id.CalWeekHeaderDi, colorOfForeground);
		    views.setTextColor(R.id.CalWeekHeaderMi, colorOfForeground);
		    views.setTextColor(R.id.CalWeekHeaderDo, colorOfForeground);
		    views.setTextColor(R.id.CalWeekHeaderFr, colorOfForeground);
		    views.setTextColor(R.id.CalWeekHeaderSa, colorOfForeground);
		    views.setTextColor(R.id.CalWeekHeaderSo, colorOfForeground);
                        
	        // The week grid is built only after the aligned start has been stored, so
	        // buildWeekView reads the Monday-based week.
	        WidgetUpdater.buildWeekView(context, views, appWidgetId);

	    }
	    
    }
}
