/*
 * Fetches one article by its URI and switches the screen between three states: progress, error
 * with retry, and content. loadArticle hides everything except the progress bar and starts
 * ArticleDetailTask. The task's onPostExecute hides the progress bar, then either shows the server
 * message or a connection error with the retry button, or fills the views through showArticle.
 * Retry calls loadArticle again, so every attempt starts from the same state.
 */
package com.ralmeto.keretaapi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.gson.gSonArticleDetail;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.HtmlTagHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * One article, started by ArticleListAdapter with the "detail_article" extra (the article_uri).
 * The article is fetched from the server and shown with its thumbnail, date, views and HTML
 * content.
 */
public class ArticleDetailActivity extends BaseActivity {

    private String articleUri;
    private View contentLayout;
    private ImageView thumbnailImage;
    private TextView titleText;
    private TextView dateText;
    private TextView viewsText;
    private TextView contentText;
    private ProgressBar progressBar;
    private TextView infoView;
    private Button retryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics.trackScreen("/ArticleDetailActivity");
        setContentView(R.layout.activity_article_detail);
        setActionBarTitle(getString(R.string.title_activity_article));

        // Sent unchanged as article_uri; a missing extra gives null here.
        articleUri = getIntent().getStringExtra("detail_article");

        contentLayout = findViewById(R.id.linearLayoutContent);
        thumbnailImage = (ImageView) findViewById(R.id.imgView);
        titleText = (TextView) findViewById(R.id.textViewTitle);
        dateText = (TextView) findViewById(R.id.textViewDate);
        viewsText = (TextView) findViewById(R.id.textViewViews);
        contentText = (TextView) findViewById(R.id.textViewDescription);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        infoView = (TextView) findViewById(R.id.textViewInformation);
        retryButton = (Button) findViewById(R.id.buttonError);
        // Makes the links inside the HTML content respond to taps.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadArticle();
            }
        });

        loadArticle();
    }

    private void loadArticle() {
        // Hiding the content too lets a retry after an error start like the first load.
        contentLayout.setVisibility(View.GONE);
        infoView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        new ArticleDetailTask().execute("");
    }

    private void showArticle(gSonArticleDetail.Result article) {
        contentLayout.setVisibility(View.VISIBLE);
        // A null or empty thumbnail URL hides the image view instead of loading nothing into it.
        if (article.thumbnail_img == null || article.thumbnail_img.isEmpty()) {
            thumbnailImage.setVisibility(View.GONE);
        } else {
            AppUtils.loadImage(getApplicationContext(), article.thumbnail_img, thumbnailImage);
        }
        titleText.setText(article.article_title);
        dateText.setText(AppUtils.toFullDateString(article.created_at));
        // The view count is turned into a string to fill the format argument.
        viewsText.setText(getString(R.string.Tiket_Article_VIEWS, "" + article.views));
        // Null content leaves the text view as the layout defines it.
        if (article.content != null) {
            contentText.setText(Html.fromHtml(article.content, null, new HtmlTagHandler()));
        }
    }

    /**
     * GET {baseUrl}/v2/general/article/detail?article_uri=..., parsed into gSonArticleDetail.
     */
    class ArticleDetailTask extends AsyncTask<String, Void, String> {

        /**
         * Set in the background and read in onPostExecute; stays null if the request or parsing
         * throws.
         */
        gSonArticleDetail article;

        @Override
        protected String doInBackground(String... params) {
            try {
                Map<String, String> parameter = new HashMap<String, String>();
                parameter.put("article_uri", articleUri);
                String response = new HttpRequestClient(AppConfig.baseUrl + "/v2/general/article/detail",
                        getApplicationContext()).getUrl("", parameter);
                article = new Gson().fromJson(response, gSonArticleDetail.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            if (article == null || article.result == null) {
                // The server's message is preferred when it is non-empty, otherwise the generic
                // connection error is shown.
                infoView.setText((article != null && article.message != null && !article.message.isEmpty())
                        ? article.message : getString(R.string.err_connectionError));
                infoView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
            } else {
                // Only a reply with a result reaches this branch, so showArticle never sees a null
                // article.
                showArticle(article.result);
            }
        }
    }
}
