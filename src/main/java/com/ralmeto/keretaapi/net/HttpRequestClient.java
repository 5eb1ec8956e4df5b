/*
 * Sends HTTP requests to baseUrl plus a path and returns the response body as a String, logging
 * failures instead of throwing them. Form posts (request, requestUrl) URL-encode a parameter map
 * into a body, and postBody sends a ready body; both go through postWithRedirects, which writes
 * the body, reads the reply with writeAndRead and repeats the POST on a 301 or 302. getUrl appends
 * the map as a query string, opens the connection through openConnection, which follows 301 and
 * 302 the same way, and reads the body with readStream. Headers given to setHeaders are added to
 * every later request. Failed posts return "" or null; failed GETs return "".
 */
package com.ralmeto.keretaapi.net;

import android.content.Context;
import android.os.Build;

import com.ralmeto.keretaapi.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpRequestClient {

    /**
     * Joined to each path by plain concatenation, so any separating slash must be in one of the
     * two.
     */
    private String baseUrl = "";
    /**
     * Applied to every request after setHeaders; null means no extra headers.
     */
    private Map<String, String> headers;
    /**
     * Sets the read timeouts and the GET connect timeout; the POST connect timeout is fixed at 30
     * seconds further down.
     */
    private int timeoutSeconds = 30;

    public HttpRequestClient(String baseUrl, int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        // On API 8 only, turns off HTTP keep-alive for the whole process, since this sets a system
        // property that every later connection reads.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
        this.baseUrl = baseUrl;
    }

    public HttpRequestClient(String baseUrl, Context context) {
        // Keeps the default 30-second timeout; the context argument is not stored.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
        this.baseUrl = baseUrl;
    }

    public void setHeaders(Map<String, String> headers) {
        // Stored by reference, so later changes to the map affect the requests made after them.
        this.headers = headers;
    }

    public String request(String path, Map<String, String> postParams) {
        return requestUrl(path, postParams, false);
    }

    public String requestUrl(String path, Map<String, String> postParams, boolean sendAsJsonObject) {

        String urlString = baseUrl + path;

        int i = 0;
        String postData = "";
        // Pairs are joined with "&" in map iteration order, with keys sent unencoded and values
        // URL-encoded, so {"q": "a b"} gives "q=a+b". An empty key sends the encoded value alone.
        for (Map.Entry<String, String> entry : postParams.entrySet()) {
            if (i != 0) postData += "&";
            try {
                if (entry.getKey().equals("")) {
                    postData += URLEncoder.encode(entry.getValue(), "UTF-8");
                } else {
                    postData += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            i++;
        }

        String ret = "";
        try {
            // Can return null when the POST fails inside postWithRedirects, and this method passes
            // that null on.
            ret = postWithRedirects(urlString, sendAsJsonObject, postData);
            Logger.debug("zz", ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String postBody(String path, String body, boolean sendAsJsonObject) {
        String urlString = baseUrl + path;
        String ret = "";

        try {
            // The body is sent exactly as given, with no encoding.
            ret = postWithRedirects(urlString, sendAsJsonObject, body);
            Logger.debug("zz", ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getUrl(String path, Map<String, String> getParams) {
        String urlString = baseUrl + path;

        int i = 0;
        for (Map.Entry<String, String> entry : getParams.entrySet()) {
            // The first pair starts with "?" unless the path already has one: path "/list?x=1"
            // with {"a": "b"} becomes "/list?x=1&a=b".
            if (i == 0 && !urlString.contains("?")) {
                urlString += "?";
            } else {
                urlString += "&";
            }

            try {
                urlString += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            i++;
        }

        HttpURLConnection urlConnection = null;
        String ret = "";

        try {

            // openConnection has already sent the GET and followed redirects; null means it
            // failed.
            urlConnection = this.openConnection(urlString);
            if (urlConnection != null) {
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    ret = readStream(in);
                    Logger.debug("zz", ret);
                } else {
                    // non-200 responses may still carry a body; fall back to the error stream
                    try {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        ret = readStream(in);
                        Logger.debug("zz", ret);
                    } catch (Exception e) {
                        try {
                            InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                            ret = readStream(in);
                            Logger.debug("zz", ret);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnect runs on every path, including failures while reading.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Empty string when the request failed or no body could be read.
        return ret;
    }

    private String postWithRedirects(String urlInput, boolean sendAsJsonObject, String postData) {
        String inputStreamString = null;

        HttpURLConnection urlConnection = null;
        try {
            String urlString = urlInput;
            // Each pass opens a new connection and POSTs the same data again; a 301 or 302 moves
            // to the Location and loops, and any other status ends the loop.
            while (true) {
                URL urlToRequest = new URL(urlString);
                Logger.info("zz", "WebGetURL: " + urlString);
                Logger.info("zz", "WebGetURL TIME OUT: " + timeoutSeconds + " seconds");
                urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                urlConnection.setConnectTimeout(timeoutSeconds * 1000);
                urlConnection.setReadTimeout(timeoutSeconds * 1000);

                // Only JSON posts set Content-Type and Expect; form posts leave both to the
                // connection's defaults.
                if (sendAsJsonObject) {
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    urlConnection.setRequestProperty("Expect", "100-continue");
                }

                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (twh:113704; Linux; U; Android; en-us;) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
                urlConnection.setRequestProperty("http.agent", "Commons-HttpClient/3.1 (twh:113704)");

                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        // Values are URL-encoded, so a header value "a b" is sent as "a+b".
                        urlConnection.setRequestProperty(entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8"));
                        Logger.debug("zz", "test" + entry.getKey() + " : " + URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                }

                // Replaces the connect timeout set above with a fixed 30 seconds, so
                // timeoutSeconds governs only the read timeout of POSTs.
                urlConnection.setConnectTimeout(30 * 1000);
                urlConnection.setReadTimeout(timeoutSeconds * 1000);

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                // The body is read before the status check, so a redirect reply yields "" from
                // writeAndRead and only the final response's body is returned.
                inputStreamString = writeAndRead(urlConnection, out, postData);

                int responseCode = urlConnection.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        String location = urlConnection.getHeaderField("Location");
                        // A relative Location is resolved against the first URL given, not the one
                        // just requested.
                        URL base = new URL(urlInput);
                        URL next = new URL(base, location);
                        urlString = next.toExternalForm();
                        continue;
                }
                break;
            }
            urlConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Any failure returns null; the finally block still disconnects.
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return inputStreamString;
    }

    /**
     * Returns a connection whose GET has already been sent, because getResponseCode performs the
     * request, or null on any failure.
     */
    private HttpURLConnection openConnection(String urlInput) {
        HttpURLConnection urlConnection = null;
        try {
            String urlString = urlInput;

            while (true) {
                URL urlToRequest = new URL(urlString);
                Logger.info("zz", "WebGetURL: " + urlString);
                Logger.info("zz", "WebGetURL TIME OUT: " + timeoutSeconds + " seconds");
                urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                urlConnection.setConnectTimeout(timeoutSeconds * 1000);
                urlConnection.setReadTimeout(timeoutSeconds * 1000);
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (twh:113704; Linux; U; Android; en-us;) AppleWebKit/522+ (KHTML, like Gecko) Safari/419.3");
                urlConnection.setRequestProperty("http.agent", "Commons-HttpClient/3.1 (twh:113704)");

                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        urlConnection.setRequestProperty(entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8"));
                        Logger.debug("zz", "test" + entry.getKey() + " : " + URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                }

                Logger.debug("zz", "Response code " + urlConnection.getResponseCode());
                int responseCode = urlConnection.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        Logger.debug("zz", "Response code " + urlConnection.getResponseCode());
                        String location = urlConnection.getHeaderField("Location");
                        // Same redirect rule as postWithRedirects: a relative Location resolves
                        // against the first URL given.
                        URL base = new URL(urlInput);
                        URL next = new URL(base, location);
                        urlString = next.toExternalForm();
                        continue;
                }
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            urlConnection = null;
        }

        return urlConnection;
    }

    /**
     * Rejoins the body line by line with "\n", so any line ending becomes "\n" and a trailing "\n"
     * is always added. Closes the stream. Text from a word "Array" after the first character on,
     * such as a debug dump after the body, is cut off.
     */
    private static String readStream(InputStream is) {
        String ret;

        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null) {
                total.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ret = total.toString();

        // Example: "ok\nArray ( )\n" becomes "ok\n"; after the first cut no "Array" remains, so
        // the loop body runs at most once.
        if (ret.indexOf("Array") > 0) {
            while (ret.indexOf("Array") > 0) {
                ret = ret.substring(0, ret.indexOf("Array"));
            }
        } else {
            ret = total.toString();
        }

        return ret;
    }

    private String writeAndRead(HttpURLConnection urlConnection, OutputStream out, String postData) {
        String ret = "";
        try {
            // Closing the writer flushes the body, which must be complete before the response is
            // requested.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(postData);
            writer.close();
            out.close();

            urlConnection.connect();

            // Only a 200 reply is read; any other status returns "".
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                // Decoded with the platform default charset, since no charset is given.
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                StringBuilder total = new StringBuilder();
                try {
                    int c;
                    while ((c = r.read()) != -1) {
                        total.append(Character.toChars(c));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String tmp = total.toString();
                // If ")" appears anywhere, everything before the first "{" is dropped, so
                // "cb({"a":1})" becomes "{"a":1})". A ")" with no "{" makes substring throw, and
                // the outer catch turns that into "".
                if (tmp.contains(")")) {
                    ret = tmp.substring(tmp.indexOf("{"));
                } else {
                    ret = total.toString();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
