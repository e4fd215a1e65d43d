/*
 * Runs the whole app once under Robolectric, with native graphics so the screenshots hold real
 * pixels. Widget providers are found by querying the app's receivers for the widget update action
 * with meta-data. Each provider's info XML gives the initial layout and the minimum height used to
 * place and render it. The launcher intent then starts ActivityDayView, and the test waits for its
 * weather area before laying out and capturing the window.
 */
package com.tg.calendarnoteswidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.CalendarProviderStandIn;
import standin.WeatherServiceStandIn;

/**
 * The start: runs the app under Robolectric as Android would. It registers the calendar stand-in
 * filled from stubs/calendar-data.txt, starts the weather stand-in, places every widget provider
 * of the manifest, starts the launcher activity, prints what each shows and saves a screenshot of
 * each under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Host.registerCalendarProvider();
        CalendarProviderStandIn.load(Host.app().getContentResolver(), new File("stubs/calendar-data.txt"));
        WeatherServiceStandIn.start(80);
        Host.locate(52.52, 13.40);
        File out = new File("target/screenshots");

        Intent update = new Intent("android.appwidget.action.APPWIDGET_UPDATE").setPackage(Host.app().getPackageName());
        for (ResolveInfo receiver : Host.app().getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            // The receiver's class name is loaded as the provider class; the cast is unchecked,
            // hence the suppression.
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) Class.forName(receiver.activityInfo.name);
            // The meta-data holds the resource id of the provider's info XML.
            int info = receiver.activityInfo.metaData.getInt("android.appwidget.provider");
            XmlResourceParser parser = Host.app().getResources().getXml(info);
            // Skips ahead to the first start tag, the root element whose attributes are read next.
            while (parser.next() != XmlResourceParser.START_TAG) {
            }
            // Gives 0 when the attribute is absent.
            int layout = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
            // The unit suffix and a trailing ".0" are stripped before parsing, so "110.0dip"
            // becomes 110. The cast truncates only the density, so a density of 1.5 multiplies by
            // 1.
            int minHeight = (int) Host.app().getResources().getDisplayMetrics().density * Integer.parseInt(parser.getAttributeValue("http://schemas.android.com/apk/res/android", "minHeight").replace("dip", "").replace("dp", "").replaceAll("\\.0$", ""));
            int id = Host.place(provider, layout);
            // The height is twice the minimum but at least 160: a minimum of 40 gives 80, which is
            // raised to 160.
            View view = Host.widgetView(id, 720, Math.max(minHeight * 2, 160));
            String name = provider.getSimpleName();
            System.out.println(name + " shows: " + Host.texts(view));
            Host.screenshot(view, new File(out, name + ".png"));
        }

        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        ActivityController<ActivityDayView> controller = Robolectric.buildActivity(ActivityDayView.class, launch).setup();
        ActivityDayView dayView = controller.get();
        // Waits at most 100 rounds of 50 ms, about five seconds, idling the main looper so the
        // weather result can show. It moves on even if the layout never becomes visible.
        for (int i = 0; i < 100 && dayView.weatherLayout.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = dayView.getWindow().getDecorView();
        Host.layout(root, 720, 1280);
        System.out.println("ActivityDayView shows: " + Host.texts(root));
        Host.screenshot(root, new File(out, "ActivityDayView.png"));
        WeatherServiceStandIn.stop();
    }
}
