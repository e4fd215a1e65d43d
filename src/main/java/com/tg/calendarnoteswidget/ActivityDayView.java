/*
 * Shows one day: a date header, the day's events loaded by EventLoader, and a weather panel filled
 * by showWeather. currentTime holds the shown day, and the arrow buttons move it by one day
 * through a two-stage animation chained in onAnimationEnd. animationState records which stage just
 * ended, and isAnimating blocks a second step while one is running. loadDay redraws the header,
 * reloads the events and starts a new weather load. onCreate registers a preference listener and a
 * content observer on the calendar's event URI, and onDestroy releases both; any preference change
 * reloads the weather.
 */
package com.tg.calendarnoteswidget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tg.calendarnoteswidget.gesture.SwipeGestureListener;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDayView extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, Animation.AnimationListener {
	Toolbar toolbar;
    RelativeLayout headerLayout;
    ScrollView scrollView;
    private TextView dayNameText;
    TextView dayText;
    TextView monthYearText;
    RelativeLayout fabLayout;
    SwipeGestureListener touchListener;
    LinearLayout dateHeaderLayout, listLayout;
    RelativeLayout weatherLayout;
    private CalendarObserver observer = null;
    
    long currentTime;
    /**
     * animationState holds animation resource ids used as stage markers; the scroll_in_from_* ids
     * are only compared, never loaded.
     */
    int pendingCount = 0, animationState = 0;

    boolean isAnimating = false;
	boolean weatherVisible = true;

    /**
     * Expects one forecast entry with temp.min, temp.max, weather[0].icon and
     * weather[0].description, plus optional speed, rain or snow. A missing required key throws
     * JSONException to the caller, while a missing speed, or missing rain and snow, only hides
     * that line.
     */
    void showWeather(JSONObject obj) throws JSONException {
        DecimalFormat twoDForm = new DecimalFormat("#,##0.00");
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String windSpeedUnit = sharedPref.getString("windspeed_unit", "ms");
        String tempUnit = sharedPref.getString("weather_unit", "C");

        JSONObject tempJson = obj.getJSONObject("temp");
        // Rounded to whole degrees, so 12.5 becomes 13 and -0.4 becomes 0. The unit preference
        // only picks the label; no temperature is converted here.
        String minTemp = String.valueOf((int)Math.round(tempJson.getDouble("min")));
        String maxTemp = String.valueOf((int)Math.round(tempJson.getDouble("max")));

        JSONObject weatherJson = obj.getJSONArray("weather").getJSONObject(0);
        String icon = weatherJson.getString("icon");
        // Looks up a drawable whose name is built from the icon code; getIdentifier returns 0 when
        // no such drawable exists.
        int resId = getResources().getIdentifier("android_weather" + icon, "drawable", getPackageName());
        String description = weatherJson.getString("description");

        ImageView imgWeather = (ImageView) this.findViewById(R.id.imgWeather);
        ImageView imgWeatherSymbolRain = (ImageView) this.findViewById(R.id.imgWeatherSymbolRain);
        ImageView imgWeatherSymbolWind = (ImageView) this.findViewById(R.id.imgWeatherSymbolWind);

        TextView txtWeatherTitle = (TextView) this.findViewById(R.id.txtWeatherTitle);
        TextView txtWeatherTemperature = (TextView) this.findViewById(R.id.txtWeatherTemperature);
        TextView txtWeatherWind = (TextView) this.findViewById(R.id.txtWeatherWind);
        TextView txtWeatherRain = (TextView) this.findViewById(R.id.txtWeatherRain);

        // Both symbols are made visible first, because an earlier call may have hidden them in the
        // catch blocks below.
        imgWeatherSymbolRain.setVisibility(View.VISIBLE);
        imgWeatherSymbolWind.setVisibility(View.VISIBLE);

        String strTempUnit = "C";
        if (tempUnit.equalsIgnoreCase("F")) {
        	strTempUnit = "F";
        } else if (tempUnit.equalsIgnoreCase("K")) {
        	strTempUnit = "K";
        } 

        String strWindUnit = "m/s";
        if (windSpeedUnit.equalsIgnoreCase("kmh")) {
        	strWindUnit = "km/h";
        } else if (windSpeedUnit.equalsIgnoreCase("mph")) {
        	strWindUnit = "mph";
        } 

        // Wind speed comes in m/s (in mph with Fahrenheit, units=imperial) and is scaled: 5 m/s
        // shows as 18.00 km/h or 11.18 mph.
        double windSpeedConversionValue = 1;
        if (windSpeedUnit.equalsIgnoreCase("kmh")) {
        	windSpeedConversionValue = 3.6;
        } else if (windSpeedUnit.equalsIgnoreCase("mph")) {
        	windSpeedConversionValue = 2.2369362920544;
        } 
        // With F and the mph setting the factor is 1, so 10 shows as 10.00 mph. With F and the m/s
        // default the factor is 1/2.2369, so 10 shows as 4.47 m/s.
        if (tempUnit.equalsIgnoreCase("F")) {
        	windSpeedConversionValue /= 2.2369362920544;
        }
        
        imgWeather.setImageResource(resId);
        txtWeatherTitle.setText(description);
        txtWeatherTemperature.setText(minTemp + "/" + maxTemp + "\u00b0" + strTempUnit);
        try {
            txtWeatherWind.setText(twoDForm.format(windSpeedConversionValue * obj.getDouble("speed")) + " " + strWindUnit);
        } catch (JSONException e) {
            txtWeatherWind.setText("");
            imgWeatherSymbolWind.setVisibility(View.GONE);
        }

        try {
            // Rain is shown if present, otherwise snow in the same unit; with neither key the line
            // and its symbol are hidden.
            txtWeatherRain.setText(twoDForm.format(obj.getDouble("rain")) + " l/m\u00b2");
        } catch (JSONException e) {
            try {
                txtWeatherRain.setText(twoDForm.format(obj.getDouble("snow")) + " l/m\u00b2");
            } catch (JSONException e1) {
                txtWeatherRain.setText("");
                imgWeatherSymbolRain.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a step to the previous day by fading out the list, whose listener runs the next stage
     * in onAnimationEnd. The weather fade has no listener, so it never reaches onAnimationEnd. The
     * call is ignored while isAnimating is set.
     */
    final void slideContentRight() {
        if (!isAnimating) {
            this.isAnimating = true;

            this.animationState = R.anim.scroll_out_to_right;
            Animation fadeInAnimation = AnimationUtils.loadAnimation(listLayout.getContext(), R.anim.fadeout);
            fadeInAnimation.setAnimationListener(this);

            listLayout.startAnimation(fadeInAnimation);

            Animation weatherFadeOutAnimation = AnimationUtils.loadAnimation(weatherLayout.getContext(), R.anim.fadeout);
            weatherLayout.startAnimation(weatherFadeOutAnimation);
            weatherLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Mirrors slideContentRight, but the chain ends one day later instead of one day earlier.
     */
    final void slideContentLeft() {
        if (!isAnimating) {
            this.isAnimating = true;

            this.animationState = R.anim.scroll_out_to_left;
            Animation fadeInAnimation = AnimationUtils.loadAnimation(listLayout.getContext(), R.anim.fadeout);
            fadeInAnimation.setAnimationListener(this);

            listLayout.startAnimation(fadeInAnimation);

            Animation weatherFadeOutAnimation = AnimationUtils.loadAnimation(weatherLayout.getContext(), R.anim.fadeout);
            weatherLayout.startAnimation(weatherFadeOutAnimation);
            weatherLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the event with ACTION_VIEW on its provider URI and adds beginTime and endTime extras,
     * read from dtstart and dtend, when the event row is found. Without a row the intent is sent
     * without those extras.
     */
    void openEvent(long eventId) {
        Uri uri = ContentUris.withAppendedId(Uri.parse(CalendarUtils.getCalendarProvider(this.getApplicationContext()).getEventUri()), eventId);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        ContentResolver cr = this.getApplicationContext().getContentResolver();
        Cursor cur = cr.query(uri, new String[]{"dtstart", "dtend"}, null, null, null);
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                intent.putExtra("beginTime", cur.getLong(cur.getColumnIndex("dtstart")));
                intent.putExtra("endTime", cur.getLong(cur.getColumnIndex("dtend")));
            }
            cur.close();
        }
        // Needed because the activity is started from the application context rather than from
        // this Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.getApplicationContext().startActivity(intent);
    }

    /**
     * Opens the calendar's edit screen for a new one-hour event on the shown day. For example, a
     * currentTime of 14:37:12 gives a begin of 14:00:00 and an end 3,600,000 ms later, at
     * 15:00:00.
     */
    public void btnAdd_Click(View v) {
    	Calendar dateTime = Calendar.getInstance(TimeZone.getDefault());
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setType(CalendarUtils.getCalendarProvider(this.getApplicationContext()).getMimeType());
        dateTime.setTimeInMillis(currentTime);
        dateTime.set(Calendar.MINUTE, 0);
        dateTime.set(Calendar.SECOND, 0);
        intent.putExtra("beginTime", dateTime.getTimeInMillis());
        intent.putExtra("endTime", dateTime.getTimeInMillis() + 60 * 60 * 1000);
        startActivity(intent);
    }

    /**
     * The left button moves to the previous day through the rightward slide.
     */
    public void btnLeft_Click(View v) {
        this.slideContentRight();
    }

    /**
     * The right button moves to the next day through the leftward slide.
     */
    public void btnRight_Click(View v) {
        this.slideContentLeft();
    }

    /**
     * Each call starts a new WeatherLoader task for this activity.
     */
    public void refreshWeather() {
    	new WeatherLoader(this).execute();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Stage one has ended, with the list faded out on the way to the next day. The list is
        // hidden, the date header slides out to the left, and stage two is marked as
        // scroll_in_from_right.
        if (animationState == R.anim.scroll_out_to_left) {
            listLayout.setVisibility(View.INVISIBLE);

            animationState = R.anim.scroll_in_from_right;
            Animation fadeInAnimation = AnimationUtils.loadAnimation(dateHeaderLayout.getContext(), R.anim.scroll_out_to_left);
            fadeInAnimation.setAnimationListener(this);

            dateHeaderLayout.startAnimation(fadeInAnimation);
        } else if (animationState == R.anim.scroll_out_to_right) {
            listLayout.setVisibility(View.INVISIBLE);

            animationState = R.anim.scroll_in_from_left;
            Animation fadeInAnimation = AnimationUtils.loadAnimation(dateHeaderLayout.getContext(), R.anim.scroll_out_to_right);
            fadeInAnimation.setAnimationListener(this);

            dateHeaderLayout.startAnimation(fadeInAnimation);
        } else if (animationState == R.anim.scroll_in_from_left) {
            // Stage two has ended. One day is 86,400,000 ms (24 × 60 × 60 × 1000), subtracted here
            // to go back or added in the next branch to go forward, and then the day is reloaded.
            currentTime -= 86400000;
            loadDay(currentTime);
        } else if (animationState == R.anim.scroll_in_from_right) {
            currentTime += 86400000;
            loadDay(currentTime);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dayview);

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        // The intent action carries the day's timestamp after the first space
        try {
            // An action "DAYVIEW 1700000000000" gives 1700000000000. With no space, indexOf
            // returns -1 and the whole action is parsed, while a null action or a non-number falls
            // to the catch and shows the current time.
            currentTime = Long.parseLong(this.getIntent().getAction().substring(this.getIntent().getAction().indexOf(" ") + 1));
        } catch (Exception e) {
            currentTime = Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        headerLayout = (RelativeLayout) findViewById(R.id.rlHeader);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        dayText = (TextView) findViewById(R.id.txt_Day);
        monthYearText = (TextView) findViewById(R.id.txt_MonthYear);
        dayNameText = (TextView) findViewById(R.id.txt_DayName);
        fabLayout = (RelativeLayout) this.findViewById(R.id.fabbutton);

        dateHeaderLayout = (LinearLayout) this.findViewById(R.id.llHeaderDate);
        listLayout = (LinearLayout) this.findViewById(R.id.llList);

        weatherLayout = (RelativeLayout) this.findViewById(R.id.rlWeather);
        weatherLayout.setTag("weather");
        weatherLayout.setClickable(true);
        weatherLayout.setVisibility(View.INVISIBLE);

        touchListener = new DayViewClickHandler(this, this);
        weatherLayout.setOnTouchListener(touchListener);
        scrollView.setOnTouchListener(touchListener);

        // An alpha of 0 makes the toolbar title fully transparent at the start.
        toolbar.setTitleTextColor(Color.argb(0, 255, 255, 255));
        toolbar.inflateMenu(R.menu.activity_day_view);

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new DayViewScrollListener(this));
        
        toolbar.setOnMenuItemClickListener(new DayViewMenuListener(this));

        this.loadDay(currentTime);

        // Any failure while registering is swallowed, which leaves the view without the calendar
        // observer.
        try
        {
        	ContentResolver cr = this.getApplicationContext().getContentResolver();

        	if (observer != null) {
        		cr.unregisterContentObserver(observer);
        	}
        	observer = new CalendarObserver(this, new Handler());
        	// With notifyForDescendants false, a change reported only on a descendant URI is not
        	// delivered.
        	cr.registerContentObserver(Uri.parse(CalendarUtils.getCalendarProvider(this.getApplicationContext()).getEventUri()), false, observer);
        } catch (Exception e) { 
        	
        }
    }

    @Override
    protected void onDestroy() {
        // What onCreate registered is released, so a closed day view no longer reloads.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (observer != null) {
            this.getApplicationContext().getContentResolver().unregisterContentObserver(observer);
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change, not only the weather units, fades out the panel and loads the weather
        // again.
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(weatherLayout.getContext(), R.anim.fadeout);
        weatherLayout.startAnimation(fadeOutAnimation);
        weatherLayout.setVisibility(View.INVISIBLE);

        refreshWeather();
    }


    /**
     * Clears the event list first so rows from the previous day do not remain. The header is
     * formatted from currentTime and the events are loaded for the argument; every call in this
     * class passes currentTime.
     */
    public void loadDay(long dateTime) {
        listLayout.removeAllViews();

        this.toolbar.setTitle(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(new Date(currentTime)));

        // "dd" gives a zero-padded day such as 05, "MMMM yyyy" the full month name and year, and
        // "EEEE" the full weekday name, all in the default locale.
        this.dayText.setText(new SimpleDateFormat("dd", Locale.getDefault()).format(new Date(currentTime)));
        this.monthYearText.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(new Date(currentTime)));
        this.dayNameText.setText(new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(currentTime)));

    	EventLoader eventLoader = new EventLoader(this, dateTime);
     	eventLoader.run();

        refreshWeather();
    }

}
