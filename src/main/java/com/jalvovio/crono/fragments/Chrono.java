/*
 * Runs a stopwatch whose elapsed time is drawn into separate hour, minute, second and millisecond
 * text views, with a list of lap times kept in descending order. Tapping the time area starts or
 * pauses the count. The second button adds a lap while running and resets while stopped; the
 * running state is held in the time area's tag and the button's text. The elapsed time and the
 * moment it was saved go to preferences on pause, reset and stop. When the keep-running preference
 * is on, initViews restores the time from them and the laps from the database, and each new lap is
 * also saved through a background task.
 */
package com.jalvovio.crono.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.MyChronometer;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvovio.crono.MainActivity;
import com.jalvovio.crono.activities.Message;
import com.jalvovio.crono.activities.MisTiempos;
import com.jalvovio.crono.activities.PopUpSave;
import com.jalvovio.crono.adapters.MyArrayAdapter;
import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.task.SaveLapOnBackground;

import java.util.ArrayList;
import java.util.Collections;

import net.simonvt.widget.R;

public class Chrono extends SherlockFragment implements ActionBarSherlock.OnOptionsItemSelectedListener {
    MyChronometer time;
    RelativeLayout time_layout;
    TextView time_h, time_m, time_s, time_mill, dosPuntos;
    ListView lista;
    MyArrayAdapter adapter;
    Button btn_lap_reset;
    /**
     * Backing list for the lap adapter; changes to it show up in the list only after
     * notifyDataSetChanged.
     */
    ArrayList<String> datos;
    SaveLapOnBackground saveOnExit;
    boolean activarRecoveryTime;
    Context mContext;


    public static Fragment newInstance() {
        return new Chrono();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes so the chronometer state fields are not
        // lost.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // The flag is cleared before the intro activity is launched, so that activity is shown
        // only on the first start.
        if (TimeHelper.getTP(getActivity()).isFirstStart()) {
            TimeHelper.getTP(getActivity()).putFirstStart(false);
            Intent i = new Intent(getActivity(), Message.class);
            startActivity(i);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.crono, container, false);
        mContext = getActivity();

        initViews(v);
        initOnClick();

        return v;
    }


    @Override
    public void onStop() {

        super.onStop();
        // Only a running chronometer stores its state here; a paused one has already stored it in
        // accionsAlPausarResetejar.
        if (time.isStarted()) {
            // Stores the elapsed span, which is the current time minus the base, together with the
            // current clock time.
            TimeHelper.getTP(mContext).putTimeOnDestroy(System.currentTimeMillis() - time.getBase(), System.currentTimeMillis());
        }
    }


    private void initViews(View v) {
        time = (MyChronometer) v.findViewById(R.id.time);
        // The chronometer itself stays hidden; inicializarTime below hands it the text views that
        // show the time.
        time.setVisibility(View.INVISIBLE);
        time_h = (TextView) v.findViewById(R.id.time_hours);
        time_m = (TextView) v.findViewById(R.id.time_min);
        time_s = (TextView) v.findViewById(R.id.time_sec);
        time_mill = (TextView) v.findViewById(R.id.time_milli);
        time_layout = (RelativeLayout) v.findViewById(R.id.time_layout);
        dosPuntos = (TextView) v.findViewById(R.id.txt_dospuntos);
        btn_lap_reset = (Button) v.findViewById(R.id.btn_lap_reset);
        lista = (ListView) v.findViewById(R.id.list);


        canviarFonts();

        ///Change Backgroud colors in AAPI's < 11////
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            RelativeLayout background = (RelativeLayout) v.findViewById(R.id.fragment_crono_layout);
            if (TimeHelper.getTP(getActivity()).getTheme()) {
                background.setBackgroundResource(R.color.background_holo_dark);
            } else {
                background.setBackgroundResource(R.color.background_holo_light);
            }
        }



        datos = new ArrayList<String>();
        // A tag equal to the start text marks the stopped state that the time-area click checks.
        time_layout.setTag(getText(R.string.btn_start_pause));
        btn_lap_reset.setText(R.string.btn_reset_lap);

        adapter = new MyArrayAdapter(mContext, R.layout.listinflater, datos);
        lista.setAdapter(adapter);

        time.inicializarTime(time_h, time_m, time_s, time_mill);

        // With keep-running on, the saved time and laps are restored; otherwise laps left in the
        // database from an earlier run are deleted.
        if (TimeHelper.getTP(mContext).getRecoveryTime()) {
            recoveryTime();
        } else {
            TimeHelper.getDB(mContext).delLaps();
        }

