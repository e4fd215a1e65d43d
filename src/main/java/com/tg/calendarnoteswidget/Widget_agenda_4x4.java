/*
 * Home-screen agenda widget whose provider hands all redraw work to an inner started service.
 * onUpdate and the provider's own Refresh broadcast pass widget ids to UpdateService, which builds
 * a RemoteViews for each id, pushes it through AppWidgetManager and then stops itself. buildUpdate
 * reads colors and click behaviour from default shared preferences and picks either a fixed agenda
 * layout or a scrollable one fed by AgendaScrollWidgetService. Its refresh button closes the loop
 * by broadcasting Refresh back to this provider for one widget id.
 */
package com.tg.calendarnoteswidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

public class Widget_agenda_4x4 extends AppWidgetProvider {
		
	/**
	 * Action name matched in onReceive; the refresh button's broadcast carries it together with
	 * the widget id as an extra.
	 */
	public static String Refresh_ACTION_WIDGET_RECEIVER = "Refresh";
		
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// super dispatches the standard widget broadcasts, such as updates, to onUpdate; the
		// checks below add deletion and the custom refresh.
		super.onReceive(ctx, intent);
		
		String action = intent.getAction();
	    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
	            final int appWidgetId = intent.getExtras().getInt(
	                    AppWidgetManager.EXTRA_APPWIDGET_ID,
	                    AppWidgetManager.INVALID_APPWIDGET_ID);
	            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	                    this.onDeleted(ctx, new int[] { appWidgetId });
	            }
	    } 
		
		// A Refresh broadcast redraws only the widget whose id it carries; a missing id reaches
		// onUpdate as INVALID_APPWIDGET_ID.
		if (intent.getAction().equals(Refresh_ACTION_WIDGET_RECEIVER)) {
			final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
  
			onUpdate(ctx, AppWidgetManager.getInstance(ctx), new int[] { appWidgetId });
		}
		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// An empty id array starts no service.
		if ( appWidgetIds.length > 0 ) {
			Intent intent = new Intent(context, UpdateService.class);
	        intent.putExtra("appWidgetIds", appWidgetIds);
	        context.startService(intent);
	        
	        super.onUpdate(context, appWidgetManager, appWidgetIds);
		}
	       
	}
	
	public static class UpdateService extends Service {
	    	
	    /**
	     * Runs once for each startService call and ends with stopSelf, so the service keeps no
	     * state between batches of updates.
	     */
	    @Override
	    public void onStart(Intent intent, int startId) {
	        int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
	        if ( appWidgetIds.length > 0 ) {
		        int N = appWidgetIds.length;
		        for (int i = 0; i < N; i++) {
					
		        	RemoteViews updateViews = buildUpdate(UpdateService.this, appWidgetIds[i]);
		        	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(UpdateService.this);
	                appWidgetManager.updateAppWidget(appWidgetIds[i], updateViews);
		        }
	        } 	        
        	stopSelf();
	        
	    }
	
	    @Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }
	    
	    public RemoteViews buildUpdate(Context context, int appWidgetId) {
	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);  
	    	int colorOfForeground = settings.getInt("general_ColorOfForeground", Color.BLACK);
	    	// Same foreground hue at alpha 85 of 255 for the divider line: black 0xFF000000
	    	// becomes 0x55000000.
	    	int colorForeground = Color.argb(85, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground));
	    	RemoteViews updateViews;
	        // The same isScrollable check below decides how agenda rows are filled, so both
	        // answers must agree with the layout chosen here.
	        if (CalendarUtils.isScrollable(context)) {
	        	updateViews = new RemoteViews(context.getPackageName(), R.layout.main_agenda_4x4_scrollable);
	        } else {
	        	updateViews = new RemoteViews(context.getPackageName(), R.layout.main_agenda_4x4);
	        }
	        
	        updateViews.setInt(R.id.buttonAddAppointment, "setColorFilter", colorOfForeground);
	        updateViews.setInt(R.id.buttonRefresh, "setColorFilter", colorOfForeground);
	        updateViews.setInt(R.id.buttonOptions, "setColorFilter", colorOfForeground);
	        
	        updateViews.setInt(R.id.linearLayoutMain, "setBackgroundColor", settings.getInt("general_ColorOfBackground", Color.WHITE));
			updateViews.setTextColor(R.id.textViewAgendaHeader, colorOfForeground);
			updateViews.setInt(R.id.CalLine1, "setBackgroundColor", colorForeground);
			
			updateViews.setViewVisibility(R.id.linearLayoutViewCalendar, View.VISIBLE);

			if (!CalendarUtils.isScrollable(context)) {
				WidgetUpdater.buildAgendaView(context, updateViews, 23);
				
				// The row area first gets an intent that does nothing, so a tap has no effect
				// while calendars_OpenCalOnAgendaClick is off; when it is on, the calendar intent
				// below replaces this one.
				PendingIntent emptyPendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
				updateViews.setOnClickPendingIntent(R.id.linearLayoutUpcoming, emptyPendingIntent);
				
				if (settings.getBoolean("calendars_OpenCalOnAgendaClick", true)) {
					Intent intentAgendaClick = new Intent();
					intentAgendaClick.setAction("android.intent.action.VIEW");
					intentAgendaClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
					intentAgendaClick.putExtra("DETAIL_VIEW", true);
					// The calendar opens at the time the widget was last built, because the
					// current milliseconds are fixed into the URI here rather than at tap time.
					Uri uriAgendaClick = Uri.parse(CalendarUtils.getCalendarProvider(context).getTimeUri() + "/" + Calendar.getInstance().getTimeInMillis());
			        intentAgendaClick.setData(uriAgendaClick);
			        PendingIntent pendingCalIntentAgendaClick = PendingIntent.getActivity(context, 0, intentAgendaClick, PendingIntent.FLAG_UPDATE_CURRENT);
			        updateViews.setOnClickPendingIntent(R.id.linearLayoutUpcoming, pendingCalIntentAgendaClick);	
				} 
			} else {
				Intent intentService = new Intent(context, AgendaScrollWidgetService.class);
				intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// Using the intent's own URI form as its data makes the intent distinct for each
				// widget id, because intent matching ignores extras; without it every widget would
				// share one adapter factory.
				intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));
				updateViews.setRemoteAdapter(R.id.ScrollableAgenda, intentService);
				
				WidgetUpdater.buildAgendaView(context, updateViews, 100);	
				
				PendingIntent emptyPendingIntentScroll = PendingIntent.getActivity(context, 0, new Intent(), 0);
				// List rows are clickable only through this template merged with each row's
				// fill-in intent; the calendar intent below replaces it when that option is on.
				updateViews.setPendingIntentTemplate(R.id.ScrollableAgenda, emptyPendingIntentScroll);
				
				if (settings.getBoolean("calendars_OpenCalOnAgendaClick", true)) {
					Intent intentAgendaClick = new Intent();
					intentAgendaClick.setAction("android.intent.action.VIEW");
					intentAgendaClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
					intentAgendaClick.putExtra("DETAIL_VIEW", true);
					Uri uriAgendaClick = Uri.parse(CalendarUtils.getCalendarProvider(context).getTimeUri() + "/" + Calendar.getInstance().getTimeInMillis());
			        intentAgendaClick.setData(uriAgendaClick);
			        PendingIntent pendingCalIntentAgendaClick = PendingIntent.getActivity(context, 0, intentAgendaClick, PendingIntent.FLAG_UPDATE_CURRENT);
			        updateViews.setPendingIntentTemplate(R.id.ScrollableAgenda, pendingCalIntentAgendaClick);	
				} 
				
			}
			
			// Anwendung öffnen bei Klick auf neuer Termin
			Intent TerminNeu = new Intent(Intent.ACTION_EDIT);
			// ACTION_EDIT with the provider's MIME type opens a new-event editor in whichever
			// calendar app handles that type.
			TerminNeu.setType(CalendarUtils.getCalendarProvider(context).getMimeType());
			PendingIntent TerminNeuPendingIntent = PendingIntent.getActivity(context, 0, TerminNeu, 0);
			updateViews.setOnClickPendingIntent(R.id.buttonAddAppointment, TerminNeuPendingIntent);
			
			// Refresh-Action für Click auf Refresh-Button
			Intent Refresh = new Intent(context, Widget_agenda_4x4.class);
		    Refresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		    Refresh.setAction(Widget_agenda_4x4.Refresh_ACTION_WIDGET_RECEIVER);
		    // The widget id serves as the request code, so each widget gets its own PendingIntent;
		    // with a shared code and flags 0, the extras would keep the first widget's id, since
		    // matching ignores them.
		    PendingIntent RefreshPendingIntent = PendingIntent.getBroadcast(context, appWidgetId, Refresh, 0);
		    updateViews.setOnClickPendingIntent(R.id.buttonRefresh, RefreshPendingIntent);
			
			// Einstellungen bei Klick auf Einstellungen-Button
			Intent Options1 = new Intent(context, ActivitySettings.class);
			PendingIntent OptionsPendingIntent = PendingIntent.getActivity(context, 0, Options1, 0);
			updateViews.setOnClickPendingIntent(R.id.buttonOptions, OptionsPendingIntent);
	                  
	        return updateViews;
	    }
	  
	}

}
