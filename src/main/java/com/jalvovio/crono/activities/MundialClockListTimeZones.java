package com.jalvovio.crono.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.search.MySuggestionProvider;

import java.util.ArrayList;
import java.util.TimeZone;

import net.simonvt.widget.R;

/**
 * Pick list of TimeZone.getAvailableIDs(). The pick goes back as the int extra "position", its
 * index in that array, also when a search query has filtered the list.
 */
public class MundialClockListTimeZones extends ListActivity {

	// Index in getAvailableIDs() of each row shown.
	ArrayList<Integer> positions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (TimeHelper.getTP(this).getTheme()) {
			setTheme(R.style.MyTheme);
		} else {
			setTheme(R.style.MyTheme_Light);
		}
		super.onCreate(savedInstanceState);
		// Typing on the list starts a search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		showZones(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// singleTop: a search from this screen arrives here.
		super.onNewIntent(intent);
		setIntent(intent);
		showZones(intent);
	}

	/**
	 * Lists every zone, or with a search intent only the zones whose ID contains the query
	 * (case and "_" against " " ignored), and saves the query as a recent suggestion.
	 */
	private void showZones(Intent intent) {
		String filter = "";
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			new SearchRecentSuggestions(this, MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE).saveRecentQuery(query, null);
			if (query != null)
				filter = query.trim().toLowerCase().replace('_', ' ');
		}

		String[] ids = TimeZone.getAvailableIDs();
		ArrayList<String> shown = new ArrayList<String>();
		positions = new ArrayList<Integer>();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].toLowerCase().replace('_', ' ').contains(filter)) {
				shown.add(ids[i]);
				positions.add(i);
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shown));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		data.putExtra("position", positions.get(position).intValue());
		setResult(RESULT_OK, data);
		finish();
	}
}
