/*
 * Checks the ongoing agenda notification end to end under Robolectric. setUp fills the calendar
 * through Host, adds one more event and keeps the NotificationManager, whose shadow lists what was
 * posted. The test enables the notification in the default preferences, delivers a boot broadcast
 * and runs the services it started, then inflates the posted content view to read its rows and
 * colours. It ends by flipping settings through ActivitySettings and running started services
 * after each change, so each reading of the notification depends on the services the step before
 * it started.
 */
package com.tg.calendarnoteswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CalendarProviderStandIn;

/** The agenda notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    NotificationManager manager;

    @Before
    public void setUp() {
        Host.fillCalendar();
        // Calendar 1 gets "Later" from Host.at(8, 8) to Host.at(8, 9); the test expects it as the
        // last title, after the trip.
        CalendarProviderStandIn.insertEvent(Host.app().getContentResolver(), 1, "Later", Host.at(8, 8), Host.at(8, 9), false, false);
        manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The broadcast is limited to the app's package. Idling the main looper delivers it to the
     * receivers, and only then are the services they start recorded, so runStartedServices has to
     * come last.
     */
    static void boot() throws Exception {
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Host.app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Host.runStartedServices();
    }

    @Test
    public void bootPostsTheAgendaAndTheSettingOffRemovesIt() throws Exception {
        // commit writes synchronously, so the boot receiver and the service read both values;
        // 0xff336699 is the colour checked on the last row below.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("general_NotificationCalendar", true).putInt("general_NotificationCalendarTextColor", 0xff336699).commit();
        boot();
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // No icon-visibility preference is set at this point, which gives PRIORITY_MIN.
        assertEquals("the icon is hidden by default", Notification.PRIORITY_MIN, notification.priority);

        // The RemoteViews are applied to a real view and laid out at 600 by 300 so their texts and
        // colours can be read.
        View content = notification.contentView.apply(Host.app(), null);
        Host.layout(content, 600, 300);
        ViewGroup titles = (ViewGroup) content.findViewById(R.id.linearLayout3);
        assertEquals(List.of("Meeting", "Holiday", "Trip", "Later"), Host.texts(titles));
        // Children of the title column alternate a border view and a text view, so index 1 is the
        // first row's text, Meeting.
        TextView meeting = (TextView) titles.getChildAt(1);
        assertEquals("today's event in the marks colour", 0xff97bf0d, meeting.getCurrentTextColor());
        // The last child is the text of "Later", which takes the configured text colour instead of
        // the marks colour.
        assertEquals(0xff336699, ((TextView) titles.getChildAt(titles.getChildCount() - 1)).getCurrentTextColor());
        List<String> times = Host.texts(content.findViewById(R.id.linearLayout2));
        String start = DateFormat.getTimeInstance(DateFormat.SHORT).format(Host.at(2, 9));
        String end = DateFormat.getTimeInstance(DateFormat.SHORT).format(Host.at(4, 17));
        assertTrue("the three-day trip takes a start and an end row", times.contains("\u2192 " + start) && times.contains("\u2190 " + end));

        // The shadow records the intent this click starts instead of launching the activity.
        content.findViewById(R.id.linearLayoutUpcoming).performClick();
        assertEquals(ActivityDayView.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("general_NotificationCalendarIconVisible")).setChecked(true);
        Host.runStartedServices();
        assertEquals("a visible icon", Notification.PRIORITY_MAX, shadowOf(manager).getAllNotifications().get(0).priority);
        ((CheckBoxPreference) settings.findPreference("general_NotificationCalendar")).setChecked(false);
        Host.runStartedServices();
        assertTrue("turning the setting off runs the service again, which removes it", shadowOf(manager).getAllNotifications().isEmpty());
    }
}
