/*
 * Searches for a city by name. onCreateOptionsMenu wires the toolbar's search view, opens it
 * expanded with a submit button and makes this activity its listener. Each submitted query starts
 * a new WeatherCitySearchTask with this activity and the query text.
 */
package com.tg.calendarnoteswidget;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class ActivitySettingsCitySearch extends Activity implements SearchView.OnQueryTextListener {
	private SearchView searchView;

	@Override
	public boolean onQueryTextSubmit(String query) {
		new WeatherCitySearchTask(this, query).execute();
	    // Returning true marks the submit as handled, so SearchView does not run its own default
	    // search action.
	    return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing alone does nothing; only a submitted query is searched.
		return false;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_settings_city_search);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.activity_settings_city_search, menu);
        
		MenuItem searchItem = menu.findItem(R.id.action_search_city);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setOnQueryTextListener(this);
	    // The view is shown expanded rather than as an icon, so the field is ready for input at
	    // once.
	    searchView.setIconified(false);		
		searchView.setSubmitButtonEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn;

        switch (item.getItemId()) {
            case R.id.action_search_city:
                // The search item is consumed here, because its action view does the work.
                bReturn = true;
                break;
            default:
                bReturn = super.onOptionsItemSelected(item);
        }

        return bReturn;
    }
}
