/*
 * Robolectric tests of the article screens, with the server started before each test. launch
 * stores a last-check timestamp, opens the launcher and waits until it writes articleHasNewTotal,
 * after which badge reads the drawer counter. openList opens the list from the drawer's intent,
 * waits until both pages are in, and lays the list out so that every row has a view holder. The
 * tests then open a row's detail, insert an article through the adapter, and show the server's
 * error for an unknown article.
 */
package com.ralmeto.keretaapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralmeto.keretaapi.adapter.ArticleListAdapter;
import com.ralmeto.keretaapi.gson.gSonArticle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
    }

    private static String text(View parent, int id) {
        // Trimmed, so whitespace around a view's text does not affect the comparisons.
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }

    /** the drawer's article badge, "" while it is hidden */
    private static String badge(TiketTabActivity launcher) {
        // The counter is the action view of the article item in the navigation drawer's menu.
        View counter = ((NavigationView) launcher.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_article).getActionView();
        return counter.getVisibility() == View.VISIBLE ? text(counter, R.id.menu_article_counter) : "";
    }

    /** the launcher after its check for new articles, made with the last check's date stored */
    private static TiketTabActivity launch(String lastCheck) throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.pref_key), Context.MODE_PRIVATE);
        // Removing articleHasNewTotal lets the wait below tell when this launch's check is done;
        // commit writes at once, so the launcher reads the seeded timestamp.
        prefs.edit().putString("articleTimestamp", lastCheck).remove("articleHasNewTotal").commit();
        TiketTabActivity launcher = Robolectric.buildActivity(TiketTabActivity.class).setup().get();
        AppHost.waitUntil(() -> prefs.contains("articleHasNewTotal"));
        return launcher;
    }

    @Test
    public void badgeCountsTheArticlesNewerThanTheLastCheck() throws Exception {
        // An empty last check counts every article the server has, six in all.
        TiketTabActivity launcher = launch("");
        assertEquals("6", badge(launcher));
        // opening the articles lets the next check start from this one's date: nothing is newer
        ((NavigationView) launcher.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_article, 0);
        SharedPreferences prefs = launcher.getSharedPreferences(launcher.getString(R.string.pref_key), Context.MODE_PRIVATE);
        // Feeding back the timestamp stored when the articles were opened leaves nothing newer, so
        // the badge stays hidden.
        assertEquals("", badge(launch(prefs.getString("articleTimestamp", ""))));
        // A fixed earlier cut-off counts only the two articles created after it.
        assertEquals("2", badge(launch("20240501000000")));
    }

    /** the article list as the drawer opens it, once both its pages are in, laid out */
    private static ArticleActivity openList() throws Exception {
        final ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, AppHost.drawerIntent(R.id.menu_article))
                .setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // page 1's four rows leave the list's end in view, which loads page 2
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 6 && list.getAdapter().getItemViewType(5) == 0);
        // The explicit measure and a 4000 px tall layout give each of the six rows a view holder
        // for the lookups by position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return activity;
    }

    @Test
    public void listLoadsMoreAtItsEndAndOpensAnArticle() throws Exception {
        ArticleActivity activity = openList();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);

        assertEquals("Tips mudik nyaman dengan kereta", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.textViewTitle));
        assertEquals("Jalan-jalan di Yogyakarta", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.textViewTitle));
        // Position 4 is on the second page, since the first brings four rows.
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The detail screen receives the article's key under detail_article.
        assertEquals("bagasi-yang-boleh-dibawa", opened.getStringExtra("detail_article"));

        final ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, opened).setup().get();
        // The content block turns visible only once the detail has loaded.
        AppHost.waitUntil(() -> detail.findViewById(R.id.linearLayoutContent).getVisibility() == View.VISIBLE);
        assertEquals("Bagasi yang boleh dibawa", text(detail.getWindow().getDecorView(), R.id.textViewTitle));
        assertEquals("Setiap penumpang boleh membawa bagasi hingga 20 kg.", text(detail.getWindow().getDecorView(), R.id.textViewDescription));
        // The view count is formatted into the Tiket_Article_VIEWS string.
        assertEquals(detail.getString(R.string.Tiket_Article_VIEWS, "64"), text(detail.getWindow().getDecorView(), R.id.textViewViews));
    }

    @Test
    public void addedArticleIsInsertedWhereItStandsAndAReusedRowShowsItsThumbnail() throws Exception {
        RecyclerView list = (RecyclerView) openList().findViewById(R.id.recyclerView);
        ArticleListAdapter adapter = (ArticleListAdapter) list.getAdapter();
        // Collects the positions the adapter reports as inserted.
        List<Integer> inserted = PromoActivityTest.insertedPositions(adapter);
        // ArticleData is an inner class, so it is created through a gSonArticle instance.
        gSonArticle.ArticleData noThumbnail = new gSonArticle().new ArticleData();
        noThumbnail.thumbnail_img = "";
        noThumbnail.created_at = "2024-05-20 09:00:00";
        adapter.addArticle(noThumbnail);
        // Added after the six loaded articles, it is reported at position 6, the end of the list.
        assertEquals("[6]", inserted.toString());
        // A recycled row bound to this thumbnail-less article is checked to still show an image.
        PromoActivityTest.assertReusedRowShowsTheImage(list, 6);
    }

    @Test
    public void unknownArticleShowsTheServerMessageAndRetry() throws Exception {
        // The server knows no article under this key and answers with an error message.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class).putExtra("detail_article", "dihapus");
        final ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        AppHost.waitUntil(() -> detail.findViewById(R.id.buttonError).getVisibility() == View.VISIBLE);
        assertEquals("no such article: dihapus", text(detail.getWindow().getDecorView(), R.id.textViewInformation));
        // The content stays hidden while the error text and retry button are shown.
        assertEquals(View.GONE, detail.findViewById(R.id.linearLayoutContent).getVisibility());
    }
}
