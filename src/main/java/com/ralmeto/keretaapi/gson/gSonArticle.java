/*
 * Holds an article-list reply: status, message and a result with priority and regular articles
 * plus pagination.
 */
package com.ralmeto.keretaapi.gson;

import java.util.List;

public class gSonArticle {
    public double elapsed_time;
    public String currency;
    public String status;
    public String message;

    public Result result;

    /**
     * Non-static inner class, so making one directly needs an enclosing gSonArticle instance.
     */
    public class Result {
        public List<ArticleData> priorityArticles;
        public List<ArticleData> articles;

        public Pagination pagination;
    }

    public class ArticleData {
        public String article_public_id;
        public String article_title;
        public String thumbnail_img;
        public String article_uri;
        public String created_at;
        public int priority;
        public int views;
    }

    public class Pagination {
        public int pageCount;
        public int page;
    }
}
