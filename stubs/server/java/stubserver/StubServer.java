/*
 * Stand-in for the app's booking server: a small HTTP server on the JDK's com.sun.net.httpserver and Gson.
 * It answers the calls the app makes with the JSON the app's gson classes read (the keys are their field
 * names), computed from the request, the state in StubState and the data file read by StubData. The URLs
 * it hands out point back at itself. Tests start it in-process with start(0); main starts it on its own.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final ZoneId JAKARTA = ZoneId.of("Asia/Jakarta");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** dateNow of the article check: the app pastes it into a URL unencoded */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /** the one error text that the cart screen shows as its empty-cart layout */
    static final String NO_ORDERS = "You don't have any orders yet";
    /** a well-formed e-mail address */
    static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    final StubData data;
    public final StubState state = new StubState();
    private final Map<String, Endpoint> routes = new HashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    final HttpServer server;

    /** one call: its parameters (query string and form body), raw body, headers and arrival time */
    static class Request {
        final String method, path, body;
        final Map<String, String> params;
        final Headers headers;
        final long start = System.nanoTime();

        Request(String method, String path, String body, Map<String, String> params, Headers headers) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.params = params;
            this.headers = headers;
        }

        /** the parameter, or "" when it was not sent */
        String param(String name) {
            return params.getOrDefault(name, "");
        }
    }

    interface Endpoint {
        JsonObject answer(Request r);
    }

    private StubServer(int port) throws IOException {
        data = StubData.load();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        route("GET", "/apiv1/payexpress", this::token);
        route("GET", "/train_api/train_station", this::stations);
        route("GET", "/v2/getbanner/train/android", this::banners);
        route("GET", "/v2/general/article/checkNew", this::articleCheck);
        route("GET", "/order", this::cart);
        route("POST", "/order", this::cart);
        new BookingApi(this);
        new CartApi(this);
        new CheckOrderApi(this);
        new PushApi(this);
        new PromoApi(this);
        new ArticleApi(this);
        new PaymentApi(this);
    }

    /** starts a server on the port, or on a free one when port is 0 */
    public static StubServer start(int port) throws IOException {
        StubServer stub = new StubServer(port);
        stub.server.start();
        return stub;
    }

    /** http://localhost:PORT, without a trailing slash */
    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** java stubserver.StubServer [PORT], 8080 by default; runs until stopped */
    public static void main(String[] args) throws Exception {
        StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Booking server stand-in on " + stub.baseUrl());
        Thread.currentThread().join();
    }

    void route(String method, String path, Endpoint endpoint) {
        routes.put(method + " " + path, endpoint);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> params = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
            Endpoint endpoint = routes.get(method + " " + path);
            if (method.equals("GET") && path.startsWith("/images/")) {
                sendImage(ex, path);
            } else if (endpoint == null) {
                send(ex, 404, obj("status", "404", "message", "no such call: " + method + " " + path));
            } else {
                send(ex, 200, endpoint.answer(new Request(method, path, body, params, ex.getRequestHeaders())));
            }
        } catch (RuntimeException e) {
            send(ex, 500, obj("status", "500", "message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, JsonObject answer) throws IOException {
        // The app's GET reader mangles any body that holds "Array"; inside a JSON string a unicode
        // escape of the "a" reads back as the same text.
        byte[] bytes = GSON.toJson(answer).replace("Array", "Arr\\u0061y").getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** GET /images/NAME: a PNG from stubs/server/resources/images */
    private static void sendImage(HttpExchange ex, String path) throws IOException {
        String name = path.substring("/images/".length());
        InputStream in = name.matches("[A-Za-z0-9_.-]+") ? StubServer.class.getResourceAsStream("/images/" + name) : null;
        if (in == null) {
            send(ex, 404, obj("status", "404", "message", "no such image: " + name));
            return;
        }
        byte[] bytes;
        try (in) {
            bytes = in.readAllBytes();
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** a JSON object from key, value pairs; null values are left out */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value != null) {
                o.add((String) keysAndValues[i], value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
            }
        }
        return o;
    }

    String image(String file) {
        return baseUrl() + "/images/" + file;
    }

    /** the classic envelope's diagnostic: with confirm when error is null, otherwise with error_msgs */
    JsonObject diagnostic(Request r, String status, String error) {
        return obj("status", status, "confirm", error == null ? "success" : null, "error_msgs", error,
                "currency", data.currency, "lang", r.params.get("lang"));
    }

    /** the classic envelope's error reply: status 400 with the message */
    JsonObject error(Request r, String message) {
        return obj("diagnostic", diagnostic(r, "400", message));
    }

    /** the v2 envelope */
    JsonObject v2(Request r, JsonObject result) {
        return obj("elapsed_time", (System.nanoTime() - r.start) / 1e9, "status", "success", "message", "",
                "currency", data.currency, "result", result);
    }

    /** the v2 envelope of a refused call: its message, and the result when the app expects one even then */
    JsonObject v2Failed(Request r, String message, JsonObject result) {
        return obj("elapsed_time", (System.nanoTime() - r.start) / 1e9, "status", "failed", "message", message,
                "currency", data.currency, "result", result);
    }

    /** the session of the call's token, or null */
    StubState.Session session(Request r) {
        return state.sessions.get(r.param("token"));
    }

    /** the answer to a call without a known token: the app then drops its token and asks for a new one */
    JsonObject tokenRefused(Request r) {
        return obj("diagnostic", diagnostic(r, "403", r.param("token").isEmpty() ? "you need secretkey or token" : "wrong token"));
    }

    /** a new session. An old token the app still holds passes its login on; an unknown one is ignored. */
    private JsonObject token(Request r) {
        if (!r.param("secretkey").equals(data.secretkey)) {
            return obj("diagnostic", diagnostic(r, "403", r.param("secretkey").isEmpty() ? "you need secretkey or token" : "wrong secretkey"));
        }
        if (!r.param("method").equals("getToken")) {
            return error(r, "unknown method");
        }
        StubState.Session old = session(r);
        StubState.Session session = state.newSession(old == null ? null : old.email);
        return obj("diagnostic", diagnostic(r, "200", null), "token", session.token);
    }

    private JsonObject stations(Request r) {
        if (session(r) == null) return tokenRefused(r);
        return obj("diagnostic", diagnostic(r, "200", null), "stations", obj("station", data.stations));
    }

    /** the banners, their images and promo pages on this server */
    private JsonObject banners(Request r) {
        JsonArray list = new JsonArray();
        for (StubData.Banner banner : data.banners) {
            JsonObject o = GSON.toJsonTree(banner).getAsJsonObject();
            o.addProperty("url", baseUrl() + "/promo/" + banner.uri);
            o.addProperty("image", image(banner.image));
            o.addProperty("image_small", image(banner.image_small));
            list.add(o);
        }
        return v2(r, obj("data", list));
    }

    /** the articles written after lastCheckDate (all of them when it is empty or unreadable) */
    private JsonObject articleCheck(Request r) {
        LocalDateTime since = null;
        try {
            since = LocalDateTime.parse(r.param("lastCheckDate"), STAMP);
        } catch (DateTimeParseException e) {
            // the first check: every article is new
        }
        int fresh = 0;
        for (StubData.Article article : data.articles) {
            if (since == null || LocalDateTime.parse(article.created_at, DATE_TIME).isAfter(since)) fresh++;
        }
        return v2(r, obj("dateNow", LocalDateTime.now(JAKARTA).format(STAMP), "hasNotif", fresh > 0 ? 1 : 0,
                "totalNewArticle", fresh));
    }

    /** the session's cart */
    private JsonObject cart(Request r) {
        StubState.Session session = session(r);
        if (session == null) return tokenRefused(r);
        StubState.Order order = session.cart;
        JsonObject myorder = order == null ? null : myOrder(order);
        if (myorder == null) {
            return obj("diagnostic", diagnostic(r, "200", NO_ORDERS),
                    "login_status", session.email != null, "login_email", session.email);
        }
        return obj("diagnostic", diagnostic(r, "200", null),
                "login_status", session.email != null, "login_email", session.email,
                "checkout", baseUrl() + "/order/checkout_page?order_id=" + order.id, "myorder", myorder);
    }

    /** the order as the app's myorder, or null while it has no items */
    JsonObject myOrder(StubState.Order order) {
        synchronized (order) {
            if (order.items.isEmpty()) return null;
            JsonArray items = new JsonArray(), promos = new JsonArray();
            long price = 0, tax = 0, discount = 0;
            for (StubState.Item item : order.items) {
                long itemPrice = price(item);
                price += itemPrice;
                tax += data.service_fee;
                items.add(cartItem(item, itemPrice));
            }
            for (StubState.Promo promo : order.promos) {
                discount += promo.value;
                promos.add(obj("name", promo.name, "value", promo.value, "currency", data.currency,
                        "delete_uri", baseUrl() + "/order/delete_promo?promo_code=" + URLEncoder.encode(promo.code, UTF_8)));
            }
            return obj("order_id", String.valueOf(order.id), "currency", data.currency, "discount", String.valueOf(discount),
                    "total", Math.max(0, price + tax - discount), "total_tax", tax, "total_without_tax", price,
                    "count_installment", 0, "data", items, "promo", promos);
        }
    }

    /** the fare of every passenger of the item */
    long price(StubState.Item item) {
        long fare = item.train.fares.get(item.trainClass.class_name), total = 0;
        for (StubState.Passenger p : item.passengers) {
            total += p.type.equals("infant") ? data.infant_fare : fare;
        }
        return total;
    }

    private JsonObject cartItem(StubState.Item item, long price) {
        StubData.Train train = item.train;
        LocalDate date = LocalDate.parse(item.date);
        LocalDateTime departs = date.atTime(LocalTime.parse(train.departure)), arrives = BookingApi.arrival(train, date);
        long msLeft = item.createdAt + data.hold_minutes * 60_000L - System.currentTimeMillis();
        long expire = Math.max(0, (msLeft + 59_999) / 60_000);
        List<StubState.Passenger> adults = ofType(item, "adult"), children = ofType(item, "child"), infants = ofType(item, "infant");
        JsonObject detail = obj("departure_datetime", departs.format(DATE_TIME), "arrival_datetime", arrives.format(DATE_TIME),
                "book_code", item.book_code, "train_no", train.train_no, "num_code", train.train_no, "train_name", train.train_name,
                "class_name", item.trainClass.class_name, "train_subclass", item.trainClass.subclass,
                "subclass_type", item.trainClass.subclass, "tiket_seating", String.join(",", item.seats),
                "train_from", train.from, "train_to", train.to,
                "train_from_station", data.station(train.from).station_name, "train_to_station", data.station(train.to).station_name,
                "price", price, "discount_price", 0,
                "count_adult", adults.size(), "count_child", children.size(), "count_infant", infants.size(),
                "passengers", obj("adult", adults, "child", children, "infant", infants));
        return obj("expire", expire, "order_detail_id", String.valueOf(item.id), "order_type", "train",
                "order_detail_status", expire > 0 ? "active" : "expired", "order_photo", image("train.png"),
                // the app turns every http:// into https:// unless the URL already holds "https://"
                "delete_uri", baseUrl() + "/order/delete_order?order_detail_id=" + item.id + "&secure=https://",
                "tax_and_charge", data.service_fee, "subtotal_and_charge", price + data.service_fee, "detail", detail);
    }

    private static List<StubState.Passenger> ofType(StubState.Item item, String type) {
        List<StubState.Passenger> list = new ArrayList<>();
        for (StubState.Passenger p : item.passengers) {
            if (p.type.equals(type)) list.add(p);
        }
        return list;
    }
}
