/*
 * Hosts three swipeable pages (ticket search, cart and order check) behind a tab strip and a
 * navigation drawer, and keeps the drawer's checked item in step with the current page in both
 * directions. onCreate wires the drawer actions, builds the pager adapter, picks the starting page
 * from the "checkorder" and "cart" intent extras, and may show a what's-new dialog from the
 * "message" and "image_url" extras. The preferences file named by pref_key holds login state and
 * article-notification counters. An ArticleCountTask started at the end of onCreate refreshes
 * those counters from the server and updates the drawer icon and badge. Leaving by back needs two
 * presses within two seconds.
 */
package com.ralmeto.keretaapi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralmeto.keretaapi.gcm.RegistrationIntentService;
import com.ralmeto.keretaapi.gson.gSonArticleCount;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;
import com.ralmeto.keretaapi.util.SystemHelper;
import com.ralmeto.keretaapi.util.CustomImageViewFillWidth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main activity: tabbed pages with a navigation drawer.
 */

public class TiketTabActivity extends BaseActivity
{
    /**
     * Preference key for a stored version code, read in onCreate and compared with
     * currentVersionCode.
     */
    final private String VERSION_KEY = "version_number";
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private NavigationView navigationView;
    private String[] tabTitles;
    private DrawerLayout drawerLayout;
    /**
     * Stays 0 if the package lookup in onCreate throws.
     */
    private int currentVersionCode = 0;
    private Toolbar toolbar;
    private SharedPreferences prefs;
    private boolean initialized = false;
    /**
     * Set when the activity is opened with the "cart" or "checkorder" extra.
     */
    private boolean fromCartOrCheckOrder = false;
    private boolean restored = false;
    private boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate and setContentView so that it applies to the
        // views inflated from the layout.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tiket_tabs);

        // This is the same preferences file that ArticleCountTask reads and edits, so it must be
        // assigned before loadArticleCount runs.
        prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initializing view pager
        viewPager = (ViewPager) findViewById(R.id.pager);

