package com.ralmeto.keretaapi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.adapter.ArticleListAdapter;
import com.ralmeto.keretaapi.gson.gSonArticle;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Article list opened from the drawer. Loads page 1 of the server's article list, then one more
 * page each time the adapter reports the end of the list, until the reply's pagination has no
 * further page. Tapping a row opens ArticleDetailActivity (done by the adapter).
 */
public class ArticleActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView infoView;
    private Button retryButton;
    private ArticleListAdapter adapter;

    // last page loaded and the page count the server reported; 0 until the first reply
    private int page = 0;
    private int pageCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics.trackScreen("/ArticleActivity");
        setContentView(R.layout.activity_article);
        setActionBarTitle(getString(R.string.title_activity_article));

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        infoView = (TextView) findViewById(R.id.textViewInformation);
        retryButton = (Button) findViewById(R.id.buttonError);

        // The adapter reads the layout manager in its constructor, so it is set first.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ArticleListAdapter(this, recyclerView);
        recyclerView.setAdapter(adapter);

        adapter.setOnLoadMoreListener(new ArticleListAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Without a further page nothing is added, and the adapter stays in its loading
                // state, so it asks no more.
                if (page > 0 && page < pageCount) {
                    adapter.addLoadingItem();
                    new ArticleListTask(page + 1).execute("");
                }
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFirstPage();
            }
        });

        loadFirstPage();
    }

    private void loadFirstPage() {
        infoView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        new ArticleListTask(1).execute("");
    }

    private void showError(String message, boolean canRetry) {
        progressBar.setVisibility(View.GONE);
        infoView.setText(message);
        infoView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);
    }

    /**
     * GET {baseUrl}/v2/general/article/list?page=N, parsed into gSonArticle. The priority
     * articles of page 1 come before its other articles.
     */
    class ArticleListTask extends AsyncTask<String, Void, String> {

        int requestedPage;
        gSonArticle articles;

        ArticleListTask(int requestedPage) {
            this.requestedPage = requestedPage;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Map<String, String> parameter = new HashMap<String, String>();
                parameter.put("page", String.valueOf(requestedPage));
                String response = new HttpRequestClient(AppConfig.baseUrl + "/v2/general/article/list",
                        getApplicationContext()).getUrl("", parameter);
                articles = new Gson().fromJson(response, gSonArticle.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            boolean firstPage = requestedPage == 1;
            if (firstPage) {
                progressBar.setVisibility(View.GONE);
                // A scroll event before this reply may have left the adapter loading.
                adapter.finishLoading();
            } else {
                adapter.removeLoadingItem();
            }

            if (articles == null || articles.result == null) {
                String message = (articles != null && articles.message != null && !articles.message.isEmpty())
                        ? articles.message : getString(R.string.err_connectionError);
                if (firstPage) {
                    showError(message, true);
                } else {
                    AppUtils.showLongToast(getApplicationContext(), message);
                }
                return;
            }

            int added = 0;
            if (firstPage) {
                adapter.clear();
                if (articles.result.priorityArticles != null) {
                    for (gSonArticle.ArticleData article : articles.result.priorityArticles) {
                        adapter.addArticle(article);
                        added++;
                    }
                }
            }
            if (articles.result.articles != null) {
                for (gSonArticle.ArticleData article : articles.result.articles) {
                    adapter.addArticle(article);
                    added++;
                }
            }

            page = requestedPage;
            pageCount = articles.result.pagination != null ? articles.result.pagination.pageCount : 0;

            if (firstPage && added == 0) {
                showError(getString(R.string.article_empty), false);
            }
        }
    }
}
