/*
 * Holds one article's detail reply: status fields and a result with content, images, share link
 * and counts.
 */
package com.ralmeto.keretaapi.gson;

import java.util.List;

public class gSonArticleDetail {
    public double elapsed_time;
    public String currency;
    public String status;
    public String message;

    public Result result;

    /**
     * Non-static inner class, so each instance is tied to an enclosing gSonArticleDetail.
     */
    public class Result {
        public String article_public_id;
        public String article_title;
        public int priority;
        public String content;
        public List<String> content_images;
        public String thumbnail_img;
        public String share_link;
        public String created_at;
        public String link_type;
        public String link_word;
        public int views;
    }
}
