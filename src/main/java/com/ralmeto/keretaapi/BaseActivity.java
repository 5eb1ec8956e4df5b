/*
 * Base activity that applies the language saved in the default shared preferences to the app's
 * resources, installs a toolbar whose back arrow finishes the activity, and builds an analytics
 * tracker that subclasses read through the public analytics field. The locale is applied before
 * super.onCreate so the first resources load in that language, and again on resume and on each
 * configuration change. Subclasses call setupToolbar or setActionBarTitle only after their layout,
 * which must contain R.id.toolbar, has been set.
 */
package com.ralmeto.keretaapi;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ralmeto.keretaapi.analytics.AnalyticsApplication;
import com.ralmeto.keretaapi.util.AnalyticsTracker;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Lowercased code cached by applyLocale and getLanguageCode; it stays "id" until one of them
     * runs.
     */
    private String language = "id";
    public AnalyticsTracker analytics;

    public void setActionBarTitle(String title) {
        setupToolbar(title, null);
    }

    public void setupToolbar(String title, String subtitle) {
        // Returns null when the current layout has no R.id.toolbar, and the setNavigationIcon call
        // below then throws.
        toolbar = (Toolbar) findViewById(R.id.toolbar);


        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // setTitles goes through getSupportActionBar, so it runs only after the toolbar is
        // installed above.
        setTitles(title, subtitle);
    }

    /**
     * Setup header title, sub title or break title to toolbar.
     * If first param value length > 0, toolbar title will be replaced by first param value.
     * And sub title will replaced by second param value.
     *
     * @param title    toolbar title
     * @param subTitle toolbar subtitle, or null to keep the current one
     */
    public void setTitles(String title, String subTitle) {
        // title must be non-null; an empty string keeps the current title, which resetTitle relies
        // on.
        if (title.length() > 0) {
            getSupportActionBar().setTitle(title);
        }
        if (subTitle != null) {
            getSupportActionBar().setSubtitle(subTitle);
        }
    }

    public void resetTitle() {
        // Reinstalls the toolbar with an empty title and a null subtitle, so neither text changes.
        setActionBarTitle("");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so a language saved on another screen takes effect when the
        // user returns here.
        applyLocale();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyLocale();
        super.onCreate(savedInstanceState);
        // The cast requires the application class to be AnalyticsApplication; any other class
        // throws ClassCastException here.
        AnalyticsApplication application = (AnalyticsApplication)getApplication();
        analytics = new AnalyticsTracker(application,getApplication(),getApplicationContext());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The saved language is reapplied after super has applied the new configuration.
        applyLocale();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    void applyLocale() {
        // Falls back to "id" when the preference is absent or null.
        String languageCode = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "id");
        if (languageCode == null) languageCode = "id";
        this.language = languageCode.toLowerCase();
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Updating the base context's resources changes which localized strings later lookups
        // return.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public String getLanguageCode(){
        String langcode = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "id");
        if(langcode == null) langcode = "id";
        // A stored "EN" is returned as "en".
        this.language = langcode.toLowerCase();
        return this.language;
    }

    /**
     * A method to get app currency on SharedPreference.
     *
     * @return String value currency.
     */
    public String getCurrencyCode(){
        // Defaults to "IDR" and uppercases the stored value, so "usd" is returned as "USD".
        String currencyCode = PreferenceManager.getDefaultSharedPreferences(this).getString("currency", "IDR");
        if(currencyCode == null) currencyCode = "IDR";
        this.language = currencyCode.toUpperCase();
        return this.language;
    }
}
