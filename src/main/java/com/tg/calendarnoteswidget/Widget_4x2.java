/*
 * Drives a home-screen widget that shows either a month calendar or a notes page, with per-widget
 * month, year, view and notes page kept through CalendarUtils. Button taps send broadcasts back to
 * this provider. onReceive changes the stored state for the widget id carried in the intent, then
 * onUpdate starts UpdateService with that id. UpdateService.updateWidget reads colors from default
 * shared preferences, builds a fresh RemoteViews, lets WidgetUpdater fill the chosen view, wires
 * the buttons to PendingIntents and pushes the result to AppWidgetManager. While the service
 * lives, it also watches the calendar provider's events URI through a CalendarChangeObserver.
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

public class Widget_4x2 extends AppWidgetProvider {

    /**
     * Action strings for the click broadcasts built in updateWidget. onReceive matches incoming
     * actions against these same fields, so changing one value changes both ends. Widget_4x3
     * declares the same values.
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
        // The base class runs first, so standard widget broadcasts reach onUpdate and the other
        // lifecycle callbacks before the custom action checks below.
        super.onReceive(context, intent);
        if (intent.getAction().equals(monthPrevAction)) {
            // If the extra is absent, INVALID_APPWIDGET_ID is the fallback. Each per-widget button
            // intent built in updateWidget carries this extra.
            int widgetID = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // Steps back one month and wraps January into December of the prior year: month 1 of
            // year Y becomes month 12 of year Y-1. Months are stored 1-based, 1 to 12.
            if (CalendarUtils.getSelectedMonth(context,widgetID) > 1) {
                CalendarUtils.setSelectedMonth(context,CalendarUtils.getSelectedMonth(context,widgetID) - 1, widgetID);
            } else {
                CalendarUtils.setSelectedMonth(context,12,widgetID);
                CalendarUtils.setSelectedYear(context,CalendarUtils.getSelectedYear(context,widgetID) - 1, widgetID);
            }
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // Redraws only the tapped widget, going through the same service path as a system
            // update.
            onUpdate(context, mgr, new int[] { widgetID });
        }
        else if (intent.getAction().equals(monthNextAction)) {
            int widgetID = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // Mirrors the previous-month case. Month 12 of year Y becomes month 1 of year Y+1, and
            // any other month just adds one.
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
            // Toggles the stored view between 0 (month calendar) and 1 (notes): 0 becomes 1 and 1
            // becomes 0.
            CalendarUtils.setLastSelectedView(context, (CalendarUtils.getLastSelectedView(context,widgetID) + 1) % 2, widgetID);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            onUpdate(context, mgr, new int[] { widgetID });
        }
        else if (intent.getAction().equals(noteNextAction)) {
            int widgetID = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // Advances the notes page by one. No upper bound is checked here.
            CalendarUtils.setSelectedNotesPage(context, (CalendarUtils.getSelectedNotesPage(context, widgetID) + 1), widgetID);
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            onUpdate(context, mgr, new int[] { widgetID });

        }
        else if (intent.getAction().equals(notePrevAction)) {
            int widgetID = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // Keeps the page number at 0 or above. On page 0 the tap only redraws.
            if (CalendarUtils.getSelectedNotesPage(context, widgetID) > 0){
                CalendarUtils.setSelectedNotesPage(context,CalendarUtils.getSelectedNotesPage(context, widgetID) - 1, widgetID);
            }
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            onUpdate(context, mgr, new int[] { widgetID });
        }
        else{
            // Every other action, including refreshAction, redraws all widgets through
            // WidgetUpdater.updateAllWidgets. A system update broadcast therefore triggers both
            // the base-class onUpdate for its ids and this full redraw.
            WidgetUpdater.updateAllWidgets(context);
        }
    }

    /**
     * Hands the ids to UpdateService instead of drawing here. With an empty array, no service is
     * started and the base method is skipped.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds.length > 0) {
            Intent UpdateService = new Intent(context, UpdateService.class);
            UpdateService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.startService(UpdateService);
            super.onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Only started, never bound, because onBind returns null.
     */
    public static class UpdateService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return(null);
        }

        /**
         * Builds the whole widget from scratch on each call, since a new RemoteViews starts empty.
         * The setters below are only queued in remoteViews and take effect when updateAppWidget
         * runs at the end.
         */
        public void updateWidget(Context context, int appWidgetID){
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            int colorOfForeground = settings.getInt("general_ColorOfForeground", Color.BLACK);
            int colorOfBackground = settings.getInt("general_ColorOfBackground", Color.WHITE);
            // The separator color is the foreground color with alpha 85 of 255, about one third
            // opacity. For example, black 0xFF000000 gives 0x55000000.
            int colorOfSeparator = Color.argb(85, Color.red(colorOfForeground), Color.green(colorOfForeground), Color.blue(colorOfForeground));

            // Calendar ------------------------------------------------------------------------------
            RemoteViews remoteViews;

            boolean openCalOnAgendaClick = settings.getBoolean("calendars_OpenCalOnAgendaClick", true);

            SimpleDateFormat sdf;

            remoteViews = new RemoteViews(context.getPackageName(), R.layout.main_4x2);

            remoteViews.setInt(R.id.linearLayoutMain, "setBackgroundColor", colorOfBackground);

            // setColorFilter tints each icon with the stored foreground color, so the icons follow
            // the same color setting as the text.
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

            // The calendar view is the default here, and the notes branch below swaps these two
            // visibilities when view 1 is stored. A stored view other than 0 or 1 leaves the
            // calendar layout shown with no month grid built.
            remoteViews.setViewVisibility(R.id.linearLayoutViewCalendar,View.VISIBLE);
            remoteViews.setViewVisibility(R.id.linearLayoutViewNotes,View.GONE);

            // Display Cal-Header ------------------------------------------------------------------------------
            remoteViews.setTextColor(R.id.textViewCalHeader, colorOfForeground);

            // DateUtils supplies a fallback name from the 0-based month index (stored month minus
            // 1). The try block replaces it with the standalone month form of the "LLLL" pattern,
            // and any exception keeps the fallback.
            String monthName = DateUtils.getMonthString(CalendarUtils.getSelectedMonth(context, appWidgetID) - 1, DateUtils.LENGTH_LONG);

            try {
                sdf = new SimpleDateFormat("LLLL", Locale.getDefault());
                Calendar mcal = Calendar.getInstance(TimeZone.getDefault());
                // Day 1 is set before the month so the current day cannot overflow a shorter
                // month. For example, day 31 with the month set to February would roll into March
                // and show the wrong name.
                mcal.set(Calendar.DAY_OF_MONTH, 1);
                mcal.set(Calendar.MONTH, CalendarUtils.getSelectedMonth(context, appWidgetID) - 1);
                mcal.set(Calendar.YEAR, CalendarUtils.getSelectedYear(context, appWidgetID));
                monthName = sdf.format(mcal.getTimeInMillis());
            }
            catch (Exception e){}

            // The header reads as the month name, a space and the stored year.
            remoteViews.setTextViewText(R.id.textViewCalHeader,  monthName + " " + CalendarUtils.getSelectedYear(context,appWidgetID));
            if (CalendarUtils.getLastSelectedView(context,appWidgetID) == 0)
                WidgetUpdater.buildMonthView(context, remoteViews, appWidgetID);
            else if (CalendarUtils.getLastSelectedView(context,appWidgetID)== 1) {
                remoteViews.setInt(R.id.NotesLine1, "setBackgroundColor", colorOfSeparator);
                remoteViews.setViewVisibility(R.id.linearLayoutViewNotes, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.linearLayoutViewCalendar, View.GONE);

                // Display Notes-Header ------------------------------------------------------------------------------
                remoteViews.setTextColor(R.id.textViewNotesHeader, colorOfForeground);

                WidgetUpdater.buildNotesView(context, remoteViews, appWidgetID);
            }


            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);

            Intent actionintent1 = new Intent(context, Widget_4x2.class);
            actionintent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            actionintent1.setAction(monthPrevAction);
            // Request code appWidgetID keeps each widget's PendingIntent separate. Extras do not
            // count when PendingIntents are matched, so with a shared code and flags 0, all
            // widgets would reuse the first widget's id extra.
            PendingIntent pendingIntentActionsLeft = PendingIntent.getBroadcast(context, appWidgetID, actionintent1, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonLeft, pendingIntentActionsLeft);

            Intent actionintent2 = new Intent(context, Widget_4x2.class);
            actionintent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            actionintent2.setAction(monthNextAction);
            PendingIntent pendingIntentActionsRight = PendingIntent.getBroadcast(context, appWidgetID, actionintent2, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonRight, pendingIntentActionsRight);

            Intent actionintent3 = new Intent(context, Widget_4x2.class);
            actionintent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            actionintent3.setAction(switchViewAction);
            PendingIntent pendingIntentActionsNC = PendingIntent.getBroadcast(context, appWidgetID, actionintent3, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonCalendar, pendingIntentActionsNC);
            // Both view buttons send the same toggle broadcast.
            remoteViews.setOnClickPendingIntent(R.id.buttonNotes, pendingIntentActionsNC);

            Intent intentAddAppointment = new Intent(Intent.ACTION_EDIT);
            intentAddAppointment.setType(CalendarUtils.getCalendarProvider(context).getMimeType());
            // Request code 0 is shared by all widgets here, because this intent carries no widget
            // id.
            PendingIntent pendingIntentActionsAdd = PendingIntent.getActivity(context, 0, intentAddAppointment, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonAddAppointment, pendingIntentActionsAdd);

            Intent intent5 = new Intent(context, ActivityNotesEdit.class);
            intent5.setAction("NOTESADD");

            PendingIntent pendingIntentActionsEdit = PendingIntent.getActivity(context, 0, intent5, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonNotesEdit, pendingIntentActionsEdit);

            // Show DatePicker
            Intent intent7 = new Intent(context, ActivityDatePicker.class);
            intent7.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            intent7.putExtra("com.tg.calendarnoteswidget.WidgetClassNameString", "Widget_4x2");

            // Carries the widget id and this provider's simple name. The widget id doubles as the
            // request code, giving the same per-widget separation as the broadcasts.
            PendingIntent pendingIntentActionsDatePicker = PendingIntent.getActivity(context, appWidgetID, intent7, 0);
            remoteViews.setOnClickPendingIntent(R.id.textViewCalHeader, pendingIntentActionsDatePicker);

            Intent actionintent4 = new Intent(context, Widget_4x2.class);
            actionintent4.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            actionintent4.setAction(notePrevAction);
            PendingIntent pendingIntentActionsNoteLeft = PendingIntent.getBroadcast(context, appWidgetID, actionintent4, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonNotesLeft, pendingIntentActionsNoteLeft);

            Intent actionintent5 = new Intent(context, Widget_4x2.class);
            actionintent5.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
            actionintent5.setAction(noteNextAction);
            PendingIntent pendingIntentActionsNoteRight = PendingIntent.getBroadcast(context, appWidgetID, actionintent5, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonNotesRight, pendingIntentActionsNoteRight);

            Intent actionintent6 = new Intent(context, Widget_4x2.class);
            // Refresh sends no widget id. onReceive routes this action to its final else branch,
            // which redraws every widget.
            actionintent6.setAction(refreshAction);
            PendingIntent pendingIntentActionsRefresh = PendingIntent.getBroadcast(context, 0, actionintent6, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonRefresh, pendingIntentActionsRefresh);

            //Open Options
            Intent intent8 = new Intent(context, ActivitySettings.class);
            PendingIntent pendingIntentActionsOptions = PendingIntent.getActivity(context, 0, intent8, 0);
            remoteViews.setOnClickPendingIntent(R.id.buttonOptions, pendingIntentActionsOptions);

            // Pushes the assembled views in one step. Anything set on remoteViews after this call
            // would not reach the screen.
            mgr.updateAppWidget(appWidgetID, remoteViews);
        }

        /**
         * Holds one observer per service instance, created in onCreate and released in onDestroy.
         */
        private CalendarChangeObserver observer;

        @Override
        public void onCreate() {

            // Exceptions are swallowed so the service still starts and draws widgets. Passing true
            // also reports changes to URIs below the events URI.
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
            // Unregisters only when onCreate got as far as creating the observer.
            if (observer != null) {
                ContentResolver r = getContentResolver();
                r.unregisterContentObserver(observer);
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                // A null intent or a missing id array throws inside this try and ends the command
                // without drawing. Under START_STICKY the system may restart the service with a
                // null intent.
                int[] widgetIDs = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

                for (int id : widgetIDs) {
                    // Each widget is drawn in its own try, so one failure does not stop the loop.
                    try { updateWidget(this, id); } catch (Exception e) {}
                }
            }
            catch (Exception e){}

            return Service.START_STICKY;
        }

        @Override
        public boolean onUnbind(Intent intent)
        {
            return super.onUnbind(intent);
        }
    }
}
