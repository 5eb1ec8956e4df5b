/*
 * Fragment that lists the trains for one leg of a trip: a background SearchTask sends the route,
 * date and passenger counts to the train search endpoint and parses the JSON reply with Gson. The
 * order of calls is newInstance storing the arguments, onCreateView binding the views, and
 * onActivityCreated reading the arguments, building the adapter and starting the task. On the main
 * thread the task hands the parsed result to searchListener, which either shows an error with a
 * retry button or fills the adapter, sorts it and fills the header. The last non-empty result is
 * kept so the share menu can turn it into plain text.
 */
package com.ralmeto.keretaapi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.adapter.TrainListAdapter;
import com.ralmeto.keretaapi.data.DataTrain;
import com.ralmeto.keretaapi.database.AppDatabase;
import com.ralmeto.keretaapi.gson.gSonSearchTrainUsed;
import com.ralmeto.keretaapi.gson.gSonSearch_queries;
import com.ralmeto.keretaapi.gson.gSonTrainResult;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment to show list of train result. The fragment will search list of train on background process.
 * After the search is finished, the result is pushed to {@link #adapter}.
 * The {@link #adapter} using layout params list_train_row in package layout.
 */

public class TrainListFragment extends Fragment {
    private ProgressBar progressBar;
    private TextView routeText, dateText, detailText;
    private ImageView errorImage;
    private ListView listView;
    private TextView errorText;
    private Button errorButton;
    private TrainListAdapter adapter;
    /**
     * Set only when a search returns at least one departure; shareTrains does nothing while it is
     * null.
     */
    private gSonSearchTrainUsed searchResult;
    private LinearLayout detailLayout;
    private ImageButton drawerButton;
    private gSonSearch_queries searchQueries;
    private gSonTrainResult trainResult;
    private DataTrain train;
    /**
     * Read from the "Token" preference in onActivityCreated and sent with each search request.
     */
    private String token = "";
    /**
     * Days added to the travel date before the request; for example, 1 turns a search for the 10th
     * into a search for the 11th.
     */
    private int plusDay = 0;
    private SharedPreferences prefs;
    /**
     * When true, the request swaps the stations and uses the return date, a different adapter
     * constructor is used, and the return-trip label appears in the header.
     */
    private boolean isReturn = false;
    /**
     * -1 means no sort choice is saved; otherwise it holds the index 0 to 2 from the sort dialog.
     */
    private int sortWay = -1;
    private SearchTask searchTask;
    /**
     * Host activity, which supplies the analytics tracker for the adapter and the language sent
     * with each request.
     */
    private ListTrainPagerTitleStrip listActivity;
    private AppDatabase stationDb;

    /**
     * Invoked from onPostExecute on the main thread, so implementations may touch views directly.
     */
    private interface SearchCallback {
        void onResult(gSonSearchTrainUsed result);
    }

    /**
     * Handles a parsed, non-null response by picking between the error views and the filled list.
     */
    private SearchCallback searchListener = new SearchCallback() {
        @Override
        public void onResult(gSonSearchTrainUsed result) {
            // This call receives result.diagnostic before any null check, so it can be given null.
            AppUtils.handleTokenResponse(result.diagnostic, getActivity());
            // Each response that carries a diagnostic overwrites the shared static currency.
            if (result.diagnostic != null)
                AppConfig.currency = result.diagnostic.currency;
            // With no departures there are three outcomes. With no diagnostic it shows the
            // connection error. If the diagnostic has a confirm and status "200", it shows
            // train-not-found. Otherwise it shows the diagnostic's error_msgs as they are.
            if (result.departures == null) {
                if (result.diagnostic == null)
                    showErrorMessage(R.string.err_connectionError);
                else if (result.diagnostic.confirm != null) {
                    if (result.diagnostic.status.equals("200")) {
                        errorImage.setVisibility(View.VISIBLE);
                        showErrorMessage(R.string.err_trainNotFound);
                    } else
                        showErrorText(result.diagnostic.error_msgs);
                } else
                    showErrorText(result.diagnostic.error_msgs);
            } else {
                // If departures is present but its list is empty, this falls through to the same
                // not-found view as a status "200" confirm.
                if (result.departures.result.size() > 0) {
                    searchResult = result;

                    // The round-trip flag is set on the result before the adapter receives it.
                    if (train.getPulangPergi())
                        result.round_trip = true;

                    adapter.clear();
                    // The search context and plusDay are handed over before any rows are added.
                    adapter.setSearch(result, plusDay);
                    for (gSonTrainResult r : result.departures.result)
                        adapter.addResult(r);
                    adapter.getFilter().filter("");
                    setupSortButton();

                    // The saved choice is reapplied on every result. With nothing saved,
                    // applySort(2) orders the rows by departure time, latest first.
                    sortWay = prefs.getInt("SortingBy", -1);
                    if (sortWay != -1)
                        applySort(sortWay);
                    else
                        applySort(2);

                    // Builds "Name(CODE)→Name(CODE)". If a lookup finds no station, get(0) throws,
                    // the exception is printed, and the route text stays unchanged.
                    try {
                        String sqString = stationDb.searchStations(result.search_queries.dep_station).get(0).station_name + "(" + result.search_queries.dep_station + ")→" + stationDb.searchStations(result.search_queries.arr_station).get(0).station_name + "(" + result.search_queries.arr_station + ")";
                        routeText.setText(sqString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The date is shown in short form with a label for the outbound or the return
                    // leg.
                    if (!isReturn) {
                        dateText.setText(AppUtils.toShortDate(result.search_queries.date) + " (" + getString(R.string.Tiket_LIST_train_PERGI) + ")");
                    } else {
                        dateText.setText(AppUtils.toShortDate(result.search_queries.date) + " (" + getString(R.string.Tiket_LIST_train_PULANG) + ")");
                    }

                    // Each plural string picks its form from the count and also formats that
                    // count; for example, 2 adults and 0 infants give the plural adult form and
                    // the zero-count infant form.
                    String sPass = getResources().getQuantityString(R.plurals.Tiket_DETAIL_ORDER_DEWASA, result.search_queries.count_adult,
                            result.search_queries.count_adult) + ", " + getResources().getQuantityString(R.plurals.Tiket_DETAIL_ORDER_BAYI, result.search_queries.count_infant,
                            result.search_queries.count_infant);

                    detailText.setText(sPass);
                    routeText.setTypeface(Typeface.DEFAULT_BOLD);
                    dateText.setTypeface(Typeface.DEFAULT_BOLD);
                    detailText.setTypeface(Typeface.DEFAULT_BOLD);
                    detailLayout.setVisibility(View.GONE);
                } else {
                    // The not-found image appears only in this path and the status "200" path;
                    // onPreExecute hides it again before the next run.
                    errorImage.setVisibility(View.VISIBLE);
                    showErrorMessage(R.string.err_trainNotFound);
                }
            }
        }
    };

    /**
     * Create instance for TrainListFragment
     *
     * @param gSonTrainResult     Selected train
     * @param gSonSearch_queries  Search query used to get @gSonTrainResult
     * @param train               Train object
     * @param plusDay             number of days added to the travel date
     * @param isReturn            whether the list is for the return trip
     * @return TrainListFragment instance
     */
    public static TrainListFragment newInstance(gSonTrainResult gSonTrainResult, gSonSearch_queries gSonSearch_queries, DataTrain train, int plusDay, boolean isReturn) {
        // The keys written here must match the ones read back in onActivityCreated(Bundle). The 1 passed to Bundle
        // is only an initial capacity, and the bundle grows to hold all five entries.
        TrainListFragment fragment = new TrainListFragment();

        Bundle args = new Bundle(1);
        args.putParcelable("gSonTrainResult", gSonTrainResult);
        args.putParcelable("gSonSearch_queries", gSonSearch_queries);
        args.putParcelable("train", train);
        args.putInt("plusday", plusDay);
        args.putBoolean("isReturn", isReturn);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Hides the progress bar and shows the message and a retry button. Each call replaces the
     * button's listener with one that runs reloadTrains.
     */
    private void showErrorText(String text) {
        errorText.setText(text);
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
        errorButton.setVisibility(View.VISIBLE);
        errorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reloadTrains();
            }
        });
    }

    private void showErrorMessage(int intMessage) {
        showErrorText(getString(intMessage));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchTask != null)
            searchTask.cancel(true);
        searchTask = null;
    }

    /**
     * Add share menu to {@link Menu} parameter
     *
     * @param menu     Layout params menu.
     * @param inflater Layout params inflater
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The Share item is added with the action-bar flag only on API 14 and above; below that it
        // is a plain submenu.
        super.onCreateOptionsMenu(menu, inflater);
        // Menu item id 3 must match case 3 in onOptionsItemSelected(MenuItem). The lint suppression covers the
        // setShowAsAction call, which runs only on API 14 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            menu.addSubMenu(0, 3, 0, "Share").setIcon(R.drawable.ic_share).getItem();
        else {
            SubMenu shareMenu = menu.addSubMenu(0, 3, 0, "Share").setIcon(R.drawable.ic_share);
            shareMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Handle each menu item click.
     *
     * @param item selected menu item
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {

            case 3:
                isHandled = true;
                shareTrains();
                break;
            default:
                // Any id other than 3 goes to the default handling, whose return value is passed
                // back.
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    /**
     * Shares the search result as plain text through an app chooser.
     */
    private void shareTrains() {
        // Before a successful search, tapping Share does nothing.
        if (searchResult != null) {

            String linkText = getString(R.string.Tiket_Share_Subject) + "\n\n";
            linkText += "Download App Tiket Kereta Api - https://play.google.com/store/apps/details?id=com.ralmeto.keretaapi\n";
            linkText += "Become Our Fan on Facebook - http://www.facebook.com/ExampleTravelPage\n";
            linkText += "http://www.travel-app.example\n\n";
            // The format string takes two arguments, the "Name(CODE)->Name(CODE)" route and the
            // search date.
            linkText += String.format(getString(R.string.Tiket_Share_Body), stationDb.searchStations(searchResult.search_queries.dep_station).get(0).station_name + "(" + searchResult.search_queries.dep_station + ")->"
                    + stationDb.searchStations(searchResult.search_queries.arr_station).get(0).station_name + "(" + searchResult.search_queries.arr_station + ")", searchResult.search_queries.date) + "\n\n";
            // One block per departure. The infant price line is written only when that price is
            // non-null and non-zero, so a price_infant of 0 drops the line.
            for (gSonTrainResult t : searchResult.departures.result) {
                linkText += t.train_name + " " + t.train_id + "\n";
                linkText += "Subclass " + t.subclass_name + "\n";
                linkText += t.class_name_lang + "(" + getString(R.string.Tiket_ORDER_INFO_PENUMPANG_DEWASA) + ")" + " : " + AppUtils.formatPrice(t.price_adult) + "\n";
                if (t.price_infant != null && t.price_infant.doubleValue() != 0.0) {
                    linkText += t.class_name_lang + "(" + getString(R.string.Tiket_ORDER_INFO_PENUMPANG_BAYI) + ")" + " : " + AppUtils.formatPrice(t.price_infant) + "\n";
                }
                linkText += getString(R.string.Tiket_DETAIL_ORDER_PERGI) + " : " + t.departure_time + "\n";
                linkText += getString(R.string.Tiket_DETAIL_ORDER_TIBA) + " : " + t.arrival_time + "\n\n";
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, linkText);
            sendIntent.setType("text/plain");
            // The chooser lets the user pick the receiving app for the text/plain ACTION_SEND
            // intent.
            Intent shareIntent = Intent.createChooser(sendIntent, "Share With");
            startActivity(shareIntent);
        }
    }

    /**
     * Begin create view in fragment.
     *
     * @param inflater           inflater for the layout
     * @param container          parent view
     * @param savedInstanceState saved state
     * @return View of the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // false keeps the root unattached, because the fragment manager adds the returned view to
        // the container itself.
        View root = inflater.inflate(R.layout.activity_list_train, container, false);
        bindViews(root);
        return root;
    }

    private void bindViews(View root) {
        this.listView = (ListView) root.findViewById(R.id.listViewDepaturer);
        this.routeText = (TextView) root.findViewById(R.id.textViewGoDetTrainName);
        this.dateText = (TextView) root.findViewById(R.id.textViewGoDetTrainDate);
        this.detailText = (TextView) root.findViewById(R.id.textViewGoDetTrainDetail);
        this.detailLayout = (LinearLayout) root.findViewById(R.id.linearLayoutDetailFlight);
        this.errorImage = (ImageView) root.findViewById(R.id.imgViewError);
        this.drawerButton = (ImageButton) root.findViewById(R.id.buttonDrawer);
        this.errorButton = (Button) root.findViewById(R.id.buttonError);
        // progressBar is also the list's empty view (set in onActivityCreated), so it shows whenever the adapter
        // has no rows.
        this.progressBar = (ProgressBar) root.findViewById(android.R.id.empty);
        this.errorText = (TextView) root.findViewById(R.id.textViewError);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // The cast requires the value of getActivity() to be a ListTrainPagerTitleStrip, otherwise
        // ClassCastException. listActivity supplies the analytics tracker and the request language.
        listActivity = (ListTrainPagerTitleStrip) getActivity();

        // Used for the station-name lookups in the result handler and in shareTrains.
        stationDb = new AppDatabase(getActivity());
        this.trainResult = getArguments().getParcelable("gSonTrainResult");
        this.searchQueries = getArguments().getParcelable("gSonSearch_queries");
        this.train = getArguments().getParcelable("train");
        this.plusDay = getArguments().getInt("plusday");
        this.isReturn = getArguments().getBoolean("isReturn");

        // A named preference file, separate from the default preferences that BaseActivity reads
        // for the language; it holds both "Token" and "SortingBy".
        prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), getActivity().MODE_PRIVATE);
        token = prefs.getString("Token", "");

        // Each row fades in over 200 ms while its translation runs over 300 ms.
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(200);
        set.addAnimation(animation);

        animation = new TranslateAnimation(
                -1, 50.0f, -1, 0.0f,
                -1, 0.0f, -1, 0.0f
        );
        animation.setDuration(300);
        set.addAnimation(animation);

        // A delay of 0.5 starts each row half an animation duration after the previous one.
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.5f);
        listView.setLayoutAnimation(controller);
        listView.setEmptyView(progressBar);
        // Both branches start the same search. The return branch differs only in also passing the
        // selected train and its query from the arguments to the adapter.
        if (!isReturn) {
            adapter = new TrainListAdapter(getActivity(), R.layout.list_train_row, listActivity.analytics, train);
            try {
                // The constructor throws only for a null listener, so this catch is reached only
                // in that case.
                searchTask = new SearchTask(searchListener);
                searchTask.execute(new DataTrain[]{train});
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            adapter = new TrainListAdapter(getActivity(), R.layout.list_train_row, listActivity.analytics, trainResult, searchQueries);
            try {
                searchTask = new SearchTask(searchListener);
                searchTask.execute(new DataTrain[]{train});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // onPostExecute runs on the main thread after this method returns, so the adapter is
        // attached before any rows arrive.
        this.listView.setAdapter(adapter);
    }

    /**
     * Clears the train list and performs the search task again.
     */
    public void reloadTrains() {
        // Any exception in this sequence is printed and the rest is skipped.
        try {
            adapter.clear();
            adapter.notifyDataSetInvalidated();
            progressBar.setVisibility(View.VISIBLE);

            // The previous task is cancelled before a new one starts, so a late reply from it
            // cannot fill the list.
            if (searchTask != null)
                searchTask.cancelTask();
            errorText.setVisibility(View.GONE);
            errorButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            searchTask = new SearchTask(searchListener);
            searchTask.execute(new DataTrain[]{train});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepared the sort menu to apply on click event to listener.
     */
    public void setupSortButton() {
        // Called after each successful result, and each call replaces the button's listener.
        drawerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                String[] items = new String[]{getString(R.string.Tiket_LIST_train_DIALOG_SORT_LIST_LOWEST_PRICE), getString(R.string.Tiket_LIST_train_DIALOG_SORT_LIST_EARLIEST_DEPARTURTIME), getString(R.string.Tiket_LIST_train_DIALOG_SORT_LIST_LATEST_DEPARTURTIME)};
                ArrayAdapter<String> adp = new ArrayAdapter<String>(v.getContext(), android.R.layout.simple_list_item_1, items);
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.Tiket_LIST_train_DIALOG_SORT_TITLE);
                builder.setAdapter(adp, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row index: 0 is lowest price, 1 earliest departure,
                        // 2 latest departure.
                        sortWay = which;

                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("SortingBy", which);
                        // commit writes synchronously, so the next result handled in onResult
                        // reads this choice.
                        edit.commit();
                        applySort(which);
                    }
                });
                builder.setCancelable(true);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                builder.show();

            }
        });
    }

    /**
     * A value outside 0 to 2 sorts nothing but still refreshes the filter.
     */
    private void applySort(int which) {
        if (which == 0)
            adapter.sortByPrice();
        else if (which == 1)
            adapter.sortByDepartureTime();
        else if (which == 2)
            adapter.sortByDepartureTimeDesc();

        // The filter runs again with an empty constraint after each sort.
        adapter.getFilter().filter("");

    }

    /**
     * Class to perform async search. Create new search request and parse the response with Gson.
     */
    class SearchTask extends AsyncTask {

        private SearchCallback listener = null;
        /**
         * Written by fetchTrains on the background thread and read in onPostExecute on the main
         * thread. It stays null when the request or parsing fails.
         */
        gSonSearchTrainUsed result;

        /**
         * Default constructor for Background search task.
         *
         * @param listener Param Object. Will called when search is finished with result.
         * @throws Exception Throws exception when the listener param is null.
         */
        SearchTask(SearchCallback listener) throws Exception {
            // The task is built only with a non-null listener, so deliverResult always has one to
            // call.
            this.listener = listener;
            if (this.listener == null)
                throw new Exception("Param cannot be null.");
        }

        public void cancelTask() {
            this.cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The not-found image from an earlier run is hidden before each new search.
            errorImage.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // fetchTrains always returns null; the parsed reply reaches onPostExecute through the
            // result field.
            return fetchTrains((DataTrain[]) params);
        }

        protected String fetchTrains(DataTrain... params) {
            try {
                // All query values go in the map below, and the URL path is fixed to the train
                // search endpoint.
                HttpRequestClient httpClient = new HttpRequestClient(AppConfig.apiUrl + "/search/train", getActivity());
                Map param = new HashMap();
                // The language comes from the host activity's preference, lowercased.
                param.put("lang", listActivity.getLanguageCode());
                param.put("d", params[0].getDari());
                param.put("a", params[0].getKe());

                // Outbound searches use the saved origin and destination with the departure date.
                // Return searches swap the two and use the return date. Calendar.add carries over
                // month ends, so the 30th of a 30-day month plus 2 days becomes the 2nd of the
                // next month.
                if (!isReturn) {
                    param.put("d", params[0].getDari());
                    param.put("a", params[0].getKe());
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(params[0].getDatePergi());
                    cal.add(Calendar.DATE, plusDay);
                    param.put("date", AppUtils.formatDate(cal.getTime()));
                } else {
                    param.put("d", params[0].getKe());
                    param.put("a", params[0].getDari());
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(params[0].getDatePulang());
                    cal.add(Calendar.DATE, plusDay);
                    param.put("date", AppUtils.formatDate(cal.getTime()));
                }

                // Passenger counts are sent as decimal strings.
                param.put("adult", String.valueOf(params[0].getDewasa()));
                param.put("child", String.valueOf(params[0].getAnak()));
                param.put("infant", String.valueOf(params[0].getBayi()));
                param.put("class", params[0].getKelas());
                param.put("token", token);
                param.put("output", "json");
                param.put("show", "all"); // display all classes
                // An empty path means the request goes to the base URL above with only the map's
                // parameters.
                String resp = httpClient.getUrl("", param);
                // Gson returns null for a null or empty reply. Network and parse exceptions are
                // caught below, which also leaves result null.
                result = new Gson().fromJson(resp, gSonSearchTrainUsed.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A null result shows the connection error without calling the listener; otherwise the
         * listener receives the parsed result.
         */
        protected void deliverResult(String value) {
            super.onPostExecute(value);
            if (result == null)
                showErrorMessage(R.string.err_connectionError);
            else {
                if (listener != null)
                    listener.onResult(result);
            }
        }

        @Override
        protected void onPostExecute(Object value) {
            // value is always null here, and casting null to String does not throw.
            deliverResult((String) value);
        }
    }

}
