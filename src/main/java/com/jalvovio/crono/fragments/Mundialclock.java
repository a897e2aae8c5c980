/*
 * Lists world clocks kept in the database through MundialClockAdapter, which binds each row's
 * "id_city" column. On the first run it seeds one clock for the device's own time zone. Later
 * clocks come from MundialClockListTimeZones, which returns a position. Each clock is stored by
 * its index into TimeZone.getAvailableIDs() with a second value of 0, and adapter.setItems()
 * reloads the list after each insert. The options menu shares the countdown screen's theme toggle
 * and fullscreen flag, and adds an item for new clocks.
 */
package com.jalvovio.crono.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvovio.crono.MainActivity;
import com.jalvovio.crono.activities.MundialClockListTimeZones;
import com.jalvovio.crono.adapters.MundialClockAdapter;
import com.jalvovio.crono.cronohelper.TimeHelper;

import java.util.Calendar;
import java.util.TimeZone;

import net.simonvt.widget.R;

public class Mundialclock extends SherlockFragment implements ActionBarSherlock.OnOptionsItemSelectedListener {
	
	Context mContext;
	ListView lista;
	MundialClockAdapter adapter;
	
	public static Fragment newInstance() {
	    return new Mundialclock();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.mundialclock, container, false);
		initViews(v);
		initOnClick();
		
		// S'executa la 1ª vegada que s'arrenca l'aplicació
		if(TimeHelper.getTP(mContext).isFirstStartMundialClock()){
			// Looks up the index of the device's default zone ID among the available IDs and
			// stores that index, stopping at the first match. For example, an ID found at index 5
			// calls addMundialClock(5,0). If no ID matches, nothing is added.
			Calendar cal = Calendar.getInstance();
			String aux = cal.getTimeZone().getID();
			boolean trobat=false;
			for(int i=0;i<TimeZone.getAvailableIDs().length && !trobat ;i++){
				if(TimeZone.getAvailableIDs()[i].equals(aux)){
					TimeHelper.getDB(mContext).addMundialClock(i,0);
					adapter.setItems();
					trobat = true;
				}
			}
			// The flag is cleared even when no zone matched, so seeding is attempted only once.
			TimeHelper.getTP(mContext).putFirstStartMundialClock(false);
		}
		
		return v;
	}

	private void initViews(View v){
		// mContext must be set here, because the first-run block in onCreateView uses it right
		// after initViews returns.
		mContext=getActivity();
		lista = (ListView)v.findViewById(R.id.listView);
		
		Cursor c = TimeHelper.getDB(mContext).getMundialClocks();
		
		if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB){
			FrameLayout background = (FrameLayout) v.findViewById(R.id.fragment_mundialclock_layout);
			if(TimeHelper.getTP(getActivity()).getTheme())
				background.setBackgroundResource(R.color.background_holo_dark);
			else
				background.setBackgroundResource(R.color.background_holo_light);
			adapter = new MundialClockAdapter(mContext, R.layout.mundial_list, c, new String[]{"id_city"}, new int[]{R.id.mundial_list_city});
		} else
			adapter = new MundialClockAdapter(mContext, R.layout.mundial_list, c, new String[]{"id_city"}, new int[]{R.id.mundial_list_city}, 
					0);
		
		lista.setAdapter(adapter);
	}
	
	private void initOnClick(){
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
			}
		});
	}
	
	// S'afegeix el rellotge amb l'id de la ciutat i del timezone 
	public void addWorldClock(){
		Intent i = new Intent(mContext, MundialClockListTimeZones.class);
		// Request code 7 is the one onActivityResult accepts for this picker.
		startActivityForResult(i,7);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 7 && data!=null && data.getExtras()!=null) {
				// The returned "position" is stored as the time zone index with a second value of
				// 0, and the list is reloaded to show it.
				int id=data.getIntExtra("position", -1);
				TimeHelper.getDB(mContext).addMundialClock(id,0);
				adapter.setItems();
		}
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		updateMenu(getSherlockActivity().getSupportMenuInflater(),menu);
	}

	public void updateMenu(MenuInflater inflater, Menu menu){
		// The menu is cleared and inflated again on every preparation so its icons follow the
		// theme and the shared fullscreen flag.
		menu.clear();
		inflater.inflate(R.menu.world_clock, menu);
		MenuItem add_worldclock = menu.findItem(R.id.add_worldclock);
		MenuItem fullscreen = menu.findItem(R.id.ab_full_screen);
		
		if(TimeHelper.getTP(getActivity()).getTheme())
			add_worldclock.setIcon(R.drawable.ab_new);
		else
			add_worldclock.setIcon(R.drawable.ab_new_light);
		updateSwitchTheme(menu);
		updateFullScreenIcon(fullscreen);
	}
	
	private void updateSwitchTheme(Menu menu){
		MenuItem switch_theme = menu.findItem(R.id.ab_switch_theme);
		if(TimeHelper.getTP(getActivity()).getTheme())
			switch_theme.setIcon(R.drawable.ab_theme_day);
		else
			switch_theme.setIcon(R.drawable.ab_theme_night_light);
	}
	
	/**
	 * Fullscreen switches the action bar to standard navigation, hiding the tabs; leaving it
	 * restores tabs and selects the world clock tab.
	 */
	private void updateFullScreenIcon(MenuItem fullscreen){
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		if(MainActivity.fullscreen){
			if(TimeHelper.getTP(getActivity()).getTheme())
				fullscreen.setIcon(R.drawable.ab_full_screen_return);
			else
				fullscreen.setIcon(R.drawable.ab_full_screen_return_light);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		} else {
			if(TimeHelper.getTP(getActivity()).getTheme())
				fullscreen.setIcon(R.drawable.ab_full_screen);
			else
				fullscreen.setIcon(R.drawable.ab_full_screen_light);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setSelectedNavigationItem(MainActivity.FRAGMENT_WORLDCLOCK);
		}	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.ab_switch_theme:
	        	// Inverts the stored theme and relaunches the app with CLEAR_TOP, passing the
	        	// world clock tab index in the "fragment" extra.
	        	TimeHelper.getTP(getActivity()).setTheme(!TimeHelper.getTP(getActivity()).getTheme());
	        	Intent intent = getActivity().getBaseContext().getPackageManager()
	    	            .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
	    	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	    intent.putExtra("fragment", MainActivity.FRAGMENT_WORLDCLOCK);
	    	    startActivity(intent);
	            break;
	        case R.id.add_worldclock:
	            addWorldClock();
	            break;
	        case R.id.ab_full_screen:
	        	// The shared static flag is seen by every fragment that reads it.
	        	MainActivity.fullscreen = !MainActivity.fullscreen;
	        	updateFullScreenIcon(item);
	        	break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
}
