/*
 * Runs the city search off the main thread. doInBackground fetches the OpenWeatherMap find results
 * for the query and returns their list array, or an empty array on any failure. onPostExecute runs
 * on the main thread and fills the activity's listCities with "name, country" lines. The click
 * listener keeps the same array, so a row's position leads straight to the city whose id it stores
 * before closing the activity.
 */
package com.tg.calendarnoteswidget;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searches the weather service for cities matching the query, lists them in the search screen,
 * and stores the picked city's id under weather_position_manual_locationID.
 */
class WeatherCitySearchTask extends AsyncTask<Void, Void, JSONArray> {
    final ActivitySettingsCitySearch activity;
    final String query;

    WeatherCitySearchTask(ActivitySettingsCitySearch activity, String query) {
        this.activity = activity;
        this.query = query;
    }

    @Override
    protected JSONArray doInBackground(Void... params) {
        StringBuilder builder = new StringBuilder();
        try {
            HttpClient client = new DefaultHttpClient();
            // The query is URL-encoded as UTF-8 so that spaces and non-ASCII letters reach the
            // server intact.
            String apiURL = "http://api.openweathermap.org/data/2.5/find?APPID=YOUR_OPENWEATHERMAP_API_KEY&type=like&mode=json&q=" + URLEncoder.encode(query, "UTF-8");
            HttpResponse response = client.execute(new HttpGet(apiURL));
            // A reply other than 200 leaves the buffer empty, so parsing throws and the catch
            // returns an empty list.
            if (response.getStatusLine().getStatusCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null)
                    builder.append(line);
            }
            // A reply without a list key also ends in the catch.
            return new JSONObject(builder.toString()).getJSONArray("list");
        } catch (Exception e) {
            // The method never returns null, so onPostExecute can call length unchecked; on
            // failure the list simply shows no rows.
            return new JSONArray();
        }
    }

    @Override
    protected void onPostExecute(final JSONArray cities) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.optJSONObject(i);
            // For example, {"name":"Berlin","sys":{"country":"DE"}} shows as "Berlin, DE".
            names.add(city.optString("name") + ", " + city.optJSONObject("sys").optString("country"));
        }
        ListView list = (ListView) activity.findViewById(R.id.listCities);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes the same array the names came from. optInt gives 0 when
                // a city has no id.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("weather_position_manual_locationID", cities.optJSONObject(position).optInt("id")).commit();
                activity.finish();
            }
        });
    }
}
