/*
 * Part of the booking-server stand-in (see StubServer): what leads from the cart to payment. Checkout of
 * the session's cart, deleting a cart item, the seat map of a booked train and moving its
 * seats, the checkout sign-in (log in or new customer), the forgotten-password mail and
 * the mailing-list subscribe; PaymentApi takes an applied promo off. Sign-in is a stand-in with
 * no accounts behind it: a well-formed e-mail with a password, or a new customer's complete details, log
 * the session in under that e-mail.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers seven handlers on the shared StubServer, and each except subscribe first resolves the
 * caller's session and answers s.tokenRefused when there is none. Handlers read and change the
 * session's cart order while holding that order object's lock, and changeSeat takes the s.state
 * lock before it so that checking for taken seats and swapping them happen together. A seat is a
 * "wagonCode-wagon-row-column" string: seatMap tests that form against s.state.taken, and
 * changeSeat builds it from labels such as "12A" before writing it into item.seats.
 */
final class CartApi {

    private final StubServer s;

    CartApi(StubServer s) {
        this.s = s;
        s.route("GET", "/order/checkout_page", this::checkout);
        s.route("GET", "/order/delete_order", this::deleteItem);
        s.route("GET", "/general_api/get_train_seat_map", this::seatMap);
        s.route("GET", "/general_api/train_change_seat", this::changeSeat);
        s.route("GET", "/checkout/checkout_customer", this::signIn);
        s.route("GET", "/general_api/forget_password", this::forgotPassword);
        s.route("POST", "/subscribe", this::subscribe);
    }

    /** the session's unpaid cart when order_id names it, else null */
    private StubState.Order cart(StubState.Session session, StubServer.Request r) {
        StubState.Order order = session.cart;
        return order != null && order.payment_status.equals("unpaid") && r.param("order_id").equals(String.valueOf(order.id))
                ? order : null;
    }

    private boolean expired(StubState.Item item) {
        return item.createdAt + s.data.hold_minutes * 60_000L <= System.currentTimeMillis();
    }

    /** a logged-in session goes straight to payment, any other to the sign-in page */
    private JsonObject checkout(StubServer.Request r) {
        StubState.Session session = s.session(r);
        if (session == null) return s.tokenRefused(r);
        StubState.Order order = cart(session, r);
        if (order == null) return s.error(r, "unknown order");
        synchronized (order) {
            if (order.items.isEmpty()) return s.error(r, StubServer.NO_ORDERS);
            for (StubState.Item item : order.items) {
                if (expired(item)) return s.error(r, "The order has expired");
            }
        }
        return StubServer.obj("diagnostic", s.diagnostic(r, "200", null), "login_status", session.email != null,
                "next_checkout_uri", s.baseUrl() + "/checkout/checkout_customer?order_id=" + order.id);
    }

    /** the item leaves the cart and its seats are free again */
    private JsonObject deleteItem(StubServer.Request r) {
        StubState.Session session = s.session(r);
        if (session == null) return s.tokenRefused(r);
        StubState.Order order = session.cart;
        StubState.Item item = order == null ? null : item(order, r.param("order_detail_id"));
        if (item == null || !order.payment_status.equals("unpaid")) return s.error(r, "unknown order item");
        synchronized (order) {
            order.items.remove(item);
        }
        return StubServer.obj("diagnostic", s.diagnostic(r, "200", null),
                "updateStatus", item.train.train_name + " " + item.date + " (" + item.book_code + ") was deleted");
    }

    private static StubState.Item item(StubState.Order order, String id) {
        synchronized (order) {
            for (StubState.Item item : order.items) {
                if (String.valueOf(item.id).equals(id)) return item;
            }
        }
        return null;
    }

    private StubData.TrainClass trainClass(String subclass) {
        for (StubData.TrainClass c : s.data.classes) {
            if (c.subclass.equals(subclass)) return c;
        }
        return null;
    }

