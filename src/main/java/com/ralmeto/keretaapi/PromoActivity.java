/*
 * Shows the promo banners fetched from the server in a vertical list, with swipe-to-refresh and a
 * retry button on error. Every load goes through refresh(), which clears the list, shows the
 * progress bar and starts a new BannerLoadTask, cancelling any task still running. The task
 * downloads and parses the banner JSON off the UI thread, then on the UI thread either shows a
 * connection error or passes the data to showBanners. showBanners fills the adapter, opens the
 * detail screen for the banner whose uri matches the "promo_uri" extra, and removes the saved
 * "PromoCode" preference when no current banner carries that code.
 */
package com.ralmeto.keretaapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.adapter.PromoBannerAdapter;
import com.ralmeto.keretaapi.gson.gSonBannerData;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;

import java.util.HashMap;

public class PromoActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private PromoBannerAdapter adapter;
    private BannerLoadTask bannerTask;
    private Button retryButton;
    private TextView infoView;
    private SwipeRefreshLayout swipeRefresh;
    private SharedPreferences preferences;
    /**
     * Null when the launching intent has no "promo_uri" extra, and set to null after the matching
     * detail screen has been opened once.
     */
    private String promoUri = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics.trackScreen("/PromoActivity");
        setContentView(R.layout.activity_promo);
        resetTitle();
        bindViews();

        // Read before refresh() so the first load can already match banners against it.
        promoUri = getIntent().getStringExtra("promo_uri");

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        adapter = new PromoBannerAdapter(this);
        recyclerView.setAdapter(adapter);

        // Must come after the adapter is created, because refresh() calls adapter.clearPromos()
        // first.
        refresh();
    }


    private void loadBanners() {
        // AsyncTask.cancel(true) stops a cancelled task's onPostExecute from running, so an older
        // request cannot overwrite the list that this new load fills.
        if (bannerTask != null) {
            bannerTask.cancelLoad();
        }

        // A fresh task is needed each time, since one AsyncTask instance can be executed only
        // once.
        bannerTask = new BannerLoadTask();
        // The argument is handed to fetchBanners, which does not read it.
        bannerTask.execute("");
    }

    private void bindViews() {
        // The progress bar is found under the framework id android.R.id.empty, not an app id.
        progressBar = (ProgressBar) findViewById(android.R.id.empty);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        retryButton = (Button) findViewById(R.id.buttonError);
        infoView = (TextView) findViewById(R.id.textViewInformation);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeColors(
                ContextCompat.getColor(this.getBaseContext(), R.color.primary));
        // Pulling down reloads through refresh(); the spinner is stopped in handleResult once the
        // task ends.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
    }

    private void showErrorResource(int errorMsgId) {
        showErrorText(getString(errorMsgId));
    }

    private void showErrorText(String errorText) {
        infoView.setText(errorText);
        infoView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        // Each error display sets a new listener on the same button, replacing the previous one.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
    }

    private void refresh() {
        // Clearing first keeps the new results from being appended after the old ones.
        adapter.clearPromos();
        progressBar.setVisibility(View.VISIBLE);
        infoView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        loadBanners();
    }

    private void showBanners(gSonBannerData banners) {
        // Reads the same preferences file and mode as the preferences field.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        Intent intent = new Intent(this, PromoDetailActivity.class);

        if ((banners != null) && (banners.result != null) && (banners.result.data != null)) {
            progressBar.setVisibility(View.GONE);
            boolean promoValid = false;
            for (gSonBannerData.Datum data : banners.result.data) {
                adapter.addPromo(data);
                // The saved code is compared against each banner's promo code, ignoring case.
                if (preferences.getString("PromoCode", "").equalsIgnoreCase(data.promo_code)) {
                    promoValid = true;
                }
                if ((promoUri != null) && (!promoUri.isEmpty())) {
                    // The banner's uri is compared against the requested one, ignoring case.
                    if (data.uri.equalsIgnoreCase(promoUri)) {
                        intent.putExtra("detail_promo", data);
                    }
                }
            }

            // This runs after the loop so the extra holds the final matching banner. A uri that
            // matches no banner opens nothing, and once opened the uri is cleared, so a swipe
            // refresh or retry does not open it again.
            if (intent.hasExtra("detail_promo")) {
                // NEW_TASK is set on the intent before the detail activity is started.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                promoUri = null;
            }

            // Drop a saved promo code that no longer matches any current banner
            if (!promoValid) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("PromoCode");
                // commit() writes synchronously, so the key is gone before this method returns.
                editor.commit();
            }
        } else {
            // Reached when the parsed data, its result or its data list is null.
            showErrorResource(R.string.err_connectionError);
        }
    }

    /**
     * Holds one request's state; the response and parsed data live in fields rather than in the
     * AsyncTask result.
     */
    class BannerLoadTask extends AsyncTask<String, Void, String> {

        String responseJson;
        /**
         * Gson gives null for a null response string, which handleResult then shows as a
         * connection error.
         */
        gSonBannerData banner = new gSonBannerData();
        int attempts = 0;
        boolean loaded = false;

        @Override
        protected String doInBackground(String... params) {
            return fetchBanners(params);
        }

        @Override
        protected void onPostExecute(String feed) {
            handleResult(feed);
        }

        /**
         * Runs on the background thread and stores its outcome in responseJson and banner; it
         * returns null, so onPostExecute always receives null.
         */
        protected String fetchBanners(String... params) {
            try {
                String url = AppConfig.baseUrl + "/v2/getbanner/train/android";
                responseJson = new HttpRequestClient(url, getApplicationContext()).getUrl("",new HashMap<String, String>());
                banner = new Gson().fromJson(responseJson, gSonBannerData.class);
            } catch (Exception e) {
                // Any network or parse exception is logged and leaves banner as it was before the
                // request.
                e.printStackTrace();
            }
            return null;
        }

        public void cancelLoad() {
            cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the background work starts.
            progressBar.setVisibility(View.VISIBLE);
        }

        protected void handleResult(String feed) {
            super.onPostExecute(feed);
            // The swipe spinner is stopped whichever way the result goes.
            swipeRefresh.setRefreshing(false);
            try {
                if ((banner == null) || (banner.result == null) || (banner.result.data == null)) {
                    showErrorResource(R.string.err_connectionError);

                } else {
                    // An empty list also ends the loading, with no banners shown.
                    showBanners(banner);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
