/*
 * Shows the stored alarms in a list and lets the user add one or open one for editing.
 * onCreateView builds an AlarmAdapter over the list, and on the very first start it adds one alarm
 * by itself. The adapter's items are reloaded on every resume. Adding picks the smallest alarm
 * number not yet in the database, stores it and refreshes the adapter. The action bar menu is
 * rebuilt on each prepare, with icons chosen by the theme preference and the shared
 * MainActivity.fullscreen flag, which also switches the bar between tab and standard navigation.
 */
package com.jalvovio.crono.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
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
import com.jalvovio.crono.adapters.AlarmAdapter;
import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.preferences.AlarmConfig;
import com.jalvovio.crono.preferences.AlarmConfigFragments;

import java.util.Vector;

import net.simonvt.widget.R;

public class Alarm extends SherlockFragment implements ActionBarSherlock.OnOptionsItemSelectedListener {
    ListView lista;
    AlarmAdapter adapter;
    /**
     * Set to the hosting activity in initViews; the TimeHelper calls in this class go through it,
     * so it must be set before them.
     */
    Context mContext;



    public static Fragment newInstance() {
        return new Alarm();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so its fields survive while
        // the views are rebuilt in onCreateView.
        setRetainInstance(true);
        // Without this the host would not call onPrepareOptionsMenu here or route menu item clicks
        // to this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alarm, container, false);
        // initViews must run before the first-start check, because it sets mContext and the list
        // adapter that addAlarm relies on.
        initViews(v);
        initOnClick();

       if (TimeHelper.getTP(mContext).isFirstStartAlarm()) {
            addAlarm();
            // The flag is cleared right after the alarm is added, so only one alarm is created
            // automatically.
            TimeHelper.getTP(mContext).putFirstStartAlarm(false);
        }

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Reloads the adapter's items each time the fragment comes back to the front, such as when
        // the config activity closes.
        AlarmAdapter ad=((AlarmAdapter) lista.getAdapter());
        ad.setItems(false);

    }

    private void initViews(View v) {
        lista = (ListView) v.findViewById(R.id.listView);
        mContext = getActivity();

        // Before Honeycomb the background colour is set by hand: a true theme preference gives the
        // dark holo colour, false the light one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            FrameLayout background = (FrameLayout) v.findViewById(R.id.fragment_alarm_layout);
            if (TimeHelper.getTP(getActivity()).getTheme()) {
                background.setBackgroundResource(R.color.background_holo_dark);
            } else {
                background.setBackgroundResource(R.color.background_holo_light);
            }
        }

        adapter = new AlarmAdapter(mContext);
        lista.setAdapter(adapter);

    }


    private void initOnClick() {
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent();
                // The tapped row's position and the "alarm" origin go to the config screen, whose
                // class is chosen by API level.
                i.putExtra("position", position);
                i.putExtra("from", "alarm");

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    startActivity(i.setClass(mContext, AlarmConfig.class));
                } else {
                    startActivity(i.setClass(mContext, AlarmConfigFragments.class));
                }

            }
        });



    }



    /**
     * Comprova quina alarma es llliure o que no esta utilitzada i l'enccola a la bbdd i refresca l'adapter.
     */
    public void addAlarm() {
        // Searches for the smallest non-negative number that is not among the stored alarm
        // numbers. Setting i to -1 makes the next pass start at index 0, so the order of the
        // vector does not matter. Example: stored [0, 2, 1] finds 0, then 1 at the third item,
        // then 2 at the second item, then a full pass finds no 3, so 3 is added. With no alarms
        // stored, 0 is added.
        Vector<Integer> aux = TimeHelper.getDB(mContext).getAlarms();
        int trobat = 0;
        int i = 0;

        while (i < aux.size()) {
            if (aux.get(i) == trobat) {
                trobat++;
                // Torna a començar des del primer element
                i = -1;
            }
            i++;
        }

        TimeHelper.getDB(mContext).addAlarm(trobat);
        ((AlarmAdapter) lista.getAdapter()).setItems(true);

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateMenu(getSherlockActivity().getSupportMenuInflater(), menu);
    }

    /**
     * Clears and re-inflates the menu on each call, so the icons follow the current theme and
     * full-screen state.
     */
    public void updateMenu(MenuInflater inflater, Menu menu) {
        menu.clear();
        inflater.inflate(R.menu.alarm, menu);

        MenuItem add_alarm = menu.findItem(R.id.add_alarm);
        MenuItem fullscreen = menu.findItem(R.id.ab_full_screen);

        if (TimeHelper.getTP(getActivity()).getTheme()) {
            add_alarm.setIcon(R.drawable.ab_add_alarm);
        } else {
            add_alarm.setIcon(R.drawable.ab_add_alarm_light);
        }

        updateSwitchTheme(menu);
        updateFullScreenIcon(fullscreen);
    }


    private void updateSwitchTheme(Menu menu) {
        MenuItem switch_theme = menu.findItem(R.id.ab_switch_theme);
        if (TimeHelper.getTP(getActivity()).getTheme()) {
            switch_theme.setIcon(R.drawable.ab_theme_day);
        } else {
            switch_theme.setIcon(R.drawable.ab_theme_night_light);
        }
    }

    private void updateFullScreenIcon(MenuItem fullscreen) {
        ActionBar actionBar = getSherlockActivity().getSupportActionBar();

        // In full screen, standard navigation hides the tabs; otherwise the tabs come back and
        // this fragment's tab is selected again.
        if (MainActivity.fullscreen) {
            if (TimeHelper.getTP(getActivity()).getTheme()) {
                fullscreen.setIcon(R.drawable.ab_full_screen_return);
            } else {
                fullscreen.setIcon(R.drawable.ab_full_screen_return_light);
            }
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        } else {
            if (TimeHelper.getTP(getActivity()).getTheme()) {
                fullscreen.setIcon(R.drawable.ab_full_screen);
            } else {
                fullscreen.setIcon(R.drawable.ab_full_screen_light);
            }

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setSelectedNavigationItem(MainActivity.FRAGMENT_ALARM);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent=null;

        switch (item.getItemId()){
            case R.id.add_alarm:
                addAlarm();

                break;


            case R.id.ab_switch_theme:

                // Flips the stored theme, then relaunches the app's launch activity with CLEAR_TOP
                // and the alarm fragment index, so the app reopens on this tab under the new
                // theme.
                TimeHelper.getTP(getActivity()).setTheme(!TimeHelper.getTP(getActivity()).getTheme());

                intent = getActivity().getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fragment", MainActivity.FRAGMENT_ALARM);
                startActivity(intent);

                break;

            case R.id.ab_full_screen:

                // Toggles the flag shared through MainActivity and updates only this item's icon
                // and the navigation mode.
                MainActivity.fullscreen = !MainActivity.fullscreen;
                updateFullScreenIcon(item);
                break;

        }



        // Handled items also fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }




}