    /** every seat of the class's wagons, those held or sold marked taken ("1") */
    private JsonObject seatMap(StubServer.Request r) {
        if (s.session(r) == null) return s.tokenRefused(r);
        StubData.TrainClass trainClass = trainClass(r.param("subclass"));
        StubData.Train train = null;
        for (StubData.Train t : s.data.trains) {
            if (t.train_no.equals(r.param("train_id")) && t.from.equals(r.param("org")) && t.to.equals(r.param("dest"))) train = t;
        }
        LocalDate date;
        try {
            date = LocalDate.parse(r.param("date"));
        } catch (RuntimeException e) {
            return s.error(r, "wrong date");
        }
        if (train == null || trainClass == null || !train.fares.containsKey(trainClass.class_name)) {
            return s.error(r, "no such train and class");
        }
        Set<String> taken = s.state.taken(train.train_no, date.toString(), trainClass.class_name, s.data.hold_minutes);
        JsonArray wagons = new JsonArray();
        for (int wagon = 1; wagon <= trainClass.wagons; wagon++) {
            JsonArray seats = new JsonArray();
            for (int row = 1; row <= trainClass.rows; row++) {
                for (int i = 0; i < trainClass.columns.size(); i++) {
                    String column = trainClass.columns.get(i);
                    // the aisle is a column of its own, after the first half of the seats
                    int kolom = i + 1 + (i >= (trainClass.columns.size() + 1) / 2 ? 1 : 0);
                    boolean held = taken.contains(trainClass.wagon_code + "-" + wagon + "-" + row + "-" + column);
                    seats.add(array(row, kolom, row, column, trainClass.subclass, held ? 1 : 0));
                }
            }
            wagons.add(array(trainClass.wagon_code, wagon, seats));
        }
        int capacity = BookingApi.capacity(trainClass);
        JsonObject result = StubServer.obj("schedule_id", train.train_no, "schedule_date", date.toString(),
                "schedule_org", train.from, "schedule_des", train.to, "schedule_departure_time", train.departure,
                "schedule_arrival_time", train.arrival, "schedule_train_id", train.train_no, "train_name", train.train_name,
                "detail_class", trainClass.class_name, "detail_subclass", trainClass.subclass,
                "detail_availability", String.valueOf(capacity - taken.size()),
                "detail_price_adult", String.valueOf(train.fares.get(trainClass.class_name)),
                "seat_map_subclass", StubServer.GSON.toJson(wagons));
        return StubServer.obj("diagnostic", s.diagnostic(r, "200", null), "output_type", "json",
                "login_status", String.valueOf(s.session(r).email != null), "token", r.param("token"), "result", result);
    }

