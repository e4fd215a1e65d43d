/*
 * Downloads a 16-day daily weather forecast and shows the entry for the day that the day view is
 * currently displaying. doInBackground runs loadWeather off the UI thread. loadWeather builds the
 * request from the unit, language and position preferences, saves the raw JSON in the WIDGET_DATA
 * shared preferences and records the outcome in the activity's weatherVisible flag. onPostExecute
 * then runs showWeather on the UI thread, which reads that flag and the saved JSON back, so the
 * two phases share results only through that state. Download and JSON parsing failures end in a
 * message in the weather panel, and the panel is then faded in.
 */
package com.tg.calendarnoteswidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descarga la información del tiempo a través de Internet (openweathermap.org)
 * Params, Progress, Result
 */

public class WeatherLoader extends AsyncTask<Void, Void, Void> {
    /**
     * Activity whose views, preferences and weatherVisible flag both phases read or write.
     */
    final ActivityDayView dayView;

    public WeatherLoader(ActivityDayView av)
    {
        this.dayView = av;
    }

    /**
     * Esta función ocurre en un hilo de ejecución separado. Descarga la información del tiempo
     * @param params
     * @return
     */
    protected Void loadWeather(Void... params) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dayView.getApplicationContext());
        String weatherUnit = prefs.getString("weather_unit", "C");
        // The language parameter comes from the current locale so that the returned descriptions
        // match the user's language.
        String langParameter = "&lang=" + dayView.getResources().getConfiguration().locale.getLanguage();

        // Ubicación del usuario: automática o manual
        Boolean weatherPositionAuto = prefs.getBoolean("weather_position_auto", true);
        // No units parameter is sent for a stored unit other than C or F.
        String unitsParameter = "";
        if (weatherUnit.equalsIgnoreCase("C"))
            // Grados Celsius
            unitsParameter = "&units=metric";
        else if (weatherUnit.equalsIgnoreCase("F"))
            // Grados Fahrenheit
            unitsParameter = "&units=imperial";

        String urlParameters;
        // Manual position sends the stored city id; -1 is sent when none has been saved.
        if (weatherPositionAuto == false)
        {
            // Ubicación del tiempo: automática (desde los últimos datos de ubicación conocidos) o ciudad en concreto (cityID)
            int cityID = prefs.getInt("weather_position_manual_locationID", -1);
            urlParameters = "&id=" + cityID;
        }
        else
        {
            // Automatic position uses the last known location and does not wait for a new fix.
            LocationManager locationManager = (LocationManager) dayView.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

            double lat, lon;
            // -1 stays as the coordinate when no provider or no last known location exists, and then
            // no weather is fetched.
            lat = lon = -1;
            Criteria criteria = new Criteria();
            // Only enabled providers are considered first; if that gives no location or a zero
            // coordinate, the best provider is chosen again whether or not it is enabled.
            String bestProvider = locationManager.getBestProvider(criteria, true);
            if (bestProvider != null) {
                Location location = locationManager.getLastKnownLocation(bestProvider);
                if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0)
                {
                    // Intentar por otro proveedor
                    bestProvider = locationManager.getBestProvider(criteria, false);
                    location = locationManager.getLastKnownLocation(bestProvider);
                }

                if (location != null) {
                    lat = location.getLatitude();
                    lon = location.getLongitude();
                }
            }

            // Returns before any network request, and weatherVisible false makes showWeather show
            // the download error message.
            if (lat == -1 && lon == -1) {
                dayView.weatherVisible = false;
                return null;
            }
            urlParameters = "&lat=" + lat + "&lon=" + lon;
        }

        // Cargar la información del tiempo desde el servidor
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        String APIKEY = "?APPID=YOUR_OPENWEATHERMAP_API_KEY";
        // The key string starts the query with ?, so every later parameter is joined with &.
        // cnt=16 asks for sixteen daily entries in JSON.
        String apiURL = "http://api.openweathermap.org/data/2.5/forecast/daily" + APIKEY + "&cnt=16&mode=json" + urlParameters + unitsParameter + langParameter;
        HttpGet httpGet = new HttpGet(apiURL);
        try{
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only a 200 response body is read. Its lines are joined without separators, which
            // JSON parsing does not need.
            if(statusCode == 200){
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while((line = reader.readLine()) != null){
                    builder.append(line);
                }
                reader.close();
            } else {
                // Any other status leaves the builder empty, so the step below also reports
                // failure.
                dayView.weatherVisible = false;
            }
        }catch(Exception e){
            // Network or read errors are swallowed here so that onPostExecute still runs and shows
            // the error message.
            dayView.weatherVisible = false;
            e.printStackTrace();
        }
        // The client is created on each call, so its connections are shut down after both success
        // and failure.
        client.getConnectionManager().shutdown();

        // Guardar el objeto en SharedPreferences (o marcar el error leyendo la información del tiempo)
        try {
            // An empty body means nothing was downloaded, so the previously saved forecast is left
            // untouched and marked as not visible.
            if (builder.toString().length() > 0) {
                // Guardar el objeto en SharedPreferences
                SharedPreferences.Editor editor = dayView.getSharedPreferences("WIDGET_DATA", 0).edit();
                // The save time in milliseconds is stored alongside the JSON, and commit writes
                // both synchronously on this background thread.
                editor.putLong("FORECAST_5days_refreshDate", (new Date()).getTime());
                editor.putString("FORECAST_5days_jsonObject", builder.toString());
                editor.commit();
                // This is the only place the flag becomes true, so showWeather parses saved JSON
                // only after a fresh successful download.
                dayView.weatherVisible = true;
            }
            else {
                dayView.weatherVisible = false;
            }
        }
        catch(Exception ex)
        {
            dayView.weatherVisible = false;
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Mostrar la información del tiempo, se ejecuta después de haberla descargado
     * @param result
     */
    protected void showWeather(Void result) {
        try {
            if (dayView.weatherVisible)
            {
                // Carga el objeto JSON desde las SharedPreferences
                SharedPreferences prefs = dayView.getSharedPreferences("WIDGET_DATA", 0);
                // The JSON is read back from preferences rather than passed as the task result,
                // which is why the result type is Void.
                JSONObject jsonObject = new JSONObject(prefs.getString("FORECAST_5days_jsonObject", null));
                JSONArray jsonArray = jsonObject.getJSONArray("list");

                Boolean foundForecast = false;
                for(int i=0; i < jsonArray.length(); i++)
                {
                    // Each forecast's dt is in seconds and is multiplied by 1000. Both dates are
                    // formatted as day.month.year in the default time zone, so a forecast matches
                    // when it falls on the same calendar day as currentTime, whatever its hour.
                    JSONObject jsonObjectDay = jsonArray.getJSONObject(i);
                    // TimeStamp de la previsión, en segundos
                    long timeStamp = jsonObjectDay.getLong("dt");
                    // Si la previsión no es para el día que se muestra, continuar con la siguiente previsión
                    if (!(new SimpleDateFormat("dd.MM.yyyy")).format(new Date(timeStamp * (long) 1000)).equals((new SimpleDateFormat("dd.MM.yyyy")).format(new Date(dayView.currentTime))))
                        continue;

                    // Mostrar los datos de este día
                    dayView.showWeather(jsonArray.getJSONObject(i));
                    // Only the first matching entry is shown.
                    foundForecast = true;
                    break;
                }

                // A successful download that does not cover the shown day reports that the
                // forecast is not yet available, instead of a download error.
                if (foundForecast == false)
                {
                    // Mostrar los avisos en la aplicación
                    ImageView imgWeather = (ImageView) dayView.findViewById(R.id.imgWeather);
                    ImageView imgWeatherRain = (ImageView) dayView.findViewById(R.id.imgWeatherSymbolRain);
                    ImageView imgWeatherWind = (ImageView) dayView.findViewById(R.id.imgWeatherSymbolWind);
                    TextView txtWeatherTitle = (TextView) dayView.findViewById(R.id.txtWeatherTitle);
                    TextView txtWeatherTemperature = (TextView) dayView.findViewById(R.id.txtWeatherTemperature);
                    TextView txtWeatherRain = (TextView) dayView.findViewById(R.id.txtWeatherRain);
                    TextView txtWeatherWind = (TextView) dayView.findViewById(R.id.txtWeatherWind);
                    imgWeather.setImageDrawable(null);
                    imgWeatherRain.setVisibility(View.GONE);
                    imgWeatherWind.setVisibility(View.GONE);
                    txtWeatherTitle.setText(dayView.getString(R.string.NoWeatherData));
                    txtWeatherTemperature.setText(dayView.getString(R.string.NoWeatherForecastNotYetAvailable));
                    txtWeatherRain.setText("");
                    txtWeatherWind.setText("");
                }
            }
            else
            {
                // Mostrar los avisos en la aplicación
                ImageView imgWeather = (ImageView) dayView.findViewById(R.id.imgWeather);
                // The download or location step failed, so the panel is cleared and shows the
                // download error text.
                ImageView imgWeatherRain = (ImageView) dayView.findViewById(R.id.imgWeatherSymbolRain);
                ImageView imgWeatherWind = (ImageView) dayView.findViewById(R.id.imgWeatherSymbolWind);
                TextView txtWeatherTitle = (TextView) dayView.findViewById(R.id.txtWeatherTitle);
                TextView txtWeatherTemperature = (TextView) dayView.findViewById(R.id.txtWeatherTemperature);
                TextView txtWeatherRain = (TextView) dayView.findViewById(R.id.txtWeatherRain);
                TextView txtWeatherWind = (TextView) dayView.findViewById(R.id.txtWeatherWind);
                imgWeather.setImageDrawable(null);
                imgWeatherRain.setVisibility(View.GONE);
                imgWeatherWind.setVisibility(View.GONE);
                txtWeatherTitle.setText(dayView.getString(R.string.NoWeatherData));
                txtWeatherTemperature.setText(dayView.getString(R.string.NoWeatherForecastDownloadError));
                txtWeatherRain.setText("");
                txtWeatherWind.setText("");
            }
        }
        catch (JSONException ex)
        {
            // Mostrar los avisos en la aplicación
            ImageView imgWeather = (ImageView) dayView.findViewById(R.id.imgWeather);
            // A response without the expected list or dt fields is reported like a failed
            // download.
            ImageView imgWeatherRain = (ImageView) dayView.findViewById(R.id.imgWeatherSymbolRain);
            ImageView imgWeatherWind = (ImageView) dayView.findViewById(R.id.imgWeatherSymbolWind);
            TextView txtWeatherTitle = (TextView) dayView.findViewById(R.id.txtWeatherTitle);
            TextView txtWeatherTemperature = (TextView) dayView.findViewById(R.id.txtWeatherTemperature);
            TextView txtWeatherRain = (TextView) dayView.findViewById(R.id.txtWeatherRain);
            TextView txtWeatherWind = (TextView) dayView.findViewById(R.id.txtWeatherWind);
            imgWeather.setImageDrawable(null);
            imgWeatherRain.setVisibility(View.GONE);
            imgWeatherWind.setVisibility(View.GONE);
            txtWeatherTitle.setText(dayView.getString(R.string.NoWeatherData));
            txtWeatherTemperature.setText(dayView.getString(R.string.NoWeatherForecastDownloadError));
            txtWeatherRain.setText("");
            txtWeatherWind.setText("");

            ex.printStackTrace();
        }

        // Animación
        Animation fadeIn = AnimationUtils.loadAnimation(dayView.weatherLayout.getContext(), R.anim.fadein);
        // Runs after either branch, so the panel fades in with either a forecast or a message.
        dayView.weatherLayout.startAnimation(fadeIn);

        dayView.weatherLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on a worker thread, so loadWeather must not touch views; only the flag and
        // preferences are written there.
        return loadWeather(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after loadWeather has returned, which lets showWeather update the
        // views.
        showWeather(result);
    }
}