        setScreenOnOff(TimeHelper.getTP(mContext).getStayAwake());

    }

    private void canviarFonts() {
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");

        time_h.setTypeface(face);
        time_m.setTypeface(face);
        time_s.setTypeface(face);
        time_mill.setTypeface(face);
        dosPuntos.setTypeface(face);
    }

    private void recoveryTime() {
        long elapsedOnDestroy = TimeHelper.getTP(mContext).getElapsedRealTime();
        long timeOnDestroy = TimeHelper.getTP(mContext).getTimeOnDestroy();

        if (TimeHelper.getTP(mContext).getAutoStart()) {
            // With auto-start, the base is the difference of the two stored values and the
            // chronometer starts at once, with the tag and button set to the running state.
            time.setBase(elapsedOnDestroy - timeOnDestroy);
            time.start();
            time_layout.setTag(getText(R.string.btn_pause_start));
            btn_lap_reset.setText(R.string.btn_lap_reset);

        } else {
            long currentTime = System.currentTimeMillis();
            // The chronometer stays stopped with a base chosen so that now minus base equals the
            // stored span: 5000 stored with a clock of 100000 gives base 95000, so 5 seconds.
            time.setBase(currentTime - timeOnDestroy);
        }

        resumeLaps();
    }

    private void initOnClick() {
        time_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The base is rebuilt from the shown time before either branch, so a restart
                // continues from the paused value: a shown time worth 5000 ms with a clock of
                // 100000 gives base 95000.
                long stoppedMilliseconds = TimeHelper.timeToMilliseconds(time.getText().toString());
                time.setBase(System.currentTimeMillis() - stoppedMilliseconds);

                // Any tag other than the start text counts as running, so the else branch pauses.
                if (time_layout.getTag().equals(getText(R.string.btn_start_pause))) {
                    time.start();
                    time_layout.setTag(R.string.btn_pause_start);
                    btn_lap_reset.setText(R.string.btn_lap_reset);
                    TimeHelper.getTP(mContext).putAutoStart(true);
                } else {
                    // Pausing stores the elapsed time first, then records the paused time as a
                    // lap.
                    accionsAlPausarResetejar(true);
                    addLap();
                }

            }
        });


        btn_lap_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text tells the running state (add a lap) from the stopped state
                // (reset).
                if (btn_lap_reset.getText().equals(getText(R.string.btn_lap_reset))) {

                    addLap();
                } else {
                    // Reset passes false so the stored elapsed span is zeroed, then the stored
                    // laps and the shown laps are cleared.
                    time.resetTextTime();
                    accionsAlPausarResetejar(false);
                    TimeHelper.getDB(mContext).delLaps();
                    if (adapter != null)
                        adapter.clear();
                }
            }

        }
        );

        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads row children 0, 1 and 3 by index, so this depends on the child order of
                // the list row layout.
                String lap_num = ((TextView) ((RelativeLayout) view).getChildAt(0)).getText().toString();
                String lap_time = ((TextView) ((RelativeLayout) view).getChildAt(1)).getText().toString();
                String lap_timeDiff = ((TextView) ((RelativeLayout) view).getChildAt(3)).getText().toString();

                Intent i = new Intent(mContext, PopUpSave.class);
                i.putExtra("lap_num", lap_num);
                i.putExtra("lap_timeDiff", lap_timeDiff);
                i.putExtra("lap_time", lap_time);
                startActivity(i);

            }
        });

    }


    private void accionsAlPausarResetejar(boolean save) {
        // When save is false, the second call with zero overwrites the span stored by this call.
        TimeHelper.getTP(mContext).putTimeOnDestroy(System.currentTimeMillis() - time.getBase(), System.currentTimeMillis());

        if (!save)
            TimeHelper.getTP(mContext).putTimeOnDestroy(0, System.currentTimeMillis());

        time.stop();
        btn_lap_reset.setText(R.string.btn_reset_lap);
        time_layout.setTag(getText(R.string.btn_start_pause));
        TimeHelper.getTP(mContext).putAutoStart(false);

    }

    /**
     * Adds the shown time and sorts the list in descending order, then saves the first entry, the
     * largest time, in the background. While the time only grows between resets and a reset clears
     * the list, that entry is the lap just taken.
     */
    protected void addLap() {

        datos.add(time.getText().toString());
        sortLapsDescending();
        adapter.notifyDataSetChanged();

        saveOnExit = new SaveLapOnBackground(mContext, datos.get(0));
        saveOnExit.execute();

    }

    private void resumeLaps() {
        //Pillo los laps de la Bbdd y cargaria
        Cursor cursor = TimeHelper.getDB(mContext).getLaps();

        // Adds the lap_time column of each row, sorting and notifying after each add; the cursor
        // is closed whether or not it had rows.
        if (cursor.getCount() != 0) {

            for (int i = 0; i < cursor.getCount(); i++) {
                datos.add(cursor.getString(cursor.getColumnIndex("lap_time")));
                sortLapsDescending();
                adapter.notifyDataSetChanged();
                cursor.moveToNext();
            }
        }
        cursor.close();

    }


    /**
     * Converts each lap string to milliseconds, sorts ascending and reverses, then writes the
     * values back through formatTime, so entries take formatTime's format instead of their
     * original text. It returns the same datos list, and the callers here ignore it.
     */
    private ArrayList<String> sortLapsDescending() {
        ArrayList<Long> aux = new ArrayList<Long>();

        for (int i = 0; i < datos.size(); i++) {
            aux.add(i, TimeHelper.timeToMilliseconds(datos.get(i)));
        }

        Collections.sort(aux);
        Collections.reverse(aux);

        for (int i = 0; i < aux.size(); i++) {
            datos.set(i, TimeHelper.formatTime(aux.get(i), null, null, null, null));
        }


        return datos;

    }

    /**
     * Sets or clears keep-screen-on on the whole activity window, not only on this fragment's
     * views.
     */
    public void setScreenOnOff(boolean stayAwake) {
        if (stayAwake) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
    }





    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        updateMenu(getSherlockActivity().getSupportMenuInflater(), menu);
    }

    /**
     * Rebuilt on each prepare so the check states and icons follow the current preferences.
     */
    public void updateMenu(MenuInflater inflater, Menu menu) {
        menu.clear();
        inflater.inflate(R.menu.crono, menu);
        MenuItem stayAwakeItem = menu.findItem(R.id.ab_stay_awake);
        MenuItem keepRunningItem = menu.findItem(R.id.ab_keep_running);
        MenuItem fullscreen = menu.findItem(R.id.ab_full_screen);

        //En API < 11 se muestra el estado con iconos en lugar de checks

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (TimeHelper.getTP(getActivity()).getStayAwake()) {
                stayAwakeItem.setIcon(R.drawable.ab_accept_light);
            } else {
                stayAwakeItem.setIcon(R.drawable.ab_cancel_light);
            }

            if (TimeHelper.getTP(getActivity()).getRecoveryTime()) {
                keepRunningItem.setIcon(R.drawable.ab_accept_light);
            } else {
                keepRunningItem.setIcon(R.drawable.ab_cancel_light);
            }

        } else {
            stayAwakeItem.setChecked(TimeHelper.getTP(getActivity()).getStayAwake());
            keepRunningItem.setChecked(TimeHelper.getTP(getActivity()).getRecoveryTime());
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

        // In full screen the tabs are hidden; otherwise tab navigation returns with the
        // chronometer tab selected.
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
            actionBar.setSelectedNavigationItem(MainActivity.FRAGMENT_CRONO);

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent=null;

        switch (item.getItemId()) {

            case R.id.ab_switch_theme:

                // Flips the stored theme and relaunches the app on the chronometer tab with
                // CLEAR_TOP.
                TimeHelper.getTP(getActivity()).setTheme(!TimeHelper.getTP(getActivity()).getTheme());
                intent = getActivity().getBaseContext().getPackageManager().
                        getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fragment", MainActivity.FRAGMENT_CRONO);

                // Calls onStop directly so a running time is saved before the app restarts under
                // the new theme.
                onStop();
                startActivity(intent);

                break;

            case R.id.ab_full_screen:

                MainActivity.fullscreen = !MainActivity.fullscreen;
                updateFullScreenIcon(item);
                break;

            case R.id.ab_stay_awake:

                // Toggles stay-awake: it is applied to the window at once, then the check is
                // updated and the value is stored.
                boolean enabled = !TimeHelper.getTP(getActivity()).getStayAwake();
                setScreenOnOff(enabled);
                item.setChecked(enabled);

                TimeHelper.getTP(getActivity()).putStayAwake(enabled);

                break;

            case R.id.ab_keep_running:

                // Only the preference changes here; it takes effect the next time initViews runs.
                enabled = !TimeHelper.getTP(getActivity()).getRecoveryTime();
                TimeHelper.getTP(getActivity()).putRecoveryTime(enabled);
                item.setChecked(enabled);


                break;

            case R.id.ab_btn_mytime:

                Intent i = new Intent(getActivity(), MisTiempos.class);
                startActivity(i);


                break;

        }


        // Handled items also fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }




}
