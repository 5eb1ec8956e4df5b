/*
 * Tests the promo list screen against the stub server, which serves three banners. It covers
 * opening the list from the drawer and tapping a promo into its detail screen. It also covers
 * pull-to-refresh reloading the list and dropping a saved code no promo carries, the search tab's
 * banner, promo_uri links, an empty list and adapter inserts. Its package-level helpers open the
 * list, tap a promo and check recycled rows, and the promo detail tests use them too. setUp starts
 * the server before each test.
 */
package com.ralmeto.keretaapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralmeto.keretaapi.adapter.PromoBannerAdapter;
import com.ralmeto.keretaapi.gson.gSonBannerData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromoActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
    }

    /** the promo list as the drawer opens it, once its banners are in */
    static PromoActivity openFromDrawer() throws Exception {
        return open(AppHost.drawerIntent(R.id.menu_promo));
    }

    private static PromoActivity open(Intent intent) throws Exception {
        final PromoActivity activity = Robolectric.buildActivity(PromoActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // The banners arrive after the screen is set up, so the helper blocks until the adapter
        // holds the three items; callers can then rely on rows 0 to 2.
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        return activity;
    }

    /** the positions that the adapter announces as inserted from now on */
    static List<Integer> insertedPositions(RecyclerView.Adapter<?> adapter) {
        final List<Integer> inserted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Only the start of each inserted range is kept; item counts and other change
                // notices are ignored, so one item added to the end of a three-item list shows as
                // "[3]".
                inserted.add(positionStart);
            }
        });
        return inserted;
    }

    /** a row that showed the item at position blank, which has no image, shows the first item's image */
    static void assertReusedRowShowsTheImage(RecyclerView list, int blank) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder of view type 0 is bound first to the image-less item and then to item 0,
        // as recycling would; a bind that hides the image for the first and never shows it again
        // fails the check.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, blank);
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.imgView).getVisibility());
    }

    /** pulls the list down and waits until its reload is done */
    private static void pullToRefresh(PromoActivity activity) throws Exception {
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        // setRefreshing(true) does not call the listener, so the listener is read from the
        // widget's private field and called directly; setting the flag first keeps the wait below
        // from passing before the reload has begun.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        AppHost.waitUntil(() -> !swipe.isRefreshing());
    }

    /** taps the promo at position and returns the intent that it started */
    static Intent tapPromo(PromoActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // Without a measure and layout pass the RecyclerView has no child rows and
        // findViewHolderForAdapterPosition returns null; specs of 0 are unspecified, and a
        // 4000-pixel-tall layout leaves room for every row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerShowsTheCurrentPromosAndATapOpensOne() throws Exception {
        PromoActivity activity = openFromDrawer();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        Intent detail = tapPromo(activity, 1);

        TextView teaser = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewTeaser);
        assertEquals("Potongan Rp 50.000 untuk tiket kereta", teaser.getText().toString());
        assertEquals(PromoDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The promo at position 1 carries HEMAT25, the promo that the promo_uri and detail tests
        // rely on as well.
        assertEquals("HEMAT25", ((gSonBannerData.Datum) detail.getParcelableExtra("detail_promo")).promo_code);
    }

    @Test
    public void pullToRefreshReloadsTheListAndDropsASavedCodeThatNoPromoCarries() throws Exception {
        final PromoActivity activity = openFromDrawer();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
        prefs.edit().putString("PromoCode", "hemat25").commit();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);

        pullToRefresh(activity);
        assertEquals(3, list.getAdapter().getItemCount());
        // The saved code is lower case yet survives the reload, so matching it against the promos'
        // codes must ignore case.
        assertEquals("hemat25", prefs.getString("PromoCode", ""));

        prefs.edit().putString("PromoCode", "LAMA10").commit();
        pullToRefresh(activity);
        // A code that no current promo carries is removed from the preferences entirely, not left
        // blank.
        assertFalse(prefs.contains("PromoCode"));
    }

    @Test
    public void bannerOnTheSearchTabOpensThePromoListWithItsDetailOnTop() throws Exception {
        TiketTabActivity launcher = Robolectric.buildActivity(TiketTabActivity.class).setup().get();
        final ViewPager banners = (ViewPager) launcher.findViewById(R.id.pagerBanner);
        AppHost.waitUntil(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 3
                && banners.findViewById(R.id.imgView) != null);
        banners.findViewById(R.id.imgView).performClick();

        // The shadow hands back the most recently started intent first, so the detail screen was
        // started after the list and sits above it.
        Intent detail = shadowOf(launcher).getNextStartedActivity(), list = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PromoActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(PromoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Diskon Mudik", ((gSonBannerData.Datum) detail.getParcelableExtra("detail_promo")).judul);
    }

    @Test
    public void promoUriOpensItsPromoOnceAndAnUnknownOneOpensNothing() throws Exception {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), PromoActivity.class).putExtra("promo_uri", "hemat-akhir-pekan");
        PromoActivity activity = open(link);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("HEMAT25", ((gSonBannerData.Datum) detail.getParcelableExtra("detail_promo")).promo_code);
        // After a refresh the same link must not open the detail a second time.
        pullToRefresh(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The same intent is reused with its promo_uri replaced by a slug that no promo has, so no
        // detail opens.
        assertNull(shadowOf(open(link.putExtra("promo_uri", "promo-lama"))).getNextStartedActivity());
    }

    @Test
    public void emptyPromoListEndsTheLoading() throws Exception {
        // The server's data object is read by reflection and its banner list emptied so the screen
        // loads no promos; a copy is kept to put them back.
        List<StubData.Banner> banners = ReflectionHelpers.<StubData>getField(AppHost.startServer(), "data").banners;
        List<StubData.Banner> all = new ArrayList<>(banners);
        banners.clear();
        try {
            PromoActivity activity = Robolectric.buildActivity(PromoActivity.class, new Intent(RuntimeEnvironment.getApplication(), PromoActivity.class))
                    .setup().get();
            pullToRefresh(activity);
            // With nothing to show, the loading must still end, and the empty view stays hidden.
            assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
        } finally {
            // Restored in finally so the banner list is whole again even when an assertion above
            // fails.
            banners.addAll(all);
        }
    }

    @Test
    public void promoRowsAreInsertedWhereTheyStandAndAReusedRowShowsItsImage() throws Exception {
        PromoActivity activity = openFromDrawer();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        PromoBannerAdapter adapter = (PromoBannerAdapter) list.getAdapter();
        List<Integer> inserted = insertedPositions(adapter);
        // The tapped promo's parcel gives a copy of a real item, whose image is then cleared to
        // make a promo without one.
        gSonBannerData.Datum noImage = tapPromo(activity, 2).getParcelableExtra("detail_promo");
        noImage.image = "";
        adapter.addPromo(noImage);
        // The new promo goes after the three loaded ones, at position 3.
        assertEquals("[3]", inserted.toString());
        assertReusedRowShowsTheImage(list, 3);
    }
}
