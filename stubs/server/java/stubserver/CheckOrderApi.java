/*
 * Part of the booking-server stand-in (see StubServer): checking an order by its id and contact e-mail,
 * and the e-ticket of a paid order's item: resending it, its PDF (made with PDFBox) and the paid-ticket
 * view. The payment status is the one the billing stand-in holds in
 * StubState.Order.payment_status; an item's e-ticket, with its send and print URLs, exists once the
 * order is paid. Those URLs name the ticket by order_id and order_detail_id, as the app sends whatever
 * token it holds then.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stubserver.StubServer.obj;

/**
 * Looks up orders by a numeric id, where any id that does not parse becomes -1, and builds their
 * JSON with cartDetail, which checkOrder, viewPaid and the PDF all reuse. The ticket lookup
 * returns an item only when its order's payment_status is "paid", so resend, the paid view and
 * print all answer 404 for an unpaid order. print is registered on the HTTP server directly
 * instead of through s.route, so it parses its own query, writes raw PDF bytes and closes the
 * exchange itself.
 */
final class CheckOrderApi {
    private final StubServer s;

    /** an item of an order */
    private record Ticket(StubState.Order order, StubState.Item item) {
    }

    CheckOrderApi(StubServer s) {
        this.s = s;
        s.route("GET", "/check_order", this::checkOrder);
        s.route("GET", "/order/resend_ticket", this::resend);
        s.route("GET", "/order/paid", this::viewPaid);
        s.server.createContext("/order/print_ticket", this::print);
    }

    private JsonObject error(StubServer.Request r, String status, String message) {
        return obj("diagnostic", s.diagnostic(r, status, message));
    }

    /** the order of order_id when email is its contact e-mail or that of the account that booked it */
    private JsonObject checkOrder(StubServer.Request r) {
        if (!r.param("secretkey").equals(s.data.secretkey)) return error(r, "403", "wrong secretkey");
        StubState.Order order = s.state.orders.get(number(r.param("order_id")));
        StubState.Session account = order == null ? null : s.state.sessions.get(order.token);
        String email = r.param("email").trim();
        if (order == null || !email.equalsIgnoreCase(order.email) && (account == null || !email.equalsIgnoreCase(account.email))) {
            return error(r, "404", "Order not found");
        }
        synchronized (order) {
            boolean paid = order.payment_status.equals("paid");
            JsonArray items = new JsonArray();
            for (StubState.Item item : order.items) {
                items.add(cartDetail(new Ticket(order, item), paid));
            }
            JsonObject myorder = s.myOrder(order);
            return obj("diagnostic", s.diagnostic(r, "200", null), "output_type", "json", "result",
                    obj("all_order_type", "train", "order_id", String.valueOf(order.id), "payment_status", order.payment_status,
                            "customer_currency", s.data.currency, "order__cart_detail", items,
                            "total_customer_price", myorder == null ? "0" : myorder.get("total").getAsString()));
        }
    }

    private JsonObject cartDetail(Ticket t, boolean paid) {
        StubState.Item item = t.item();
        StubData.Train train = item.train;
        LocalDate date = LocalDate.parse(item.date);
        JsonArray passengers = new JsonArray();
        int[] counts = new int[3];
        for (StubState.Passenger p : item.passengers) {
            counts[List.of("adult", "child", "infant").indexOf(p.type)]++;
            passengers.add(obj("passenger_name", p.full_name, "passenger_id_number", p.id_card, "passenger_phone", p.phone,
                    "passenger_age_group", p.type, "passenger_birth_date", p.birthdate));
        }
        JsonObject detail = obj("order_detail_id", String.valueOf(item.id), "booking_code", item.book_code,
                "train_name", train.train_name, "train_class", item.trainClass.label, "train_from", train.from, "train_to", train.to,
                "departure_datetime", date.atTime(LocalTime.parse(train.departure)).format(StubServer.DATE_TIME),
                "arrival_datetime", BookingApi.arrival(train, date).format(StubServer.DATE_TIME),
                "tiket_seating", String.join(",", item.seats), "count_adult", counts[0], "count_child", counts[1],
                "count_infant", counts[2], "ticket_status", paid ? "issued" : "booked");
        return obj("order_detail_id", String.valueOf(item.id), "order_type", "train", "order_name", train.from + " - " + train.to,
                "order_name_detail", train.train_name, "customer_price", String.valueOf(price(item)),
                "customer_currency", s.data.currency, "total_ticket", String.valueOf(item.passengers.size()),
                "send_uri", paid ? ticketUrl("/order/resend_ticket", t) : null,
                "print_uri", paid ? ticketUrl("/order/print_ticket", t) : null, "detail", detail, "passanger", passengers);
    }

