/*
 * Article-count reply holder: status, message and a result with a notice flag and new-article
 * total.
 */
package com.ralmeto.keretaapi.gson;

public class gSonArticleCount {
    public double elapsed_time;
    public String currency;
    public String status;
    public String message;

    public Result result;

    public class Result {
        public String dateNow;
        public int hasNotif;
        public int totalNewArticle;

    }
}
