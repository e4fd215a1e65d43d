/*
 * Builds an ongoing status-bar notification whose custom layout lists upcoming calendar events.
 * Cancel and notify both use notification id 0, so each start replaces the previous notification.
 * Each onStartCommand call runs showNotification, which reads the notification preferences and
 * builds the notification around a RemoteViews layout. Before the notification is built and
 * posted, fillAgenda fills that layout. fillAgenda queries events from today's midnight through a
 * preference-set number of days ahead, skips hidden calendars and ended events, and writes up to
 * four events as date, time and title rows. Tapping the list opens ActivityDayView.
 */
package com.tg.calendarnoteswidget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class BootUpService extends Service {

	/**
	 * Creation time of this service instance, used as the notification's timestamp so repeated
	 * refreshes keep the same "when" value.
	 */
	private long startTime;

    public BootUpService() {
    	this.startTime = System.currentTimeMillis();
    }

	protected void showNotification() {
       
		NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancelling first means that when the calendar notification preference is off, any
        // notification already posted under id 0 is removed and nothing new replaces it.
        mNM.cancel(0);

        Context mContext = getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Boolean preferenceNotificationCalendar = prefs.getBoolean("general_NotificationCalendar", false);
        Boolean preferenceNotificationCalendarIconVisible = prefs.getBoolean("general_NotificationCalendarIconVisible", false);
        
        if (preferenceNotificationCalendar) {
    		RemoteViews expanded_view = new RemoteViews(mContext.getPackageName(), R.layout.main_agenda_4x1_notification);
    		
            NotificationCompat.Builder builder =
            new NotificationCompat.Builder(mContext);

            // Title and text stay empty because the visible content comes from the custom
            // RemoteViews set below.
            builder.setContentTitle("");
            builder.setContentText("");
            builder.setSmallIcon(R.drawable.icon_notification);
			
			// A visible icon takes the highest priority (2); otherwise the lowest (-2), which
			// hides the icon in the status bar.
			if (preferenceNotificationCalendarIconVisible)
				builder.setPriority(2);
			else
                builder.setPriority(-2);
            
            // Ongoing plus no auto-cancel keeps the notification in place when the user tries to
            // swipe it or taps it.
            builder.setOngoing(true);
    		builder.setContent(expanded_view);
            builder.setAutoCancel(false);
            builder.setWhen(startTime);
            
    		// The agenda rows and click action are written into expanded_view before build() and
    		// notify, so the posted layout already carries them.
    		fillAgenda(mContext, expanded_view);
    		
            Notification notification = builder.build();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(0, notification); //update calendar line items
        }
    }
	
	/**
	 * Clears the three column layouts and refills them from the event cursor: column 1 gets dates,
	 * column 2 a border plus times, and column 3 a border plus titles. At most four events are
	 * counted, but a multi-day timed event adds two rows, so up to eight rows can appear. Finally
	 * it sets the click action on linearLayoutUpcoming.
	 */
	public void fillAgenda(Context c, RemoteViews expanded_view) {
		
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());

		// Columns 3 (all-day flag as text) and 4 (calendar id) are read by literal index further
		// down.
		int indexCol1 = 1; //EVENT START
		int indexCol2 = 2; //EVENT END
		int indexCol3 = 0; //EVENT TITLE


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        Integer preferenceNotificationCalendarTextColor = prefs.getInt("general_NotificationCalendarTextColor", 0xFF777777); //text color
        Integer preferenceColorOfMarks = prefs.getInt("general_ColorOfMarks", 0xFF97BF0D); //event and holiday color
        
        // The preference is stored as a string, so the Integer.parseInt below throws
        // NumberFormatException unless it holds a whole number.
        String preferenceEventDays = prefs.getString("calendars_AgendaForesight","365");
        boolean preferenceAgendaShowEndTime = prefs.getBoolean("calendars_AgendaShowEndTime", true);
        
		DateFormat dformat = DateFormat.getTimeInstance(DateFormat.SHORT);
		// The query window starts at today's midnight. With the default of 365, it ends at
		// 23:59:59 on the day 365 days from now.
		Calendar startTime = Calendar.getInstance(TimeZone.getDefault());
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);
		Calendar endTime = Calendar.getInstance(TimeZone.getDefault());
		endTime.add(Calendar.DAY_OF_MONTH, Integer.parseInt(preferenceEventDays));
		endTime.set(Calendar.HOUR_OF_DAY, 23);
		endTime.set(Calendar.MINUTE, 59);
		endTime.set(Calendar.SECOND, 59);

		Cursor cur = CalendarUtils.queryEvents(c, startTime.getTimeInMillis(), endTime.getTimeInMillis());
		
		//clear previous events in the agenda
		expanded_view.removeAllViews(R.id.linearLayout1);
		expanded_view.removeAllViews(R.id.linearLayout2);
		expanded_view.removeAllViews(R.id.linearLayout3);

		// Each pass handles one cursor row; a row from a hidden calendar or a past event decrements i
		// so it takes no slot, and the loop still ends once the cursor runs out.
		for (int i = 0; i < 4; i++) {
			if ((cur != null) && (cur.moveToNext())) {

				// The first column is made visible as soon as any row is read, even if that row is
				// skipped afterwards.
				expanded_view.setViewVisibility(R.id.linearLayout1, View.VISIBLE);
				
				String title = cur.getString(indexCol3);
				long start = cur.getLong(indexCol1);
				long end = cur.getLong(indexCol2);

				// Any flag text other than "0" counts as all-day.
				Boolean allDay = !cur.getString(3).equals("0");
				long cal_id = cur.getLong(4);

				if (CalendarUtils.isCalendarVisible(c, cal_id)) {
								
					//ALLDAY EVENT
					if (allDay) {
						// For all-day events, start and end are replaced by
						// CalendarUtils.toJulianDay results. The end passed in is one millisecond
						// before the stored end, so an end lying exactly on a boundary falls just
						// before it.
						Time gmtTime = new Time();
						start = CalendarUtils.toJulianDay(gmtTime, cur.getLong(1));
						end = CalendarUtils.toJulianDay(gmtTime, cur.getLong(2)-1);
					}
					Calendar now = Calendar.getInstance(TimeZone.getDefault());
					// Builds a year-month-day key with month (0-based in Calendar, hence +1) and
					// day zero-padded to two digits. "00".substring(0, 2 - len) yields "0" for
					// one-digit values and "" for two-digit ones, so month 3, day 5 of year Y
					// becomes Y followed by "0305". Comparing the keys as numbers therefore orders
					// days correctly.
					String nowString = "" + now.get(Calendar.YEAR) + "00".substring(0, 2 - String.valueOf(now.get(Calendar.MONTH)+1).length()) + (now.get(Calendar.MONTH)+1) + "00".substring(0, 2 - String.valueOf(now.get(Calendar.DAY_OF_MONTH)).length()) + now.get(Calendar.DAY_OF_MONTH);

					// The same day key is built for the start and then the end, both reusing the
					// shared cal.
					cal.setTimeInMillis(start);
					String startString = "" + cal.get(Calendar.YEAR) + "00".substring(0, 2 - String.valueOf(cal.get(Calendar.MONTH)+1).length()) + (cal.get(Calendar.MONTH)+1) + "00".substring(0, 2 - String.valueOf(cal.get(Calendar.DAY_OF_MONTH)).length()) + cal.get(Calendar.DAY_OF_MONTH);

					cal.setTimeInMillis(end);
					String endString = "" + cal.get(Calendar.YEAR) + "00".substring(0, 2 - String.valueOf(cal.get(Calendar.MONTH)+1).length()) + (cal.get(Calendar.MONTH)+1) + "00".substring(0, 2 - String.valueOf(cal.get(Calendar.DAY_OF_MONTH)).length()) + cal.get(Calendar.DAY_OF_MONTH);


					// Events whose end day is before today are skipped and take no slot.
					if (Long.parseLong(endString) >= Long.parseLong(nowString)) {
						
						// Each row is three text cells plus two borders. The borders are added
						// before the time and title cells to separate columns 2 and 3 from their
						// left neighbours.
						RemoteViews tv1 = new RemoteViews(c.getPackageName(), R.layout.agenda_item_col1textview);
						RemoteViews tv2 = new RemoteViews(c.getPackageName(), R.layout.agenda_item_col2textview);
						RemoteViews tv3 = new RemoteViews(c.getPackageName(), R.layout.agenda_item_col3textview);
						RemoteViews border1 = new RemoteViews(c.getPackageName(), R.layout.agenda_item_border);
						RemoteViews border2 = new RemoteViews(c.getPackageName(), R.layout.agenda_item_border);

						// Text size is set by naming the view's setTextSize setter.
						tv1.setFloat(R.id.text, "setTextSize", 11);
						tv2.setFloat(R.id.text, "setTextSize", 11);
						tv3.setFloat(R.id.text, "setTextSize", 11);

						tv1.setTextColor(R.id.text, preferenceNotificationCalendarTextColor);
						tv2.setTextColor(R.id.text, preferenceNotificationCalendarTextColor);
						tv3.setTextColor(R.id.text, preferenceNotificationCalendarTextColor);

						tv1.setTextViewText(R.id.text, "");
						tv2.setTextViewText(R.id.text, "");
						tv3.setTextViewText(R.id.text, "");

						expanded_view.addView(R.id.linearLayout1, tv1);
						expanded_view.addView(R.id.linearLayout2, border1);
						expanded_view.addView(R.id.linearLayout2, tv2);
						expanded_view.addView(R.id.linearLayout3, border2);
						expanded_view.addView(R.id.linearLayout3, tv3);
						
						// Today's events, where today lies between the start day and end day
						// inclusive, are recoloured in preferenceColorOfMarks. Otherwise the base
						// text colour stays.
						if((Long.parseLong(startString) <= Long.parseLong(nowString)) && (Long.parseLong(endString) >= Long.parseLong(nowString))) { // Event takes place today:
							tv1.setTextColor(R.id.text, preferenceColorOfMarks);
							tv2.setTextColor(R.id.text, preferenceColorOfMarks);
							tv3.setTextColor(R.id.text, preferenceColorOfMarks);
						} else {
							tv1.setTextColor(R.id.text, preferenceNotificationCalendarTextColor);
							tv2.setTextColor(R.id.text, preferenceNotificationCalendarTextColor);
							tv3.setTextColor(R.id.text, preferenceNotificationCalendarTextColor);
						}
						
						tv3.setTextViewText(R.id.text, title);

						// Whole days between start and end, from dividing the millisecond
						// difference by 86,400,000. A 36-hour event gives 1 and is treated as
						// multi-day, while a 23-hour event gives 0.
						long days = (long) Math.floor((end-start) / (1000 * 60 * 60 * 24));
						
						// cal was last moved to the end while building endString, so it is set
						// back to the start here.
						cal.setTimeInMillis(start);
						
						if (days > 0) { // More than one day:
							// Timed multi-day event: the first row shows the start date with "→
							// start time", and a second row shows the end date with "← end time".
							// Both rows are added in the same loop pass, so together they use one
							// of the four event slots.
							if (!allDay) { // Normal event
								tv1.setTextViewText(R.id.text, CalendarUtils.formatAgendaDate(c, cal.getTime()));
								tv2.setTextViewText(R.id.text, "→ " + dformat.format(cal.getTime()));

								// Fresh views for the second row. Its title cell stays empty, so
								// the title appears only once.
								tv1 = new RemoteViews(c.getPackageName(), R.layout.agenda_item_col1textview);
								tv2 = new RemoteViews(c.getPackageName(), R.layout.agenda_item_col2textview);
								tv3 = new RemoteViews(c.getPackageName(), R.layout.agenda_item_col3textview);
								border1 = new RemoteViews(c.getPackageName(), R.layout.agenda_item_border);
								border2 = new RemoteViews(c.getPackageName(), R.layout.agenda_item_border);

								tv1.setTextColor(R.id.text, preferenceNotificationCalendarTextColor);
								tv2.setTextColor(R.id.text, preferenceNotificationCalendarTextColor);
								tv3.setTextColor(R.id.text, preferenceNotificationCalendarTextColor);
								
								tv1.setTextViewText(R.id.text, "");
								tv2.setTextViewText(R.id.text, "");
								tv3.setTextViewText(R.id.text, "");

								expanded_view.addView(R.id.linearLayout1, tv1);
								expanded_view.addView(R.id.linearLayout2, border1);
								expanded_view.addView(R.id.linearLayout2, tv2);
								expanded_view.addView(R.id.linearLayout3, border2);
								expanded_view.addView(R.id.linearLayout3, tv3);
								
								if((Long.parseLong(startString) <= Long.parseLong(nowString)) && (Long.parseLong(endString) >= Long.parseLong(nowString))) { // Event takes place today:
									tv1.setTextColor(R.id.text, preferenceColorOfMarks);
									tv2.setTextColor(R.id.text, preferenceColorOfMarks);
									tv3.setTextColor(R.id.text, preferenceColorOfMarks);
								} else {
									tv1.setTextColor(R.id.text, preferenceNotificationCalendarTextColor);
									tv2.setTextColor(R.id.text, preferenceNotificationCalendarTextColor);
									tv3.setTextColor(R.id.text, preferenceNotificationCalendarTextColor);
								}

								// Switching cal to the end gives the second row its end date and
								// end time.
								cal.setTimeInMillis(end);
								
								tv1.setTextViewText(R.id.text, CalendarUtils.formatAgendaDate(c, cal.getTime()));
								tv2.setTextViewText(R.id.text, "← " + dformat.format(cal.getTime()));

							} else {
								// All-day multi-day event: a single row with the start date and "↔
								// end date".
								tv1.setTextViewText(R.id.text, CalendarUtils.formatAgendaDate(c, cal.getTime()));

								cal.setTimeInMillis(end);

								
								tv2.setTextViewText(R.id.text, "↔ " + CalendarUtils.formatAgendaDate(c, cal.getTime()));
							}
						} else {
							tv1.setTextViewText(R.id.text, CalendarUtils.formatAgendaDate(c, cal.getTime()));

							// Single-day timed event: shows "start-end" when
							// calendars_AgendaShowEndTime is on (default true), otherwise only the
							// start time.
							if (!allDay) { // Event lasts less than one day
								if (preferenceAgendaShowEndTime) {
									String s = dformat.format(cal.getTime());
									cal.setTimeInMillis(end);
									s += "-" + dformat.format(cal.getTime());
									tv2.setTextViewText(R.id.text, s);
								} else {
									tv2.setTextViewText(R.id.text, dformat.format(cal.getTime()));
								}

							} else { // All-day event
								// Single-day all-day event: the allday string resource replaces
								// any time.
								tv2.setTextViewText(R.id.text, c.getString(R.string.allday));
							}
						}
					} else
						i--;
				} else  {
					i--;
				}
			}
		}
		// The cursor is closed after the loop whether or not it was read to the end.
		if (cur != null) cur.close();
		
        // Create an Intent to launch Activity
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ActivityDayView.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // FLAG_UPDATE_CURRENT makes request code 0 reuse one PendingIntent and update it, instead
        // of creating another.
        expanded_view.setOnClickPendingIntent(R.id.linearLayoutUpcoming, pendingIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The notification is rebuilt on every start request; the return value is Service's
		// default.
		this.showNotification();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only ever started.
		return null;
	}
}