    private String ticketUrl(String path, Ticket t) {
        return s.baseUrl() + path + "?order_id=" + t.order().id + "&order_detail_id=" + t.item().id;
    }

    private long price(StubState.Item item) {
        return s.price(item) + s.data.service_fee;
    }

    /** the paid order's item that the call names, or null */
    private Ticket ticket(Map<String, String> params) {
        StubState.Order order = s.state.orders.get(number(params.getOrDefault("order_id", "")));
        if (order == null) return null;
        synchronized (order) {
            for (StubState.Item item : order.items) {
                if (String.valueOf(item.id).equals(params.get("order_detail_id")) && order.payment_status.equals("paid")) {
                    return new Ticket(order, item);
                }
            }
        }
        return null;
    }

    /** a paid item has an e-ticket to send to the contact e-mail again */
    private JsonObject resend(StubServer.Request r) {
        if (ticket(r.params) == null) return error(r, "404", "No e-ticket for this order");
        return obj("diagnostic", s.diagnostic(r, "200", null));
    }

    private JsonObject viewPaid(StubServer.Request r) {
        Ticket t = ticket(r.params);
        if (t == null) return error(r, "404", "No e-ticket for this order");
        JsonObject detail = cartDetail(t, true), trip = detail.getAsJsonObject("detail");
        JsonObject details = obj("order_id", String.valueOf(t.order().id), "payment_status", t.order().payment_status,
                "book_code", t.item().book_code, "customer_price", price(t.item()),
                "passengers", StubServer.GSON.toJsonTree(t.item().passengers));
        for (String key : new String[]{"order_detail_id", "order_type", "order_name", "order_name_detail", "send_uri", "print_uri"}) {
            details.add(key, detail.get(key));
        }
        for (String key : new String[]{"ticket_status", "tiket_seating", "train_from", "train_to", "departure_datetime", "arrival_datetime"}) {
            details.add(key, trip.get(key));
        }
        return obj("diagnostic", s.diagnostic(r, "200", null), "photo", s.image("train.png"), "details", details);
    }

    /** the e-ticket as a one-page PDF */
    private void print(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> params = new HashMap<>();
            StubServer.parseForm(ex.getRequestURI().getRawQuery(), params);
            Ticket t = ticket(params);
            if (t == null) {
                StubServer.send(ex, 404, obj("status", "404", "message", "No e-ticket for this order"));
                return;
            }
            byte[] pdf = pdf(t);
            ex.getResponseHeaders().set("Content-Type", "application/pdf");
            ex.sendResponseHeaders(200, pdf.length);
            ex.getResponseBody().write(pdf);
        }
    }

    private byte[] pdf(Ticket t) throws IOException {
        StubState.Item item = t.item();
        JsonObject trip = cartDetail(t, true).getAsJsonObject("detail");
        List<String> lines = new ArrayList<>(List.of("E-TICKET", "Order " + t.order().id + ", booking code " + item.book_code,
                item.train.train_name + " (" + item.trainClass.label + ")",
                s.data.station(item.train.from).station_name + " - " + s.data.station(item.train.to).station_name,
                "Departure " + trip.get("departure_datetime").getAsString() + ", arrival " + trip.get("arrival_datetime").getAsString(),
                "Seats " + String.join(", ", item.seats), "Passengers:"));
        for (StubState.Passenger p : item.passengers) {
            lines.add(p.full_name + " (" + p.type + ")" + (p.id_card == null || p.id_card.isEmpty() ? "" : ", " + p.id_card));
        }
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                text.setLeading(18);
                text.newLineAtOffset(50, 740);
                for (String line : lines) {
                    // the standard font holds only Latin characters
                    text.showText(line.replaceAll("[^\\x20-\\x7E]", "?"));
                    text.newLine();
                }
                text.endText();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
