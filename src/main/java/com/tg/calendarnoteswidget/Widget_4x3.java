/*
 * Runs a calendar-and-notes home-screen widget whose calendar view adds an agenda list below the
 * month grid, either as a fixed block or as a scrolling collection. Tapped buttons send broadcasts
 * back to this provider. onReceive updates the per-widget month, year, view or notes page stored
 * through CalendarUtils, then onUpdate starts UpdateService for that widget id.
 * UpdateService.updateWidget picks the layout from CalendarUtils.isScrollable, colors it from
 * default shared preferences, has WidgetUpdater fill the month, agenda or notes content, attaches
 * PendingIntents to every control and hands the views to AppWidgetManager. While the service runs,
 * a CalendarChangeObserver watches the calendar provider's events URI.
 */
package com.tg.calendarnoteswidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

//------------------------------------------------------------------------------------------------
//------------------ Cal & Notes Widget --------------------------------------------------------
//------------------------------------------------------------------------------------------------

public class Widget_4x3 extends AppWidgetProvider {

    /**
     * Action strings shared by the click intents built in updateWidget and by the checks in
     * onReceive. Both sides read these fields, so they stay in step. The values match those in
     * Widget_4x2.
     */
    public static String monthPrevAction = "MonatZurueck";
    public static String monthNextAction = "MonatVor";
    public static String notePrevAction = "NotizZurueck";
    public static String noteNextAction = "NotizVor";
    public static String switchViewAction = "SwitchView";
    public static String dayPopupAction = "DayPopup";
    public static String refreshAction = "Refresh";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets the base class dispatch standard widget broadcasts, such as update, to onUpdate
        // before the custom actions are tested.
        super.onReceive(context, intent);
        if (intent.getAction().equals(monthPrevAction)) {
            // Falls back to INVALID_APPWIDGET_ID when the intent has no widget id extra.
            int widgetID = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // Goes back one month and wraps at January: month 1 of year Y becomes month 12 of year
            // Y-1, and month 5 becomes month 4 of the same year.
            if (CalendarUtils.getSelectedMonth(context,widgetID) > 1) {
                CalendarUtils.setSelectedMonth(context,CalendarUtils.getSelectedMonth(context,widgetID) - 1, widgetID);
            } else {
                CalendarUtils.setSelectedMonth(context,12,widgetID);
                CalendarUtils.setSelectedYear(context,CalendarUtils.getSelectedYear(context,widgetID) - 1, widgetID);
            }
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // Redraws just this widget by routing a one-element id array through onUpdate and the
            // service.
            onUpdate(context, mgr, new int[] { widgetID });
        }
        else if (intent.getAction().equals(monthNextAction)) {
            int widgetID = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // December wraps forward: month 12 of year Y becomes month 1 of year Y+1. Any other
            // month adds one.
            if (CalendarUtils.getSelectedMonth(context,widgetID) == 12) {
                CalendarUtils.setSelectedMonth(context,1,widgetID);
                CalendarUtils.setSelectedYear(context,CalendarUtils.getSelectedYear(context,widgetID) + 1, widgetID);
            } else {
                CalendarUtils.setSelectedMonth(context,CalendarUtils.getSelectedMonth(context,widgetID) + 1, widgetID);
            }
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            onUpdate(context, mgr, new int[] { widgetID });
        }
        else if (intent.getAction().equals(switchViewAction)) {
            int widgetID = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // Flips between view 0 (calendar with agenda) and view 1 (notes) with modulo 2.
            CalendarUtils.setLastSelectedView(context, (CalendarUtils.getLastSelectedView(context,widgetID) + 1) % 2, widgetID);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            onUpdate(context, mgr, new int[] { widgetID });
        }
        else if (intent.getAction().equals(noteNextAction)) {
            int widgetID = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // Moves to the next notes page. No upper limit is applied here.
            CalendarUtils.setSelectedNotesPage(context, (CalendarUtils.getSelectedNotesPage(context, widgetID) + 1), widgetID);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            onUpdate(context, mgr, new int[] { widgetID });

        }
        else if (intent.getAction().equals(notePrevAction)) {
            int widgetID = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // Stops at page 0. On the first page the tap still triggers a redraw but does not
            // change the page.
            if (CalendarUtils.getSelectedNotesPage(context, widgetID) > 0){
                CalendarUtils.setSelectedNotesPage(context,CalendarUtils.getSelectedNotesPage(context, widgetID) - 1, widgetID);
            }
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            onUpdate(context, mgr, new int[] { widgetID });
        }
        else{
            // Any unmatched action, including refreshAction, redraws every widget through
            // WidgetUpdater.updateAllWidgets. A system update broadcast therefore gets both the
            // base-class onUpdate call and this full redraw.
            WidgetUpdater.updateAllWidgets(context);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Drawing happens in UpdateService, which receives the ids as an extra. An empty id array
        // starts nothing and skips the base call.
        if (appWidgetIds.length > 0) {
            Intent UpdateService = new Intent(context, UpdateService.class);
            UpdateService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.startService(UpdateService);
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Returning null from onBind means the service can only be started, never bound.
     */
    public static class UpdateService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return(null);
        }

        /**
         * Starts each redraw from a new RemoteViews, so every color, visibility and click target
         * must be set again on every call. None of them reaches the screen until updateAppWidget
         * at the end.
         */
        public void updateWidget(Context context, int appWidgetID){
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            int colorOfForeground = settings.getInt("general_ColorOfForeground", Color.BLACK);
            int colorOfBackground = settings.getInt("general_ColorOfBackground", Color.WHITE);
            // Keeps the foreground RGB and sets alpha to 85 of 255. For example, white 0xFFFFFFFF
            // yields 0x55FFFFFF, a faint line.
            int colorOfSeparator = Color.argb(85, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground));

            // Calendar ------------------------------------------------------------------------------
            RemoteViews remoteViews;

            boolean openCalOnAgendaClick = settings.getBoolean("calendars_OpenCalOnAgendaClick", true);

            SimpleDateFormat sdf;

            // The scrollable layout holds the ScrollableAgenda collection view that the branch
            // further down fills through a remote adapter. The fixed layout uses
            // linearLayoutUpcoming instead.
            remoteViews = new RemoteViews(context.getPackageName(), CalendarUtils.isScrollable(context) ? R.layout.main_4x3_scrollable : R.layout.main_4x3);

            remoteViews.setInt(R.id.linearLayoutMain, "setBackgroundColor", colorOfBackground);

            // Tints each icon button with the foreground color through ImageView.setColorFilter.
            remoteViews.setInt(R.id.buttonLeft,"setColorFilter", colorOfForeground);
            remoteViews.setInt(R.id.buttonRight,"setColorFilter", colorOfForeground);

            remoteViews.setInt(R.id.buttonAddAppointment,"setColorFilter", colorOfForeground);

            remoteViews.setInt(R.id.buttonNotes,"setColorFilter", colorOfForeground);

            remoteViews.setInt(R.id.buttonNotesLeft,"setColorFilter", colorOfForeground);
            remoteViews.setInt(R.id.buttonNotesRight,"setColorFilter", colorOfForeground);
            remoteViews.setInt(R.id.buttonNotesEdit,"setColorFilter", colorOfForeground);

            remoteViews.setInt(R.id.buttonCalendar, "setColorFilter", colorOfForeground);

            remoteViews.setInt(R.id.buttonRefresh,"setColorFilter", colorOfForeground);

            remoteViews.setInt(R.id.buttonOptions,"setColorFilter", colorOfForeground);

            remoteViews.setInt(R.id.CalLine1, "setBackgroundColor", colorOfSeparator);
            remoteViews.setInt(R.id.CalLine2, "setBackgroundColor", colorOfSeparator);
            // This layout has a third separator, CalLine3, that is colored here.
            remoteViews.setInt(R.id.CalLine3, "setBackgroundColor", colorOfSeparator);

            // Defaults to the calendar view, and the notes branch reverses these two visibilities.
            // A stored view outside 0 and 1 leaves the calendar layout visible with neither month
            // nor agenda built.
            remoteViews.setViewVisibility(R.id.linearLayoutViewCalendar,View.VISIBLE);
            remoteViews.setViewVisibility(R.id.linearLayoutViewNotes,View.GONE);

            // Display Cal-Header ------------------------------------------------------------------------------
            remoteViews.setTextColor(R.id.textViewCalHeader, colorOfForeground);

            // The fallback name comes from DateUtils with the 0-based month index. The try block
            // overwrites it with the standalone "LLLL" form for the default locale, and the
            // fallback stays if anything throws.
            String monthName = DateUtils.getMonthString(CalendarUtils.getSelectedMonth(context, appWidgetID) - 1, DateUtils.LENGTH_LONG);

            try {
                sdf = new SimpleDateFormat("LLLL", Locale.getDefault());
                Calendar mcal = Calendar.getInstance(TimeZone.getDefault());
                // Pins the day to 1 before changing the month, so a current day past the target
                // month's length cannot spill over. For example, day 30 with the month set to
                // February would otherwise become a March date.
                mcal.set(Calendar.DAY_OF_MONTH, 1);
                mcal.set(Calendar.MONTH, CalendarUtils.getSelectedMonth(context, appWidgetID) - 1);
                mcal.set(Calendar.YEAR, CalendarUtils.getSelectedYear(context, appWidgetID));
                monthName = sdf.format(mcal.getTimeInMillis());
            }
            catch (Exception e){}

            // The header text is the month name, a space and the stored year.
            remoteViews.setTextViewText(R.id.textViewCalHeader,  monthName + " " + CalendarUtils.getSelectedYear(context,appWidgetID));
            if (CalendarUtils.getLastSelectedView(context,appWidgetID) == 0) {
                WidgetUpdater.buildMonthView(context, remoteViews, appWidgetID);

                if (CalendarUtils.isScrollable(context) == false) {
                    // Fills the fixed agenda block, passing 5 where the scrollable branch passes
                    // 100.
                    WidgetUpdater.buildAgendaView(context, remoteViews, 5);

                    final Intent templateIntent = new Intent();
                    // First gives the agenda block an empty-intent PendingIntent. When
                    // openCalOnAgendaClick is set, the block below replaces it.
                    PendingIntent templatePendingIntent = PendingIntent.getActivity(context, 0, templateIntent, 0);
                    remoteViews.setOnClickPendingIntent(R.id.linearLayoutUpcoming, templatePendingIntent);

                    if (openCalOnAgendaClick) {
                        final Intent fillInIntent = new Intent();
                        fillInIntent.setAction(Intent.ACTION_VIEW);
                        fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        fillInIntent.putExtra("DETAIL_VIEW", true);
                        Calendar nowCal = Calendar.getInstance();
                        // Builds the view target as the provider's time URI, a slash and the
                        // current epoch milliseconds. FLAG_UPDATE_CURRENT refreshes the stored
                        // data on every redraw, so a tap opens at the time of the last redraw.
                        Uri data = Uri.parse(CalendarUtils.getCalendarProvider(context).getTimeUri() + "/" + nowCal.getTimeInMillis());
                        fillInIntent.setData(data);
                        templatePendingIntent = PendingIntent.getActivity(context, 0, fillInIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        remoteViews.setOnClickPendingIntent(R.id.linearLayoutUpcoming, templatePendingIntent);
                    }
                }
                else {
                    Intent intent = new Intent(context, AgendaScrollWidgetService.class);
                    // Uses the intent's own URI form as its data, which makes the data part of the
                    // intent's identity when intents are compared.
                    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                    remoteViews.setRemoteAdapter(R.id.ScrollableAgenda, intent);

                    // Still calls buildAgendaView, passing 100, after the remote adapter has been
                    // attached.
                    WidgetUpdater.buildAgendaView(context, remoteViews, 100);

                    final Intent templateIntent = new Intent();
                    PendingIntent templatePendingIntent = PendingIntent.getActivity(context, 0, templateIntent, 0);
                    // Collection items cannot carry their own PendingIntents. Each item's fill-in
                    // intent is merged into this single template, which gets an empty intent
                    // unless the block below replaces it.
                    remoteViews.setPendingIntentTemplate(R.id.ScrollableAgenda, templatePendingIntent);

                    if (openCalOnAgendaClick) {
                        final Intent fillInIntent = new Intent();
                        fillInIntent.setAction(Intent.ACTION_VIEW);
                        fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        fillInIntent.putExtra("DETAIL_VIEW", true);
                        Calendar nowCal = Calendar.getInstance();
                        Uri data = Uri.parse(CalendarUtils.getCalendarProvider(context).getTimeUri() + "/" + nowCal.getTimeInMillis());
                        fillInIntent.setData(data);
                        templatePendingIntent = PendingIntent.getActivity(context, 0, fillInIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // Replaces the template set just above with the calendar-view intent, so
                        // item taps open the calendar provider at the redraw time.
                        remoteViews.setPendingIntentTemplate(R.id.ScrollableAgenda, templatePendingIntent);
                    }
                }
            }
            else if (CalendarUtils.getLastSelectedView(context,appWidgetID)== 1) {
                // The notes view uses its own separator, colored the same way as the calendar
                // lines.
                remoteViews.setInt(R.id.NotesLine1, "setBackgroundColor", colorOfSeparator);
                remoteViews.setViewVisibility(R.id.linearLayoutViewNotes, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.linearLayoutViewCalendar, View.GONE);

                // Display Notes-Header ------------------------------------------------------------------------------
                remoteViews.setTextColor(R.id.textViewNotesHeader, colorOfForeground);

                // Lets WidgetUpdater fill the notes area for this widget's stored notes page.
                WidgetUpdater.buildNotesView(context, remoteViews, appWidgetID);
            }

            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);

            Intent actionintent1 = new Intent(context, Widget_4x3.class);
            actionintent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            actionintent1.setAction(monthPrevAction);
            // The request code is the widget id. Because PendingIntent matching ignores extras,
            // this per-widget code is what keeps each widget's id extra from being overwritten by
            // another widget's.
            PendingIntent pendingIntentActionsLeft = PendingIntent.getBroadcast(context, appWidgetID, actionintent1, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonLeft, pendingIntentActionsLeft);

            Intent actionintent2 = new Intent(context, Widget_4x3.class);
            actionintent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            actionintent2.setAction(monthNextAction);
            PendingIntent pendingIntentActionsRight = PendingIntent.getBroadcast(context, appWidgetID, actionintent2, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonRight, pendingIntentActionsRight);

            Intent actionintent3 = new Intent(context, Widget_4x3.class);
            actionintent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            actionintent3.setAction(switchViewAction);
            PendingIntent pendingIntentActionsNC = PendingIntent.getBroadcast(context, appWidgetID, actionintent3, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonCalendar, pendingIntentActionsNC);
            // Both view buttons share one toggle broadcast.
            remoteViews.setOnClickPendingIntent(R.id.buttonNotes, pendingIntentActionsNC);

            Intent intentAddAppointment = new Intent(Intent.ACTION_EDIT);
            intentAddAppointment.setType(CalendarUtils.getCalendarProvider(context).getMimeType());
            // Uses one shared request code of 0 across widgets, because this intent carries no
            // widget id.
            PendingIntent pendingIntentActionsAdd = PendingIntent.getActivity(context, 0, intentAddAppointment, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonAddAppointment, pendingIntentActionsAdd);

            Intent intent5 = new Intent(context, ActivityNotesEdit.class);
            intent5.setAction("NOTESADD");

            PendingIntent pendingIntentActionsEdit = PendingIntent.getActivity(context, 0, intent5, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonNotesEdit, pendingIntentActionsEdit);

            // Show DatePicker
            Intent intent7 = new Intent(context, ActivityDatePicker.class);
            intent7.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            // Passes the widget id and this provider's simple name as extras, using the widget id
            // as the request code, the same as the broadcasts.
            intent7.putExtra("com.tg.calendarnoteswidget.WidgetClassNameString", "Widget_4x3");

            PendingIntent pendingIntentActionsDatePicker = PendingIntent.getActivity(context, appWidgetID, intent7, 0);
            remoteViews.setOnClickPendingIntent(R.id.textViewCalHeader, pendingIntentActionsDatePicker);

            Intent actionintent4 = new Intent(context, Widget_4x3.class);
            actionintent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            actionintent4.setAction(notePrevAction);
            PendingIntent pendingIntentActionsNoteLeft = PendingIntent.getBroadcast(context, appWidgetID, actionintent4, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonNotesLeft, pendingIntentActionsNoteLeft);

            Intent actionintent5 = new Intent(context, Widget_4x3.class);
            actionintent5.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            actionintent5.setAction(noteNextAction);
            PendingIntent pendingIntentActionsNoteRight = PendingIntent.getBroadcast(context, appWidgetID, actionintent5, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonNotesRight, pendingIntentActionsNoteRight);

            Intent actionintent6 = new Intent(context, Widget_4x3.class);
            // No widget id is attached. onReceive sends refreshAction to its final else branch,
            // which redraws all widgets.
            actionintent6.setAction(refreshAction);
            PendingIntent pendingIntentActionsRefresh = PendingIntent.getBroadcast(context, 0, actionintent6, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonRefresh, pendingIntentActionsRefresh);

            //Open Options
            Intent intent8 = new Intent(context, ActivitySettings.class);
            PendingIntent pendingIntentActionsOptions = PendingIntent.getActivity(context, 0, intent8, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonOptions, pendingIntentActionsOptions);

            // Commits everything queued on remoteViews to the widget in one call.
            mgr.updateAppWidget(appWidgetID, remoteViews);
        }

        /**
         * The service's single calendar observer, kept so onDestroy can unregister it.
         */
        private CalendarChangeObserver observer;

        @Override
        public void onCreate() {

            // Any failure here is swallowed, so the service still runs. The true flag extends
            // notifications to descendant URIs of the events URI.
            try {
                if (observer == null) {
                    observer = new CalendarChangeObserver(this);
                    ContentResolver r = getContentResolver();
                    r.registerContentObserver(Uri.parse(CalendarUtils.getCalendarProvider(this).getEventUri()), true, observer);
                }
            }
            catch (Exception ex) {}

        }

        @Override
        public void onDestroy() {
            // Skips unregistering when no observer was created.
            if (observer != null) {
                ContentResolver r = getContentResolver();
                r.unregisterContentObserver(observer);
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                // If the intent or the ids are null, the exception is swallowed and nothing is
                // drawn. A failure on one widget leaves the rest of the loop to run.
                int[] widgetIDs = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

                for (int id : widgetIDs) {
                    try { updateWidget(this, id); } catch (Exception e) {}
                }
            }
            catch (Exception e){}

            // START_STICKY asks the system to restart the service after it is killed.
            return Service.START_STICKY;
        }

        @Override
        public boolean onUnbind(Intent intent)
        {
            return super.onUnbind(intent);
        }
    }
}