        // Initializing tab layout
        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // Drawer menu
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Gravity.START opens the drawer from the leading edge, which follows the layout
                // direction.
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem item)
            {
                // The tapped item is unchecked first, so entries that open another screen or a
                // dialog do not stay highlighted; only the three page entries re-check themselves
                // below.
                item.setChecked(false); // remove selected item
                drawerLayout.closeDrawers();

                switch (item.getItemId())
                {
                    // The pager indices 0, 1 and 2 used by these three cases match the order in
                    // which fragments are added to the adapter further down.
                    case R.id.menu_search_flight: {
                        item.setChecked(true);
                        viewPager.setCurrentItem(0);

                        break;
                    }

                    case R.id.menu_cart: {
                        item.setChecked(true);
                        viewPager.setCurrentItem(1);

                        break;
                    }
                    case R.id.menu_check_order: {
                        item.setChecked(true);
                        viewPager.setCurrentItem(2);
                        break;
                    }
                    case R.id.menu_setting: {
                        Intent i = new Intent(getApplicationContext(), SettingPreferences.class);
                        startActivity(i);
                        break;

                    }
                    case R.id.menu_promo: {
                        Intent i = new Intent(getApplicationContext(), PromoActivity.class);
                        startActivity(i);
                        break;

                    }

                    case R.id.menu_scanpromo: {
                        openQrScanner();
                        break;

                    }
                    // Opening the articles screen removes both stored counters and resets the icon
                    // and badge, so they stay off until a later fetch reports new articles.
                    case R.id.menu_article: {
                        Intent i = new Intent(getApplicationContext(), ArticleActivity.class);
                        startActivity(i);

                        SharedPreferences.Editor ed = prefs.edit();
                        ed.remove("articleHasNew");
                        ed.remove("articleHasNewTotal");
                        ed.commit();

                        toolbar.setNavigationIcon(R.drawable.ic_menu);
                        setArticleCounter(R.id.menu_article, 0);
                        break;
                    }
                    case R.id.menu_logout: {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TiketTabActivity.this);
                        builder.setTitle("Log Out");
                        builder.setMessage(R.string.dialog_log_out_confirm);

                        // Confirming blanks both tokens, sets the flags to guest and logged out,
                        // and drops the saved email. It then restarts this activity with CLEAR_TOP
                        // so the pages are rebuilt in the guest state.
                        builder.setPositiveButton(R.string.dialog_log_out_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences settings = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("OldToken","");
                                editor.putString("Token","");
                                editor.putBoolean("status_login",false);
                                editor.putBoolean("status_guest", true);

                                editor.remove("emailLoginAddress");

                                // commit writes synchronously, so the restarted activity already
                                // reads the logged-out values.
                                editor.commit();

                                Intent i = new Intent(getApplicationContext(), TiketTabActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(i);
                            }
                        });

                        builder.setNegativeButton(R.string.dialog_log_out_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        builder.show();
                        break;
                    }

                    case R.id.menu_feedback: {
                        sendFeedbackEmail();
                        break;
                    }


                    default:
                        break;
                }

                // Returns true for every item, including ids not handled by the switch.
                return true;
            }
        });

        // The logout entry is shown only while status_login is true.
        updateLogoutVisibility();

        prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // Defaults to 0 when no version is stored, so any real version code compares as newer.
        int oldVersionCode = prefs.getInt(VERSION_KEY, 0);

        tabTitles = getResources().getStringArray(R.array.tab_title);

        try
        {
            currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if(currentVersionCode > oldVersionCode)
        {
        }

        String text = getIntent().getStringExtra("message");
        String imgUrl = getIntent().getStringExtra("image_url");

        // The dialog appears with an image only when both extras are non-empty. With text alone it
        // is shown without an image, and with no text there is no dialog, whatever the image URL.
        if(text != null && !text.equals("") && imgUrl != null && !imgUrl.equals(""))
        {
            showWhatsNewDialog(text, imgUrl);
        }
        else if(text != null && !text.equals(""))
        {
            showWhatsNewDialog(text, "");
        }

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // When the activity is opened straight onto the cart or check-order page, the search
        // fragment is told not to check the connection.
        boolean isCheckConnection = true;
        if(getIntent().getBooleanExtra("cart", false) == true || getIntent().getBooleanExtra("checkorder", false) == true)
        {
            fromCartOrCheckOrder = true;
            isCheckConnection = false;
        }

        // The order of the addFragment calls fixes the page indices: 0 is search, 1 is cart and 2
        // is check order. tab_title must therefore hold at least three entries.
        pagerAdapter.addFragment(new TicketSearchFragment().setCheckConnection(isCheckConnection), tabTitles[0], R.drawable.menu_search);

        OrderDetailFragment cartFragment = new OrderDetailFragment();
        // Lets the cart fragment add its own items to the toolbar menu.
        cartFragment.setHasOptionsMenu(true);
        pagerAdapter.addFragment(cartFragment, tabTitles[1], R.drawable.menu_cart);

        pagerAdapter.addFragment(new CheckOrderFragment(), tabTitles[2], R.drawable.menu_info);

        viewPager.setAdapter(pagerAdapter);
        // With a limit of 2, all three pages are kept alive, so switching tabs does not recreate
        // the fragments.
        viewPager.setOffscreenPageLimit(2);


        // The "checkorder" extra is tested first, so it wins when both extras are true.
        if(getIntent().getBooleanExtra("checkorder", false) == true)
        {
            selectNavMenuItem(2);
            viewPager.setCurrentItem(2);
        }
        else if(getIntent().getBooleanExtra("cart", false) == true)
        {
            selectNavMenuItem(1);
            viewPager.setCurrentItem(1);
        }
        else
        {
            selectNavMenuItem(0);
            viewPager.setCurrentItem(0);
        }


        if(getIntent().getBooleanExtra("checkorder", false) == true)
        {
            selectNavMenuItem(2);
            viewPager.setCurrentItem(2);
        }
        else if(getIntent().getBooleanExtra("cart", false) == true)
        {
            selectNavMenuItem(1);
            viewPager.setCurrentItem(1);
        }
        else
        {
            selectNavMenuItem(0);
            viewPager.setCurrentItem(0);
        }

        // Tab labels come from TabPagerAdapter.getPageTitle once the adapter is attached.
        tabLayout.setupWithViewPager(viewPager);


        try{
            // A failure while registering is only logged, so onCreate goes on.
            checkGcmRegistration();
        } catch (Exception e){
            e.printStackTrace();
        }

        // This listener is attached after the initial setCurrentItem calls. From then on, a swipe
        // or a tab tap checks the drawer entry at the same index.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }


            @Override
            public void onPageSelected(int position)
            {
                selectNavMenuItem(position);
            }


            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // The fetch runs in the background, so the checks below use the values stored by the
        // previous fetch. The icon and badge show at once and are refreshed again in
        // onPostExecute.
        loadArticleCount();
        if(prefs.getInt("articleHasNew", 0) > 0)
        {
            toolbar.setNavigationIcon(R.drawable.ic_menu_new);
        }

        if(prefs.getInt("articleHasNewTotal", 0) > 0)
        {
            setArticleCounter(R.id.menu_article, prefs.getInt("articleHasNewTotal", 0));
        }
    }

    private void sendFeedbackEmail()
    {
        // The message/rfc822 type limits the chooser to mail apps. The body starts with three
        // blank lines, leaving room for the user's text above the OS, SDK, app and device details.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "[FEEDBACK ANDROID]");

        String extraInfo = "OS Version : " + Build.VERSION.RELEASE;
        extraInfo += "\nApp SDK Version : " + Build.VERSION.SDK_INT;
        // -1 marks a failed package lookup. The version line is then skipped, while the version
        // name line is still added with an empty string.
        int version = -1;
        String string_version = "";
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionCode;
            string_version = pInfo.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if(version != -1) extraInfo += "\nApp Version : " + version;
        extraInfo += "\nApp Version Name: " + string_version;
        extraInfo += "\nDevice Version: " + SystemHelper.getDeviceName();

        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" + extraInfo);

        try
        {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        }
        catch (ActivityNotFoundException ex)
        {
            // If no app can handle the intent, the exception is only logged and the user sees
            // nothing.
            ex.printStackTrace();
        }
    }

    /**
     * Called from both onCreate and onResume, so the entry's visibility is refreshed after a login
     * or logout done on another screen.
     */
    private void updateLogoutVisibility()
    {
        if(navigationView != null)
        {
            Menu m = navigationView.getMenu();

            if(getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).getBoolean("status_login", false) == true)
            {
                m.findItem(R.id.menu_logout).setVisible(true);
            }
            else
            {
                m.findItem(R.id.menu_logout).setVisible(false);
            }
        }
    }

    void openQrScanner() {
        startActivity(new Intent(getApplicationContext(), QRCodeActivity.class));
    }

    /**
     * Shows a modal dialog holding the text and, when imgUrl is non-empty, an image loaded through
     * the universal image loader.
     */
    private void showWhatsNewDialog(String text, String imgUrl)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View alertLayout = inflater.inflate(R.layout.dialog_whatsnew, null);
        TextView textview = (TextView)alertLayout.findViewById(R.id.textview);
        CustomImageViewFillWidth imageView = (CustomImageViewFillWidth)alertLayout.findViewById(R.id.imageView);


        textview.setText(text);
        if(!TextUtils.isEmpty(imgUrl))
        {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The train icon stands in while the image loads, when the URI is empty and when
            // loading fails. Images are cached in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_train)
                    .showImageForEmptyUri(R.drawable.ic_train)
                    .showImageOnFail(R.drawable.ic_train)
                    .cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build()
            ;

            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
            imageLoader.displayImage(imgUrl, imageView, options);

            // The image view is made visible only on this branch, so a text-only dialog shows no
            // image area.
            imageView.setVisibility(View.VISIBLE);
        }


        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(R.drawable.ic_launcher);
        // Tapping outside does not close the dialog; only the OK button dismisses it.
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setView(alertLayout);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Set by the first back press and cleared by a delayed runnable after 2000 ms. A second press
     * inside that window reaches super.onBackPressed and leaves.
     */
    boolean backPressedOnce = false;

    @Override
    public void onBackPressed()
    {
        if (backPressedOnce)
        {
            super.onBackPressed();
        }
        else
        {
            backPressedOnce = true;
            AppUtils.showLongToast(getApplicationContext(), getString(R.string.back_to_exit));

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(viewPager != null)
        {
            // Re-checks the drawer entry for the current page when the user returns to this
            // screen.
            selectNavMenuItem(viewPager.getCurrentItem());
        }

        updateLogoutVisibility();
    }

    /**
     * Checks the drawer menu item at the given position, which assumes the first three menu items
     * are in page order. Any error, such as an index beyond the menu size, is logged and ignored.
     */
    private void selectNavMenuItem(int index)
    {
        try
        {
            Menu m = navigationView.getMenu();
            m.getItem(index).setChecked(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * The badge is the action view of the menu item. A count above 99 reads "99+" (150 gives
     * "99+", 7 gives "7"). Zero or a negative count hides the badge and clears its text.
     */
    private void setArticleCounter(int menuItemId, int articleTotal)
    {
        LinearLayout articleLayout = (LinearLayout)navigationView.getMenu().findItem(menuItemId).getActionView();
        TextView articleCounterView = (TextView)articleLayout.findViewById(R.id.menu_article_counter);
        articleLayout.setVisibility(View.VISIBLE);

        if(articleTotal > 0)
        {
            if(articleTotal > 99) articleCounterView.setText("99+");
            else articleCounterView.setText(String.valueOf(articleTotal));
        }
        else
        {
            articleLayout.setVisibility(View.GONE);
            articleCounterView.setText(null);
        }
    }

    private void checkGcmRegistration()
    {
        // The registration service starts only when this check passes and the sentTokenToServer
        // flag is false. That flag lives in the default shared preferences, not in the pref_key
        // file.
        if (AppUtils.checkPlayServices(this))
        {
            // Start IntentService to register this application with GCM.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean sentToken = prefs.getBoolean("sentTokenToServer", false);
            if (!sentToken)
            {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
            else Logger.LogV("zz", "Sudah Regis GCM");
        }
        else
        {
            Logger.LogV("zz", "No valid Google Play Services APK found.");
        }
    }

    // Adds an empty, transparent action item to the toolbar
    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // setShowAsAction is not available before Honeycomb, so older devices get the item without
        // it. The NewApi suppression covers the else branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            // The item uses id 99, an empty title and a transparent colour as its icon.
            menu.addSubMenu(0, 99, 0, "").setIcon(R.color.zxing_transparent).getItem();
        }
        else
        {
            menu.addSubMenu(0, 99, 0, "").setIcon(R.color.zxing_transparent).getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void loadArticleCount()
    {
        new ArticleCountTask().execute(new String[0]);
    }

    /**
     * An inner task that uses the activity's prefs and toolbar. Its editor is taken from prefs
     * when the task is constructed, so prefs must already be set by then.
     */
    class ArticleCountTask extends AsyncTask<String, Void, String>
    {
        String response;
        gSonArticleCount articleCount = new gSonArticleCount();
        int resultCode = 0;
        boolean hasError = false;
        String errorMessage = "";
        SharedPreferences.Editor editor = prefs.edit();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                // Empty when no earlier check has been stored, so the first request sends an empty
                // lastCheckDate.
                String lastCheckDate = prefs.getString("articleTimestamp", "");
                String url = AppConfig.baseUrl + "/v2/general/article/checkNew?lastCheckDate=" + lastCheckDate;
                response = new HttpRequestClient(url, getApplicationContext()).getUrl("", new HashMap<String, String>());
                // If the request or the parse throws, articleCount keeps whatever it held.
                // onPostExecute acts only when it and its result are non-null.
                articleCount = new com.google.gson.Gson().fromJson(response, gSonArticleCount.class);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            try
            {
                if(articleCount != null && articleCount.result != null)
                {
                    // keep the previous timestamp while an unread notification is pending
                    if(prefs.getInt("articleHasNew", 0) <= 0)
                    {
                        // With a stored articleHasNew of 1, neither value changes here. The next
                        // request then still sends the older date, while the total is always
                        // overwritten.
                        editor.putString("articleTimestamp", articleCount.result.dateNow);
                        editor.putInt("articleHasNew", articleCount.result.hasNotif);
                    }
                    editor.putInt("articleHasNewTotal", articleCount.result.totalNewArticle);
                    editor.commit();

                    // This only switches the icon to the "new" variant; it is switched back when
                    // the articles entry is opened.
                    if(articleCount.result.hasNotif > 0)
                    {
                        toolbar.setNavigationIcon(R.drawable.ic_menu_new);
                    }
                    setArticleCounter(R.id.menu_article, articleCount.result.totalNewArticle);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    /**
     * Keeps three parallel lists indexed by page position. addFragment keeps them the same length,
     * and getItem returns the instances added in onCreate rather than creating new ones.
     */
    class TabPagerAdapter extends FragmentPagerAdapter
    {
        private List<Fragment> fragments;;
        private List<String> titles;
        private List<Integer> tabIcons;

        public TabPagerAdapter(FragmentManager fm)
        {
            super(fm);
            this.fragments = new ArrayList<>();
            this.titles = new ArrayList<>();
            this.tabIcons = new ArrayList<>();
        }

        public void addFragment(Fragment fragment, String title, int iconRes)
        {
            this.fragments.add(fragment);
            this.titles.add(title);
            this.tabIcons.add(iconRes);
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return titles.get(position);
        }
    }
}
