/*
 * Lets the user pick one train station from a list with sticky headers, then returns it to the
 * caller as a TrainStationSpinnerData extra under flightDataKey with RESULT_OK. loadStations fills
 * items synchronously from AppDatabase: deduplicated search-history stations come first, then all
 * stations grouped by city. The adapter filters that list as the user types. The index of the
 * station matching the incoming selected code is worked out while loading and scrolled to shortly
 * after the list is set up.
 */
package com.ralmeto.keretaapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ralmeto.keretaapi.adapter.TrainStationAdapter;
import com.ralmeto.keretaapi.data.TrainStationSpinnerData;
import com.ralmeto.keretaapi.database.AppDatabase;
import com.ralmeto.keretaapi.gson.gSonSearchHistory;
import com.ralmeto.keretaapi.gson.gSonStation;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Activity that lists train stations to choose from.
 */

public class TrainPickerActivity extends BaseActivity
{

    /**
     * Public keys that callers use to pass the selected code in and to read the chosen station
     * back.
     */
    public static String selectedAirportKey = "selected_airport";
    public static String flightDataKey = "flight_data";
    public static String airportDeepLinkKey = "airportdeeplink";
    public static String airportDeepLinkReturnKey = "airportdeeplinkreturn";
    public static String airportDeepLinkCodeKey = "airportdeeplinkcode";

    StickyListHeadersListView listView;
    EditText filterInput;

    List<gSonStation> stations;
    TrainStationAdapter adapter;

    private AppDatabase dataStore;
    private String selectedStation;
    private ArrayList<TrainStationSpinnerData> items = new ArrayList<TrainStationSpinnerData>();
    private boolean isReturn = false;
    private int selectedIndex = 0;
    private boolean hasHistory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.train_station_picker_list);

        analytics.trackScreen("/AirportPickerActivity");

        if(getIntent().getBooleanExtra("is_return", false) == true)
        {
            setActionBarTitle(getString(R.string.title_activity_choose_return));
        }
        else
        {
            setActionBarTitle(getString(R.string.title_activity_choose_depart));
        }

        // Decides whether history entries are taken from their arrival or their departure station
        // codes.
        isReturn = getIntent().getBooleanExtra("is_return", false);

        selectedStation =getIntent().getStringExtra(selectedAirportKey);
        if(selectedStation == null)
        {
            // A null extra becomes an empty string, so the equals comparisons in loadStations
            // cannot throw on it.
            selectedStation = "";
        }

        dataStore = new AppDatabase(getApplicationContext());


        listView = (StickyListHeadersListView) findViewById(R.id.airport_list);
        listView.setDivider(null);
        adapter = new TrainStationAdapter(this, R.layout.row_train_station, selectedStation);
        listView.setAdapter(adapter);

        filterInput = (EditText) findViewById(R.id.editTextFilter);

        // loadStations must run before addStations, because it is what fills items.
        loadStations();
        adapter.addStations(items);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                TrainStationSpinnerData data = (TrainStationSpinnerData)parent.getItemAtPosition(position);

                Intent returnIntent = new Intent();
                returnIntent.putExtra(flightDataKey, data);

                // The result is set before the keyboard is hidden and the activity finishes, so
                // the caller receives the tapped row's data.
                setResult(RESULT_OK, returnIntent);

                try
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(filterInput.getWindowToken(), 0);

                    finish();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        // An empty filter shows the full list from the start.
        adapter.getFilter().filter("");

        filterInput.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
                adapter.getFilter().filter(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        try
        {
            // The 10 ms delay lets the list take its items before scrolling. selectedIndex stays 0
            // when no code matched.
            listView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    listView.setSelection(selectedIndex);
                }
            }, 10);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Hides the keyboard whenever the activity is paused, not only after a pick.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filterInput.getWindowToken(), 0);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Any exception is logged, which can leave items partly filled.
     */
    private void loadStations()
    {
        try
        {
            this.stations = this.dataStore.getAllStationsSorted();
            if (this.items == null) {
                this.items = new ArrayList();
            }

            this.items.clear();

            List<gSonSearchHistory> histories = dataStore.getSearchHistory();
            if(isReturn)
            {
                if (histories.size() > 0)
                {
                    hasHistory = true;
                    List<gSonSearchHistory> listTemp = new ArrayList<gSonSearchHistory>();

                    // listTemp keeps one history entry per station code, so only the first
                    // occurrence is added. For a return pick, history A→B, C→B, D→E yields B then
                    // E.
                    for(gSonSearchHistory sh:histories)
                    {
                        boolean find = false;
                        for(gSonSearchHistory sh2:listTemp)
                        {
                            if(sh2.arr_station_code.equals(sh.arr_station_code))
                            {
                                find = true;
                                break;
                            }
                        }

                        if(!find)
                        {
                            List<gSonStation> favStations = dataStore.searchStations(sh.arr_station_code);
                            if (favStations != null && favStations.size() > 0)
                            {
                                // cityIndex -1 and the history label place all history rows under
                                // a single header ahead of the city groups.
                                this.items.add(new TrainStationSpinnerData(sh.arr_station_code, sh.arr_station_name, getString(R.string.Tiket_TV_History_Search), -1));
                            }

                            listTemp.add(sh);
                        }
                    }
                }
            }
            else
            {
                if (histories.size() > 0)
                {
                    hasHistory = true;
                    List<gSonSearchHistory> listTemp = new ArrayList<gSonSearchHistory>();

                    for(gSonSearchHistory sh:histories)
                    {
                        boolean find = false;
                        for(gSonSearchHistory sh2:listTemp)
                        {
                            if(sh2.dept_station_code.equals(sh.dept_station_code))
                            {
                                find = true;
                                break;
                            }
                        }

                        if(!find)
                        {
                            List<gSonStation> favStations = dataStore.getStationsByCode(sh.dept_station_code);
                            if (favStations != null && favStations.size() > 0)
                            {
                                // A departure pick takes its name from the database row, while a
                                // return pick uses the name saved in the history entry.
                                this.items.add(new TrainStationSpinnerData(sh.dept_station_code, favStations.get(0).station_name, getString(R.string.Tiket_TV_History_Search), -1));
                            }

                            listTemp.add(sh);
                        }
                    }
                }
            }

            String lastCity = "";
            int cityIndex = 0;
            // The stations are expected in sorted order so that same-city stations sit together.
            // cityIndex goes up at each change of city_name: cities X, X, Y give 1, 1, 2. Both
            // branches add the same kind of row.
            for (gSonStation station : this.stations)
            {
                if(!lastCity.equals(station.city_name))
                {
                    lastCity = station.city_name;
                    cityIndex++;

                    this.items.add(new TrainStationSpinnerData(station.station_code, station.station_name, station.city_name, cityIndex));
                }
                else
                {
                    this.items.add(new TrainStationSpinnerData(station.station_code, station.station_name, station.city_name, cityIndex));
                }
            }

            // The first matching row wins. Because history rows come first, a station that also
            // appears in history is selected at its history position.
            for (TrainStationSpinnerData data : this.items)
            {
                if(data.station_code.equals(this.selectedStation))
                {
                    this.selectedIndex = this.items.indexOf(data);
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
