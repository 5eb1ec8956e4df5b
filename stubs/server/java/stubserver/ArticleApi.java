/*
 * Part of the booking-server stand-in (see StubServer): the travel articles of the data file, as the
 * article list (GET /v2/general/article/list?page=N) and one article (GET /v2/general/article/detail?
 * article_uri=...), the paths ArticleActivity and ArticleDetailActivity call. Page 1 carries the priority
 * articles; the others come newest first, PAGE_SIZE a page. An article's article_uri is made from its title.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class ArticleApi {
    static final int PAGE_SIZE = 3;

    private final StubServer s;

    ArticleApi(StubServer s) {
        this.s = s;
        s.route("GET", "/v2/general/article/list", this::list);
        s.route("GET", "/v2/general/article/detail", this::detail);
    }

    private JsonObject list(StubServer.Request r) {
        int page;
        try {
            page = Integer.parseInt(r.param("page"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1) return s.v2Failed(r, "wrong page: " + r.param("page"), null);
        JsonArray priority = new JsonArray(), articles = new JsonArray();
        List<StubData.Article> others = new ArrayList<>();
        for (StubData.Article article : s.data.articles) {
            if (article.priority <= 0) others.add(article);
            else if (page == 1) priority.add(row(article));
        }
        // created_at as yyyy-MM-dd HH:mm:ss sorts as text
        others.sort(Comparator.comparing((StubData.Article a) -> a.created_at).reversed());
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, others.size()); i++) {
            articles.add(row(others.get(i)));
        }
        int pageCount = Math.max(1, (others.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return s.v2(r, StubServer.obj("priorityArticles", priority, "articles", articles,
                "pagination", StubServer.obj("pageCount", pageCount, "page", page)));
    }

    private JsonObject detail(StubServer.Request r) {
        for (StubData.Article a : s.data.articles) {
            if (uri(a).equals(r.param("article_uri"))) {
                return s.v2(r, StubServer.obj("article_public_id", a.article_public_id, "article_title", a.article_title,
                        "priority", a.priority, "content", a.content, "content_images", new JsonArray(),
                        "thumbnail_img", s.image(a.thumbnail_img), "share_link", s.baseUrl() + "/article/" + uri(a),
                        "created_at", a.created_at, "link_type", "", "link_word", "", "views", a.views));
            }
        }
        return s.v2Failed(r, "no such article: " + r.param("article_uri"), null);
    }

    private JsonObject row(StubData.Article a) {
        return StubServer.obj("article_public_id", a.article_public_id, "article_title", a.article_title,
                "thumbnail_img", s.image(a.thumbnail_img), "article_uri", uri(a), "created_at", a.created_at,
                "priority", a.priority, "views", a.views);
    }

    /** "Tips mudik nyaman" gives "tips-mudik-nyaman" */
    private static String uri(StubData.Article a) {
        return a.article_title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
