/*
 * Drives a train ticket search screen. It collects origin and destination stations, travel dates,
 * passenger counts and a class, then opens the train list with a DataTrain built from them. At
 * start, a TokenTask runs when no token is stored; otherwise a TrainStationTask refreshes the
 * station table directly. The token task starts the station task once it succeeds. Stations come
 * from AppDatabase into stationSpinnerList, which every station lookup searches. Passenger counts,
 * trip type and dates are saved in shared preferences on each search and restored when the view is
 * built, and a BannerLoadTask fills an auto-sliding banner pager.
 */
package com.ralmeto.keretaapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.adapter.AirportSpinnerAdapter;
import com.ralmeto.keretaapi.adapter.SearchHistoryAdapter;
import com.ralmeto.keretaapi.adapter.StationSpinnerAdapter;
import com.ralmeto.keretaapi.data.DataTrain;
import com.ralmeto.keretaapi.data.TrainStationSpinnerData;
import com.ralmeto.keretaapi.database.AppDatabase;
import com.ralmeto.keretaapi.gson.gSonBannerData;
import com.ralmeto.keretaapi.gson.gSonGetAllTrainStationUsed;
import com.ralmeto.keretaapi.gson.gSonSearchHistory;
import com.ralmeto.keretaapi.gson.gSonStation;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketSearchFragment extends Fragment {
    private TiketTabActivity activity;
    private RadioGroup tripTypeGroup;
    private LinearLayout bannerContainer;
    private NestedScrollView scrollView;
    private LinearLayout contentLayout;
    private ImageView switchAirportButton;
    private RadioButton roundTripRadio;
    private RadioButton oneWayRadio;
    private ViewPager bannerPager;
    private TextView returnDateLabel;
    private EditText destinationEdit;
    private EditText originEdit;
    private EditText returnDateEdit;
    private EditText departDateEdit;
    private Spinner adultSpinner;
    private Spinner infantSpinner;
    private Spinner classSpinner;
    private Button searchButton;
    private ListView historyList;
    private PageIndicator bannerIndicator;
    private AppDatabase stationDb;
    private BannerPagerAdapter bannerAdapter;
    private BannerFragment bannerItem;
    /**
     * Delay in milliseconds both before the first automatic banner slide and between later slides;
     * it is static, so every instance shares it.
     */
    private static int bannerIntervalMs = 5000;
    private SearchHistoryAdapter historyAdapter;
    private List<gSonSearchHistory> searchHistory;
    private List<gSonStation> stations;

    /**
     * Both dates are epoch milliseconds and start at zero. onActivityCreated sets departDate to
     * tomorrow before any other method reads it.
     */
    private Long departDate = 0L;
    private Long returnDate = 0L;
    /**
     * Read from preferences under "Token". An empty value makes onActivityCreated request a new
     * one, and the search button does nothing while it stays empty.
     */
    private String token = "";
    /**
     * Sent to the token request under the "token" parameter only when it is non-empty.
     */
    private String oldToken = "";
    private TrainStationTask stationTask;
    /**
     * Created with the fragment, so it can be executed at most once per instance, as an AsyncTask
     * allows.
     */
    private TokenTask tokenTask = new TokenTask();
    private TrainStationSpinnerData originStation, destinationStation;
    /**
     * Holds the stations from the database; findStation searches it, so setStations and the picker
     * results only work after loadStations has filled it.
     */
    private ArrayList<TrainStationSpinnerData> stationSpinnerList = new ArrayList<>();
    private SharedPreferences prefs;
    private String savedOriginCode = "", savedDestinationCode = "", savedDateText = "";
    private ProgressDialog progressDialog;
    /**
     * Set through the chained setter before the fragment is attached; when true and a token
     * already exists, onActivityCreated shows the rate dialog or checks Play Services.
     */
    private boolean checkConnection = false;
    private boolean bannerLoaded = false;
    private Timer bannerTimer;

    /**
     * Returns this so the call can be chained right after the constructor.
     */
    public TicketSearchFragment setCheckConnection(boolean checkConnection) {
        this.checkConnection = checkConnection;
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_tiket, container, false);

        // The views are looked up here, but every listener and value is applied in
        // onActivityCreated, which needs the host activity.
        bindViews(v);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (TiketTabActivity) getActivity();
        activity.analytics.trackScreen("/TicketActivity");

        // The retained instance keeps its fields across configuration changes, while
        // onActivityCreated runs again for each new view and rebinds everything.
        setRetainInstance(true);
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A new station task is created on each onActivityCreated run, so a retained fragment can
        // start the station request again with a fresh task.
        stationTask = new TrainStationTask();
        stationDb = new AppDatabase(getActivity());

        prefs = getActivity().getSharedPreferences(
                getString(R.string.pref_key), Context.MODE_PRIVATE);
        // Both tokens must be read before the token check below, which decides whether the token
        // request or the station request runs first.
        token = prefs.getString("Token", "");
        oldToken = prefs.getString("OldToken", "");

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // Cancelling the loading dialog, which the token task shows, finishes the whole host
        // activity rather than only dismissing the dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });

        adultSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The infant choices are rebuilt on each adult change, so the list holds the
                // strings "0" up to the selected adult position.
                ArrayAdapter<String> infantAdapter = new ArrayAdapter<String>(
                        getActivity(),
                        android.R.layout.simple_spinner_item);
                infantAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // Infants cannot outnumber adults
                int infCount = Integer.valueOf((String) infantSpinner.getSelectedItem());
                // Example: if three infants were chosen and the adult position drops to 2, the
                // selection is clamped to 2, which is the last entry of the new list.
                if (infCount > position) {
                    infCount = position;
                }

                for (int i = 0; i <= position; i++) {
                    infantAdapter.add("" + i);
                }

                infantSpinner.setAdapter(infantAdapter);
                infantSpinner.setSelection(infCount);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The token request runs on a background thread. Its result starts the station task, so
        // the block below runs only when a stored token already exists.
        if (token.equals("")) {
            tokenTask.execute(new String[]{""});
        }

        if (!TextUtils.isEmpty(token)) {
            if(checkConnection) {
                if (!AppUtils.showRateDialog(getActivity())) {
                    AppUtils.checkPlayServices(getActivity());
                }
            }
            // The guard prevents executing a task that is already running, which AsyncTask would
            // reject with an exception.
            if (stationTask.getStatus() != AsyncTask.Status.RUNNING) {
                stationTask.execute(new String[]{""});
            }
        }

        // Tomorrow is the default departure. restoreSearchState later replaces it with a saved
        // date, but only when that date is not in the past.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        departDate = tomorrow.getTimeInMillis();

        departDateEdit.setText(AppUtils.formatLongDate(AppUtils.toDate(departDate)));

        // The return fields start hidden. The listener set next shows them when restoreSearchState
        // checks the round-trip button, which is the default when no trip type is saved.
        hideReturnDate();

        tripTypeGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.radioButtonSekaliJalan) {
                            scrollToView(departDateEdit);
                            hideReturnDate();
                        } else if (checkedId == R.id.radioButtonPulangPergi) {
                            scrollToView(returnDateEdit);
                            showReturnDate();
                        }
                    }
                });

        // The stations are loaded before loadSearchHistory runs, while searchHistory is still
        // null, so the default pair is applied first and the newest history entry can replace it.
        loadStations();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.analytics.trackEvent("Click", "Button", "Cari Flight");
                // Same-station check applies only when both stations resolved; an unresolved
                // station is refused by the next check.
                if (originStation != null && originStation.station_code != null &&
                        destinationStation != null && destinationStation.station_code != null &&
                        originStation.station_code.equalsIgnoreCase(destinationStation.station_code)) {
                    AppUtils.showLongToast(view.getContext(), R.string.err_destination_same);
                } else if (originStation == null || destinationStation == null) {
                    AppUtils.showLongToast(view.getContext(), originStation == null
                            ? R.string.title_activity_choose_depart : R.string.title_activity_choose_return);
                } else if (adultSpinner.getSelectedItemPosition() == 0) {
                    AppUtils.showLongToast(view.getContext(),
                            R.string.err_passenger_must_not_empty);
                } else {
                    // With no token, for example while the token request is still running, a valid
                    // search does nothing.
                    if (!token.equals("")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // The saved counts and the trip type and date keys written below are the
                        // ones restoreSearchState reads back when the view is next built.
                        editor.putInt("adult", Integer.valueOf((String) adultSpinner
                                .getSelectedItem()));
                        editor.putInt("infant", Integer.valueOf((String) infantSpinner
                                .getSelectedItem()));

                        DataTrain train = new DataTrain();
                        train.setDari(originStation.station_code);
                        train.setKe(destinationStation.station_code);
                        train.setDatePergi(AppUtils.toDate(departDate));
                        train.setDewasa(Integer.valueOf((String) adultSpinner.getSelectedItem()));
                        train.setBayi(Integer.valueOf((String) infantSpinner.getSelectedItem()));
                        // The class spinner position indexes AppConfig.ticketClasses directly, so
                        // the spinner entries must keep the same order and count as that array.
                        train.setKelas(AppConfig.ticketClasses[classSpinner.getSelectedItemPosition()]);

                        editor.putLong("DateDepart", departDate);

                        // TypeSearch is 1 for round trip and 0 for one way. DateReturn is only
                        // written for a round trip, so a one-way search keeps the previous saved
                        // return date.
                        if (tripTypeGroup.getCheckedRadioButtonId() == R.id.radioButtonPulangPergi) {

                            train.setDatePulang(AppUtils.toDate(returnDate));
                            train.setPulangPergi(true);

                            editor.putInt("TypeSearch", 1);
                            editor.putLong("DateReturn", returnDate);
                        } else {
                            train.setPulangPergi(false);
                            editor.putInt("TypeSearch", 0);
                        }

                        // commit writes synchronously, so the values are stored before the next
                        // screen starts.
                        editor.commit();

                        String eventInfo = "Button Cari Kereta Dari " + train.getDari()
                                + ", Ke " + train.getKe() + ", Tanggal " + AppUtils.toTimeOnly(AppUtils.formatDateTime(train.getDatePergi()))
                                + ", Dewasa " + train.getDewasa() + ", Anak " + train.getAnak();
                        Calendar cal = Calendar.getInstance();
                        activity.analytics.setParam(AppConfig.AnalyticsParams.originKey, originStation.station_code);
                        activity.analytics.setParam(AppConfig.AnalyticsParams.destinationKey, destinationStation.station_code);
                        // The analytics parameters carry whole days from today to each travel
                        // date, as computed by AppUtils.daysDifference, rather than the dates
                        // themselves.
                        activity.analytics.setParam(AppConfig.AnalyticsParams.departDateKey,
                                String.valueOf(AppUtils.daysDifference(cal.getTime(), train.getDatePergi())));

                        if (tripTypeGroup.getCheckedRadioButtonId() == R.id.radioButtonPulangPergi) {
                            activity.analytics.setParam(AppConfig.AnalyticsParams.returnDateKey,
                                    String.valueOf(AppUtils.daysDifference(cal.getTime(), train.getDatePulang())));
                        }

                        Intent intent = new Intent(view.getContext(), ListTrainPagerTitleStrip.class);
                        intent.putExtra("train", train);
                        startActivity(intent);

                        String originName = originStation.station_name;
                        String destinationName = destinationStation.station_name;

                        originName = AppUtils.capitalize(originName);
                        destinationName = AppUtils.capitalize(destinationName);
                        // Storing the history is best-effort: a failure is only logged, and the
                        // next screen has already been started. Reloading the history also resets
                        // the stations to its first entry.
                        try {
                            stationDb.saveSearchHistory(train.getDari(), originName, train.getKe(), destinationName,
                                    AppUtils.formatDateTime(Calendar.getInstance().getTime()));
                            loadSearchHistory();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        departDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToView(departDateEdit);
                openDatePicker(false);
            }
        });

        returnDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToView(returnDateEdit);
                openDatePicker(true);
            }
        });

        switchAirportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The codes are passed in swapped order. If either station is still null, the
                    // exception is caught and both fields stay as they were.
                    setStations(destinationStation.station_code, originStation.station_code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        originEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollToView(originEdit);
                // The current station is passed so the picker can preselect it; the choice comes
                // back through onActivityResult.
                openStationPicker(false, originStation);
            }
        });

        destinationEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scrollToView(destinationEdit);
                openStationPicker(true, destinationStation);
            }
        });

        // The history is loaded before the saved state is restored, so the stations come from
        // history while the passenger counts and dates come from preferences.
        loadSearchHistory();
        restoreSearchState();

        loadBanner();
    }

    /**
     * Scrolls so the view's top plus a quarter of the screen height lands at the top edge.
     * Example: top 800 on a 1920-pixel display scrolls to 800 + 480 = 1280.
     */
    private void scrollToView(View view) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int quarterHeight = metrics.heightPixels / 4;
        int y = view.getTop();
        scrollView.smoothScrollTo(0, y + quarterHeight);
    }

    private void loadBanner() {
        // The hour and day differences from the last stored update are only logged, and the banner
        // request runs on every call whatever they are.
        Long lastUpdated = prefs.getLong("banner_last_update", 0L);

        Calendar lastCal = Calendar.getInstance();
        lastCal.setTimeInMillis(lastUpdated);

        int hourDiff = Math.abs(AppUtils.hoursBetween(lastCal.getTime(), Calendar.getInstance().getTime()));
        Long dayDiff = Math.abs(AppUtils.daysBetween(lastCal.getTime(), Calendar.getInstance().getTime()));
        Logger.debug("zz", "Banner Diff Hour : " + hourDiff);
        Logger.debug("zz", "Banner Diff Day : " + dayDiff);

        // From Honeycomb onward, the thread pool lets the banner request run alongside the token
        // and station tasks instead of waiting behind them on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new BannerLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{null, null, null});
        } else {
            new BannerLoadTask().execute(new String[]{""});
        }
    }

    private void restoreSearchState() {
        prefs = getActivity().getSharedPreferences(
                getString(R.string.pref_key), Context.MODE_PRIVATE);

        // The stored adult and infant values are used as spinner positions, with 1 and 0 as
        // defaults when nothing has been saved.
        adultSpinner
                .setSelection(prefs.getInt("adult", 1));

        infantSpinner
                .setSelection(prefs.getInt("infant", 0));

        // Checking either radio button fires the trip-type listener when the checked state
        // changes, which shows or hides the return date fields.
        if (prefs.getInt("TypeSearch", 1) == 0) {
            oneWayRadio.setChecked(true);
        } else {
            roundTripRadio.setChecked(true);
        }

        // A missing value is -1. setDepartDate then keeps tomorrow, and setReturnDate falls back
        // to the departure date.
        Long initDepartTime = prefs.getLong("DateDepart", -1),
                initReturnTime = prefs.getLong("DateReturn", -1);

        setDepartDate(initDepartTime);
        setReturnDate(initReturnTime);
    }

    private void loadSearchHistory() {
        // The adapter receives this same list, so the item click handler below indexes the entries
        // the adapter was built from.
        searchHistory = stationDb.getSearchHistory();
        if (searchHistory.size() > 0) {
            // The first entry of the stored history, as the database returns it, becomes the
            // current route whenever history exists.
            setStations(searchHistory.get(0).dept_station_code,
                    searchHistory.get(0).arr_station_code);
        }
        if (historyAdapter != null) {
            historyAdapter.clear();
        }
        // A new adapter replaces the old one each time; the old adapter is cleared first so it no
        // longer holds the previous entries.
        historyAdapter = new SearchHistoryAdapter(getActivity(),
                R.layout.list_search_history_row, searchHistory);
        historyList.setAdapter(historyAdapter);
        historyAdapter.getFilter().filter("");
        historyList.setItemsCanFocus(false);
        historyList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // Tapping a history row only fills both station fields; it does not start
                        // a search.
                        setStations(
                                searchHistory.get(position).dept_station_code,
                                searchHistory.get(position).arr_station_code);
                    }
                });
    }

    /**
     * Both fields are assigned before either text is set, so an unknown code still nulls its field
     * even though the texts stay unchanged.
     */
    private void setStations(String depCode, String arrCode) {
        try {
            // A code not present in the station list yields null, and the resulting exception is
            // caught below, leaving the texts unchanged; the search button refuses a null station.
            originStation = findStation(depCode);
            destinationStation = findStation(arrCode);
            originEdit.setText(Html.fromHtml(originStation.toStringHTMLWithLocation()));
            destinationEdit.setText(Html.fromHtml(destinationStation.toStringHTMLWithLocation()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive linear search over the loaded stations. It returns null for an unknown
     * code, a null code or an empty list, and the first match when codes repeat.
     */
    private TrainStationSpinnerData findStation(String stationCode) {
        for (TrainStationSpinnerData station : stationSpinnerList) {
            if (station.station_code.equalsIgnoreCase(stationCode)) {
                return station;
            }
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the station request and the banner slides when this fragment goes through onDestroy.
        stationTask.cancel(true);
        if (bannerTimer != null)
            bannerTimer.cancel();
    }

    private void hideReturnDate() {
        returnDateLabel.setVisibility(View.GONE);
        returnDateEdit.setVisibility(View.GONE);
    }

    /**
     * The two-day default is replaced right away by setReturnDate, which uses the saved return
     * date if it is not before departure and otherwise the departure date itself.
     */
    private void showReturnDate() {
        returnDateLabel.setVisibility(View.VISIBLE);
        returnDateEdit.setVisibility(View.VISIBLE);

        Calendar departCal = Calendar.getInstance();
        departCal.setTimeInMillis(departDate);
        departCal.add(Calendar.DAY_OF_YEAR, +2);
        returnDate = departCal.getTimeInMillis();

        returnDateEdit.setText(AppUtils.formatLongDate(AppUtils.toDate(returnDate)));

        setReturnDate(prefs.getLong("DateReturn", -1));
    }

    /**
     * A saved time earlier than now, including the -1 used when nothing is saved, leaves
     * departDate and its text unchanged. A future time is copied as is, since the calendar ends
     * set to that exact instant.
     */
    private void setDepartDate(Long newTime) {
        Calendar minAllowedCal = Calendar.getInstance();

        // Only restore a saved departure date that is not in the past
        if (minAllowedCal.getTime().getTime() <= newTime) {
            minAllowedCal.setTimeInMillis(System.currentTimeMillis());
            minAllowedCal.clear();
            minAllowedCal.setTimeInMillis(newTime);

            departDate = minAllowedCal.getTimeInMillis();
            departDateEdit.setText(AppUtils.formatLongDate(new Date(departDate)));
        }
    }

    /**
     * The return date is clamped so it is never before departDate. Example: -1 or any earlier time
     * gives returnDate = departDate, while a later time is kept.
     */
    private void setReturnDate(Long newTime) {
        if (newTime < departDate) {
            returnDateEdit.setText(AppUtils.formatLongDate(AppUtils.toDate(departDate)));
            returnDate = departDate;
        } else {
            returnDateEdit.setText(AppUtils.formatLongDate(
                    AppUtils.toDate(newTime)));
            returnDate = newTime;
        }

    }

    private void bindViews(View container) {
        tripTypeGroup = (RadioGroup) container.findViewById(R.id.radioButtonGroup);
        originEdit = (EditText) container.findViewById(R.id.editTextDari);
        destinationEdit = (EditText) container.findViewById(R.id.editTextKe);
        adultSpinner = (Spinner) container.findViewById(R.id.spinnerDewasa);
        // Initial position only; restoreSearchState sets the adult selection again from
        // preferences.
        adultSpinner.setSelection(1);
        infantSpinner = (Spinner) container.findViewById(R.id.spinnerBayi);
        classSpinner = (Spinner) container.findViewById(R.id.spinnerKelas);
        searchButton = (Button) container.findViewById(R.id.buttonCari);
        returnDateLabel = (TextView) container.findViewById(R.id.textViewPulang);
        departDateEdit = (EditText) container.findViewById(R.id.editTextPergi);
        returnDateEdit = (EditText) container.findViewById(R.id.editTextPulang);
        historyList = (ListView) container.findViewById(R.id.listViewHistorySearch);
        switchAirportButton = (ImageView) container.findViewById(R.id.imageButtonSwitchAirport);
        roundTripRadio = (RadioButton) container.findViewById(R.id.radioButtonPulangPergi);
        oneWayRadio = (RadioButton) container.findViewById(R.id.radioButtonSekaliJalan);
        bannerPager = (ViewPager) container.findViewById(R.id.pagerBanner);
        bannerIndicator = (CirclePageIndicator) container.findViewById(R.id.indicatorBanner);
        bannerContainer = (LinearLayout) container.findViewById(R.id.linearLayoutBanner);
        scrollView = (NestedScrollView) container.findViewById(R.id.scrollView);
        contentLayout = (LinearLayout) container.findViewById(R.id.linearLayoutContent);
    }

    private void loadStations() {
        try {
            // The whole list is rebuilt from the database each time, so a refresh from the station
            // task replaces the entries findStation searches.
            stations = stationDb.getAllStationsSorted();

            stationSpinnerList.clear();

            for (gSonStation station : stations) {
                stationSpinnerList.add(new TrainStationSpinnerData(station.station_code,
                        station.station_name, station.city_name, -1));
            }

            AirportSpinnerAdapter originAdapter = new AirportSpinnerAdapter(
                    getActivity(),
                    R.layout.spinner_flight_row,
                    stationSpinnerList);
            StationSpinnerAdapter destinationAdapter = new StationSpinnerAdapter(
                    getActivity(),
                    R.layout.spinner_flight_row,
                    stationSpinnerList);

            int selectOriginIdx = 0,
                    selectDestinationIdx = 0;

            for (TrainStationSpinnerData station : stationSpinnerList) {
                if (station.station_code.equals("GMR")) {
                    selectOriginIdx = stationSpinnerList.indexOf(station);
                } else if (station.station_code.equals("BD")) {
                    selectDestinationIdx = stationSpinnerList.indexOf(station);
                }
            }

            // searchHistory is null only on the first call, made before loadSearchHistory, so a
            // reload after the station refresh keeps the user's current stations.
            if (searchHistory == null) {
                setStations("GMR", "BD");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 1 marks the origin picker and 2 the destination picker; onActivityResult uses
     * these codes to choose which field to fill.
     */
    private void openStationPicker(boolean isReturn, TrainStationSpinnerData preselectedStationData) {
        Intent intent = new Intent(getContext(), TrainPickerActivity.class);

        if (preselectedStationData != null) {
            intent.putExtra(TrainPickerActivity.selectedAirportKey, preselectedStationData.station_code);
        }

        intent.putExtra("is_return", isReturn);
        startActivityForResult(intent, !isReturn ? 1 : 2);
    }

    /**
     * Both current dates are passed so the picker can show the range. Request code 3 is for
     * departure and 4 for return.
     */
    private void openDatePicker(boolean isReturn) {
        Intent intent = new Intent(getContext(), DatePickerActivity.class);

        intent.putExtra(DatePickerActivity.EXTRA_IS_RETURN, isReturn);
        intent.putExtra(DatePickerActivity.EXTRA_DATE_PERGI, departDate);
        intent.putExtra(DatePickerActivity.EXTRA_DATE_PULANG, returnDate);

        startActivityForResult(intent, !isReturn ? 3 : 4);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                TrainStationSpinnerData selectedAirport = data.getParcelableExtra(TrainPickerActivity.flightDataKey);
                // The returned code is looked up again, so the field refers to the matching
                // instance in stationSpinnerList rather than the parcelled copy.
                originStation = findStation(selectedAirport.station_code);

                originEdit.setText(Html.fromHtml(originStation.toStringHTMLWithLocation()));
                scrollToView(originEdit);
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                TrainStationSpinnerData selectedAirport = data.getParcelableExtra(TrainPickerActivity.flightDataKey);
                destinationStation = findStation(selectedAirport.station_code);

                destinationEdit.setText(Html.fromHtml(destinationStation.toStringHTMLWithLocation()));
                scrollToView(destinationEdit);
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                Long departDateChosen = data.getLongExtra(DatePickerActivity.EXTRA_SELECTED_PERGI, -1L),
                        returnDateChosen = data.getLongExtra(DatePickerActivity.EXTRA_SELECTED_PULANG, -1L);

                // A missing extra yields -1, so only positive values replace a date. The departure
                // picker may also return a new return date.
                if (departDateChosen > 0) {
                    departDate = departDateChosen;
                    departDateEdit.setText(AppUtils.formatLongDate(
                            new Date(departDateChosen)));
                }

                if (returnDateChosen > 0) {
                    returnDate = returnDateChosen;
                    returnDateEdit.setText(AppUtils.formatLongDate(
                            new Date(returnDateChosen)));
                }
                scrollToView(departDateEdit);
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                Long returnDateChosen = data.getLongExtra(DatePickerActivity.EXTRA_SELECTED_PULANG, -1L);

                if (returnDateChosen > 0) {
                    returnDate = returnDateChosen;
                    returnDateEdit.setText(AppUtils.formatLongDate(
                            new Date(returnDateChosen)));
                }
                scrollToView(returnDateEdit);
            }
        }
    }

    private void showBanners(gSonBannerData bannerData) {
        // A new adapter is built on each call, so a reload replaces earlier banners instead of
        // adding to them. Each banner fragment receives its index in the list.
        bannerAdapter = new BannerPagerAdapter(
                getFragmentManager());

        bannerPager.setAdapter(bannerAdapter);
        bannerIndicator.setViewPager(bannerPager);

        int counter = 0;
        for (gSonBannerData.Datum data : bannerData.result.data) {
            bannerItem = BannerFragment.newInstance(data, counter);
            bannerAdapter.addBanner(bannerItem);

            counter++;
        }

        bannerAdapter.notifyDataSetChanged();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        ViewGroup.LayoutParams bannerLayParams = bannerContainer.getLayoutParams();

        // Banner height follows the banner image aspect ratio
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Divides the screen width (or the height in landscape) by the ratio. Example: a
                // width of 1080 pixels gives a banner height of 567 pixels.
                bannerLayParams.height = (int) (displayMetrics.heightPixels / 1.9047619048);
            } else {
                bannerLayParams.height = (int) (displayMetrics.widthPixels / 1.9047619048);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If reading the display configuration throws, a fixed height of 100 dp converted to
            // pixels is used.
            bannerLayParams.height = AppUtils.dpToPx(getActivity(), 100);
        }
    }

    private void loadBannerData(gSonBannerData bannerData) {
        // An empty list, as a cached response may hold, shows nothing: the slides need a banner.
        if (bannerData != null && bannerData.result != null && bannerData.result.data != null
                && bannerData.result.data.size() > 0) {
            try {
                // Set as soon as a banner list arrives, before showing it succeeds.
                bannerLoaded = true;
                showBanners(bannerData);
                bannerContainer.setVisibility(View.VISIBLE);

                // The Handler binds to the calling thread's looper, the UI thread here because
                // this runs from onPostExecute, so the timer thread only posts and the pager is
                // changed on the UI thread.
                final Handler handler = new Handler();
                final Runnable slideRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Advances with wrap-around. Example: with three banners, the next index
                        // after 2 is (2 + 1) % 3 = 0.
                        bannerPager.setCurrentItem((bannerPager.getCurrentItem() + 1) % bannerPager.getAdapter().getCount(), true);
                    }
                };

                // Advance the banner pager periodically on the UI thread; a view made again
                // replaces the timer of the one before.
                if (bannerTimer != null)
                    bannerTimer.cancel();
                bannerTimer = new Timer();
                bannerTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(slideRunnable);
                    }
                }, bannerIntervalMs, bannerIntervalMs);
            } catch (Exception e) {
                bannerContainer.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the banner list on a background thread into bannerData and response, and then shows
     * it from onPostExecute on the UI thread.
     */
    class BannerLoadTask extends AsyncTask {
        String response;
        /**
         * Starts as an empty instance. If the request or parsing throws, this instance stays in
         * place and the cache fallback below is not used.
         */
        gSonBannerData bannerData = new gSonBannerData();
        int count = 0;
        boolean changed = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchBanner((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onBannerResult((String) result);
        }

        protected String fetchBanner(String... urls) {
            try {
                prefs.getInt("bannerType", 0);
                String url = AppConfig.bannerBaseUrl + "/v2/getbanner/train/android";
                response = new HttpRequestClient(url, getActivity()).getUrl("", new HashMap<String, String>());
                // The parsed data and raw response are kept in the task's fields, which is how
                // onBannerResult gets them. The returned value carries nothing.
                bannerData = new Gson().fromJson(response, gSonBannerData.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onBannerResult(String result) {
            super.onPostExecute(result);
            // The cached response is parsed before it is known whether it is needed, so a
            // malformed cache throws here, outside the try below, and ends the callback.
            gSonBannerData cachedData = new gSonBannerData();
            String cachedResponse = prefs.getString("banner_response", "");
            if (!cachedResponse.equals("")) {
                cachedData = new Gson().fromJson(cachedResponse, gSonBannerData.class);
            }
            try {
                // The cached banners are used only when parsing the new response produced null.
                // Gson returns null, for example, for a null or empty response.
                if (bannerData != null) {
                    if (bannerData.result != null && bannerData.result.data != null) {
                        if (bannerData.result.data.size() > 0) {
                            loadBannerData(bannerData);
                        }
                        // A response with a banner list is cached and time-stamped even when the
                        // list is empty; an empty list simply shows nothing.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("banner_last_update", Calendar.getInstance().getTimeInMillis());
                        editor.putString("banner_response", response);
                        editor.commit();
                    }
                } else {
                    loadBannerData(cachedData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the banner fragments in insertion order; the page count and positions come directly
     * from this list.
     */
    class BannerPagerAdapter extends FragmentPagerAdapter {
        private final ArrayList<Fragment> banners = new ArrayList<Fragment>();

        public BannerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addBanner(Fragment bannerItem) {
            // A null fragment is skipped, so the page count equals the number of non-null banners
            // added.
            if (bannerItem != null) {
                banners.add(bannerItem);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return banners.get(position);
        }

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    /**
     * Refreshes the station table from the server in the background, then reloads the station list
     * on the UI thread if anything was stored.
     */
    class TrainStationTask extends AsyncTask {
        gSonGetAllTrainStationUsed stationsData = new gSonGetAllTrainStationUsed();
        int stationCount = 0;
        boolean changed = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchStations((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onStationsResult((String) result);
        }

        protected String fetchStations(String... urls) {
            try {
                final HttpRequestClient httpClient = new HttpRequestClient(
                        AppConfig.baseUrl + "/train_api/train_station", getActivity());
                final Map<String, String> params = new HashMap<String, String>();

                // The token must be set before this runs: either a stored one or one written by
                // TokenTask before it starts this task.
                params.put("token", token);
                params.put("output", "json");
                params.put("lang", activity.getLanguageCode());

                String response = httpClient.getUrl("", params);

                // Builds a JSON object only as a check: a response that is not a JSON object
                // throws JSONException here, before any parsing or storing.
                JSONObject responseJSON = new JSONObject(response);
                Gson gson = new Gson();
                stationsData = gson.fromJson(response,
                        gSonGetAllTrainStationUsed.class);

                // Store the station list only when the server has more stations than the local database
                if (stationsData != null) {
                    // Stores only when the server list minus one still exceeds the local count.
                    // Example: 120 server stations and 118 local gives 119 > 118, so all 120 are
                    // inserted; with 119 from the server, 118 > 118 is false and nothing is
                    // stored.
                    if (stationsData.stations.station.size() - 1 > stationDb.countStations()) {
                        changed = true;
                        for (gSonStation station : stationsData.stations.station) {
                            stationDb.insertStation(station.station_name,
                                    station.station_code, station.city_name);
                        }

                        // Only set on the storing path; the UI relies on the changed flag instead.
                        stationCount = stationsData.stations.station.size();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onStationsResult(String result) {
            super.onPostExecute(result);

            try {
                // The diagnostic block of the response is passed to AppUtils.handleTokenResponse
                // before the station list is reloaded.
                AppUtils.handleTokenResponse(stationsData.diagnostic, getActivity());

                if (stationsData != null) {
                    if (stationsData.stations != null) {
                        if (changed) {
                            loadStations();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The loading dialog is hidden whether the refresh succeeded or not, which ends the
            // dialog the token task showed.
            progressDialog.hide();
        }
    }

    /**
     * Requests a session token and stores it under "Token". On success it starts the station task;
     * on failure it finishes the activity.
     */
    class TokenTask extends AsyncTask {
        boolean tokenOk = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchToken((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onTokenResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays up through the token and station requests; TrainStationTask or a
            // failed token result hides it.
            progressDialog.show();
        }

        protected String fetchToken(String... urls) {
            try {
                final HttpRequestClient httpClient = new HttpRequestClient(
                        AppConfig.baseUrl + "/apiv1/payexpress", getActivity());
                final Map<String, String> params = new HashMap<String, String>();
                params.put("method", "getToken");
                params.put("secretkey", "YOUR_SECRET_KEY");
                params.put("output", "json");
                params.put("lang", activity.getLanguageCode());

                // A previous token is sent along when one exists; otherwise the parameter is
                // omitted.
                if (!oldToken.equals("")) {
                    params.put("token", oldToken);
                }

                String response = httpClient.getUrl("", params);
                // getString throws when the key is absent, which lands in the catch and marks the
                // token as failed.
                String newToken = new JSONObject(response).getString("token");

                if (!newToken.equals("")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Token", newToken);
                    editor.commit();
                    token = newToken;
                    tokenOk = true;
                }
            } catch (Exception e) {
                tokenOk = false;
                e.printStackTrace();
            }
            // Returns the token field, which keeps its earlier value when the request fails.
            return token;
        }

        protected void onTokenResult(String result) {
            super.onPostExecute(result);

            try {
                // tokenOk is true only when a non-empty token was received. An empty token or any
                // exception leads to the failure branch, which closes the screen.
                if (tokenOk) {
                    if (stationTask.getStatus() != AsyncTask.Status.RUNNING) {
                        stationTask.execute(new String[]{""});
                    }
                } else {
                    progressDialog.hide();
                    AppUtils.showLongToast(getActivity(), R.string.err_connectionError);
                    getActivity().finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