    private static JsonArray array(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) a.add(v instanceof JsonArray ? (JsonArray) v : StubServer.GSON.toJsonTree(String.valueOf(v)));
        return a;
    }

    /** the item's seats move to the chosen ones, all in one wagon; the app needs a result on every answer */
    private JsonObject changeSeat(StubServer.Request r) {
        StubState.Session session = s.session(r);
        if (session == null) {
            JsonObject refused = s.tokenRefused(r);
            refused.add("result", new JsonObject());
            return refused;
        }
        StubState.Order order = session.cart;
        StubState.Item item = order == null ? null : item(order, r.param("order_detail_id"));
        if (item == null || !item.book_code.equals(r.param("booking_code"))) return seatError(r, 400, "unknown booking");
        if (expired(item)) return seatError(r, 400, "The order has expired");
        StubData.TrainClass trainClass = item.trainClass;
        int wagon;
        try {
            wagon = Integer.parseInt(r.param("nomor_wagon"));
        } catch (NumberFormatException e) {
            wagon = 0;
        }
        if (!r.param("kode_wagon").equals(trainClass.wagon_code) || wagon < 1 || wagon > trainClass.wagons) {
            return seatError(r, 400, "no such wagon");
        }
        List<String> labels = Arrays.asList(r.param("nomor_kursi").split(","));
        Set<String> seats = new LinkedHashSet<>();
        for (String label : labels) {
            String row = label.replaceAll("[^0-9]", ""), column = label.replaceAll("[0-9]", "");
            if (!label.matches("[0-9]+[A-Z]+") || Integer.parseInt(row) < 1 || Integer.parseInt(row) > trainClass.rows
                    || !trainClass.columns.contains(column)) {
                return seatError(r, 400, "no such seat: " + label);
            }
            seats.add(trainClass.wagon_code + "-" + wagon + "-" + Integer.parseInt(row) + "-" + column);
        }
        synchronized (s.state) {
            synchronized (order) {
                if (seats.size() != item.seats.size()) {
                    return seatError(r, 400, "Pick " + item.seats.size() + " different seats");
                }
                Set<String> taken = s.state.taken(item.train.train_no, item.date, trainClass.class_name, s.data.hold_minutes);
                taken.removeAll(item.seats);
                for (String seat : seats) {
                    if (taken.contains(seat)) {
                        String[] parts = seat.split("-");
                        return seatError(r, 409, "Seat " + parts[2] + parts[3] + " in " + parts[0] + " " + parts[1] + " is taken");
                    }
                }
                item.seats.clear();
                item.seats.addAll(seats);
            }
        }
        return StubServer.obj("diagnostic", s.diagnostic(r, "200", null), "output_type", "json", "login_status",
                String.valueOf(session.email != null), "token", r.param("token"), "result", StubServer.obj("error_code", 0,
                        "wagon_no", wagon, "wagon_code", trainClass.wagon_code, "book_code", item.book_code, "seat", labels));
    }

    /** a refused seat change: error_message, which the app shows with a plea to pick other seats */
    private JsonObject seatError(StubServer.Request r, int code, String message) {
        return StubServer.obj("diagnostic", s.diagnostic(r, "400", message), "output_type", "json", "result",
                StubServer.obj("error_code", code, "error_type", code == 409 ? "seat_taken" : "bad_request", "error_message", message));
    }

    /** log in (flagLogin=1: email, password) or a new customer (saveContinue=2: the customer's details) */
    private JsonObject signIn(StubServer.Request r) {
        StubState.Session session = s.session(r);
        if (session == null) return s.tokenRefused(r);
        StubState.Order order = cart(session, r);
        if (order == null) return s.error(r, "unknown order");
        String email;
        if (r.param("flagLogin").equals("1")) {
            email = r.param("email").trim();
            if (!email.matches(StubServer.EMAIL)) return s.error(r, "wrong e-mail address");
            if (r.param("password").isEmpty()) return s.error(r, "the password is empty");
        } else if (r.param("saveContinue").equals("2")) {
            email = r.param("emailAddress").trim();
            if (!List.of("Mr", "Mrs", "Ms").contains(r.param("salutation"))) return s.error(r, "wrong salutation");
            for (String field : new String[]{"firstName", "lastName", "phone"}) {
                if (r.param(field).isBlank()) return s.error(r, field + " is empty");
            }
            if (!email.matches(StubServer.EMAIL)) return s.error(r, "wrong e-mail address");
        } else {
            return s.error(r, "neither a login nor a new customer");
        }
        session.email = email;
        synchronized (order) {
            order.email = email;
        }
        return StubServer.obj("diagnostic", s.diagnostic(r, "200", null), "login_status", true, "guest_id", "G" + order.id);
    }

    private JsonObject forgotPassword(StubServer.Request r) {
        if (s.session(r) == null) return s.tokenRefused(r);
        String email = r.param("email").trim();
        if (!email.matches(StubServer.EMAIL)) return s.error(r, "wrong e-mail address");
        return StubServer.obj("diagnostic", s.diagnostic(r, "200", null), "output_type", "json", "login_status", false,
                "result", StubServer.obj("Email", email, "updateStatus", "A link to set a new password was sent to " + email));
    }

    /** the list id is AppConfig.SUBSCRIBE_LIST_ID; the app only logs the answer */
    private JsonObject subscribe(StubServer.Request r) {
        String email = r.param("email").trim();
        if (!r.param("list").equals("YOUR_LIST_ID")) return StubServer.obj("status", "400", "message", "Invalid list ID.");
        if (!email.matches(StubServer.EMAIL)) return StubServer.obj("status", "400", "message", "Invalid email address.");
        boolean fresh = s.state.subscribers.computeIfAbsent(r.param("list"), k -> ConcurrentHashMap.newKeySet()).add(email);
        return StubServer.obj("status", "200", "message", fresh ? "Subscribed: " + r.param("name") + " <" + email + ">" : "Already subscribed.");
    }
}
