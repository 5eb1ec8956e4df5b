/*
 * Part of the booking-server stand-in (see StubServer): the payment calls. The methods on offer,
 * promo codes, price breakdowns, KlikBCA and Mandiri Clickpay, ATM booking, bank transfer booking and
 * confirmation, and the HTML pages that the app's WebViews load. The figures come from the order, the
 * method's charge and discount in the data file, and the promo. The gateway behind them is a billing
 * stand-in that answers unpaid: a bank, ATM or virtual-account booking hands out a number and steps while
 * the order stays unpaid, and a payment page ends in its failure page, unless a test has set that order's
 * payment_status to "paid".
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.StubServer.obj;

/**
 * Each JSON route is wrapped so that a Refusal thrown inside a handler becomes that handler's
 * answer, which lets cart, unpaidCart, method and offered stop a call with a 400 diagnostic. price
 * builds grand_total as the base plus the method's charge, minus the promo and the method's
 * discount, floored at zero, then plus a unique code of 100 plus the order id modulo 900 when the
 * method uses one. For example, base 500000, charge 5000, promo 20000, discount 0 and order 1234
 * give a unique code of 434 and a grand_total of 485434. A booking stores the method in
 * order.payment_source, and confirmTransfer later requires it there.
 */
final class PaymentApi {
    /** the methods that the app opens in a WebView; the others answer JSON at /checkout/pay */
    private static final Set<String> PAGES = Set.of("creditcard", "cimbclicks", "klikpay", "epaybri");
    private static final Locale INDONESIAN = Locale.forLanguageTag("id");
    private static final DateTimeFormatter DEADLINE = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm 'WIB'");

    private final StubServer server;
    private final StubData data;

    /** a call that is turned down: its answer */
    private static class Refusal extends RuntimeException {
        final JsonObject answer;

        Refusal(JsonObject answer) {
            super(null, null, false, false);
            this.answer = answer;
        }
    }

    PaymentApi(StubServer server) {
        this.server = server;
        this.data = server.data;
        route("/checkout/checkout_payment", this::methods);
        for (StubData.PaymentMethod method : data.payment_methods) {
            route("/checkout/checkout_payment/" + method.id, r -> priceCheck(r, method));
        }
        route("/order/addPromoCode", this::addPromo);
        route("/order/delete_promo", this::deletePromo);
        route("/checkout/pay", this::pay);
        route("/checkout/confirm_payment", this::confirmTransfer);
        server.server.createContext("/pay/web", this::page);
    }

    private void route(String path, StubServer.Endpoint endpoint) {
        server.route("GET", path, r -> {
            try {
                return endpoint.answer(r);
            } catch (Refusal refusal) {
                return refusal.answer;
            }
        });
    }

    private Refusal refuse(StubServer.Request r, String error) {
        return new Refusal(obj("diagnostic", server.diagnostic(r, "400", error)));
    }

    private JsonObject ok(StubServer.Request r) {
        return server.diagnostic(r, "200", null);
    }

    /** the cart of the call's session; order_id, when sent, must name it */
    private StubState.Order cart(StubServer.Request r) {
        StubState.Session session = server.session(r);
        if (session == null) throw new Refusal(server.tokenRefused(r));
        StubState.Order order = session.cart;
        if (order == null || server.myOrder(order) == null) throw refuse(r, StubServer.NO_ORDERS);
        if (!r.param("order_id").isEmpty() && !r.param("order_id").equals(String.valueOf(order.id))) {
            throw refuse(r, "unknown order");
        }
        return order;
    }

    /** the cart, which a booking must find unpaid */
    private StubState.Order unpaidCart(StubServer.Request r) {
        StubState.Order order = cart(r);
        if (!order.payment_status.equals("unpaid")) throw refuse(r, "the order " + order.id + " is " + order.payment_status);
        return order;
    }

    /** the method or virtual-account bank that the call names, which must be on offer */
    private StubData.PaymentGroup method(StubServer.Request r) {
        List<StubData.PaymentGroup> all = new ArrayList<>(data.payment_methods);
        for (StubData.PaymentMethod method : data.payment_methods) {
            if (method.payment_group != null) all.addAll(method.payment_group);
        }
        for (StubData.PaymentGroup method : all) {
            if (r.param("method").equals(method.type)) return offered(r, method);
        }
        throw refuse(r, "unknown payment method");
    }

    private StubData.PaymentGroup offered(StubServer.Request r, StubData.PaymentGroup method) {
        if (!method.enabled) throw refuse(r, method.text + ": " + method.message);
        return method;
    }

    /**
     * gSOnPaymentCheckPriceResult for paying the order by the method. The charge is part of grand_subtotal,
     * so that the app's promo row, grand_subtotal - (grand_total + payment_discount - unique_code), is the promo.
     */
    private JsonObject price(StubState.Order order, StubData.PaymentGroup method) {
        JsonObject myorder = server.myOrder(order);
        long base = myorder.get("total_without_tax").getAsLong() + myorder.get("total_tax").getAsLong();
        long promo = myorder.get("discount").getAsLong();
        long unique = method.unique_code ? 100 + order.id % 900 : 0;
        long subtotal = base + method.charge;
        return obj("currency", data.currency, "payment_discount", method.discount, "payment_charge", method.charge,
                "sub_total", base, "unique_code", unique, "grand_total", Math.max(0, subtotal - promo - method.discount) + unique,
                "grand_subtotal", subtotal, "order_id", order.id);
    }

    /** the values that a method's steps name: order, total, deadline and number */
    private Map<String, String> values(StubState.Order order, StubData.PaymentGroup method, JsonObject price) {
        long held = Long.MAX_VALUE;
        synchronized (order) {
            for (StubState.Item item : order.items) held = Math.min(held, item.createdAt);
        }
        Map<String, String> values = new HashMap<>();
        values.put("order", String.valueOf(order.id));
        values.put("total", String.format(INDONESIAN, "%s %,d", data.currency, price.get("grand_total").getAsLong()));
        values.put("deadline", DEADLINE.format(Instant.ofEpochMilli(held + data.hold_minutes * 60_000L).atZone(StubServer.JAKARTA)));
        values.put("number", (method.prefix == null ? "" : method.prefix) + String.format("%010d", order.id));
        return values;
    }

    private static List<String> fill(List<String> texts, Map<String, String> values) {
        List<String> filled = new ArrayList<>();
        for (String text : texts == null ? List.<String>of() : texts) {
            for (Map.Entry<String, String> value : values.entrySet()) {
                text = text.replace("{" + value.getKey() + "}", value.getValue());
            }
            filled.add(text);
        }
        return filled;
    }

    /** the methods on offer for the cart, each with its link; one not on offer has the link "#" */
    private JsonObject methods(StubServer.Request r) {
        StubState.Order order = cart(r);
        JsonArray list = new JsonArray();
        for (StubData.PaymentMethod method : data.payment_methods) {
            JsonObject entry = entry(method, order, method.type != null && PAGES.contains(method.type) ? "/pay/web" : "/checkout/pay");
            if (method.payment_group != null) {
                JsonArray groups = new JsonArray();
                for (StubData.PaymentGroup group : method.payment_group) groups.add(entry(group, order, "/pay/web"));
                entry.add("payment_group", groups);
            }
            list.add(entry);
        }
        return obj("diagnostic", ok(r), "output_type", "json", "available_payment", list);
    }

    private JsonObject entry(StubData.PaymentGroup method, StubState.Order order, String path) {
        return obj("type", method.type, "text", method.text, "desc", method.desc, "message", method.message,
                "images", method.images == null ? null : server.image(method.images),
                "link", method.enabled ? server.baseUrl() + path + "?method=" + (method.type == null ? "" : method.type)
                        + "&order_id=" + order.id : "#");
    }

    /** /checkout/checkout_payment/N: the price breakdown of the method whose id is N */
    private JsonObject priceCheck(StubServer.Request r, StubData.PaymentMethod method) {
        return obj("diagnostic", ok(r), "result", price(cart(r), offered(r, method)));
    }

    /** one known promo code for an order */
    private JsonObject addPromo(StubServer.Request r) {
        StubState.Order order = cart(r);
        String code = r.param("promo_code").trim();
        if (code.isEmpty()) throw refuse(r, "the promo code is empty");
        StubData.PromoCode known = null;
        for (StubData.PromoCode promo : data.promo_codes) {
            if (promo.code.equalsIgnoreCase(code)) known = promo;
        }
        if (known == null) throw refuse(r, "the promo code " + code + " is not valid");
        synchronized (order) {
            if (!order.promos.isEmpty()) throw refuse(r, "an order takes one promo code only");
            StubState.Promo promo = new StubState.Promo();
            promo.code = known.code;
            promo.name = known.name;
            promo.value = known.value;
            order.promos.add(promo);
        }
        server.state.promoUse.computeIfAbsent(known.code, c -> new CopyOnWriteArrayList<>())
                .add(new StubState.PromoUse(String.valueOf(order.id), LocalDate.now(StubServer.JAKARTA).toString()));
        return obj("diagnostic", ok(r), "output_type", "json", "login_status", String.valueOf(server.session(r).email != null),
                "token", r.param("token"), "id", String.valueOf(order.id));
    }

    /** the promo_code of the delete_uri taken off the cart */
    private JsonObject deletePromo(StubServer.Request r) {
        StubState.Order order = cart(r);
        String code = r.param("promo_code");
        synchronized (order) {
            if (!order.promos.removeIf(promo -> promo.code.equals(code))) {
                // the app shows this refusal only through updateStatus
                String refused = "The promo " + code + " is not on the order";
                return obj("diagnostic", server.diagnostic(r, "400", refused), "updateStatus", refused);
            }
        }
        List<StubState.PromoUse> uses = server.state.promoUse.get(code);
        if (uses != null) uses.removeIf(use -> use.by.equals(String.valueOf(order.id)));
        return obj("diagnostic", ok(r), "updateStatus", "The promo " + code + " was removed");
    }

    /** /checkout/pay: without btn_booking the price breakdown, with it the booking */
    private JsonObject pay(StubServer.Request r) {
        StubData.PaymentGroup method = method(r);
        if (!r.param("btn_booking").equals("1")) return obj("diagnostic", ok(r), "result", price(cart(r), method));
        StubState.Order order = unpaidCart(r);
        JsonObject price = price(order, method);
        Map<String, String> values = values(order, method, price);
        double total = price.get("grand_total").getAsDouble();
        JsonObject answer;
        switch (method.type) {
            case "klikbca":
                values.put("user", r.param("user_bca").trim());
                if (values.get("user").isEmpty()) throw refuse(r, "the KlikBCA user ID is empty");
                answer = obj("message", "Tagihan pesanan " + order.id + " sebesar " + values.get("total")
                                + " menunggu pembayaran di KlikBCA", "steps", obj("step", fill(method.steps, values)),
                        "checkout", "", "grand_total", String.valueOf(price.get("grand_total")));
                break;
            case "mandiri_clickpay":
                String card = r.param("card_no").replace(" ", "");
                if (!card.matches("\\d{16}")) throw refuse(r, "the Mandiri card number must have 16 digits");
                if (!r.param("token_response").matches("\\d{6}")) throw refuse(r, "the token response must have 6 digits");
                values.put("card", "**** " + card.substring(12));
                answer = obj("message", "Pendebetan pesanan " + order.id + " menunggu konfirmasi Bank Mandiri",
                        "steps", obj("step", fill(method.steps, values)), "checkout", "", "grand_total", String.valueOf(price.get("grand_total")));
                break;
            case "jatis":
            case "artajasa":
                List<JsonObject> networks = new ArrayList<>();
                for (StubData.AtmSteps atm : ((StubData.PaymentMethod) method).atm_steps) {
                    networks.add(obj("name", atm.name, "step", fill(atm.step, values)));
                }
                answer = obj("output_type", "json", "vanumber", values.get("number"), "message", String.join("<br/>", fill(method.steps, values)),
                        "grand_total", total, "login_status", String.valueOf(server.session(r).email != null),
                        "id", String.valueOf(order.id), "token", r.param("token"), "steps", networks);
                break;
            case "banktransfer":
                JsonArray banks = new JsonArray();
                for (StubData.Bank bank : data.banks) {
                    JsonObject o = StubServer.GSON.toJsonTree(bank).getAsJsonObject();
                    o.addProperty("photo_1", server.image(bank.photo_1));
                    o.addProperty("photo_2", server.image(bank.photo_2));
                    banks.add(o);
                }
                answer = obj("message", String.join("<br/>", fill(method.steps, values)), "grand_total", total, "banks", banks,
                        "result", price, "confirm_payment", server.baseUrl() + "/checkout/confirm_payment?method=banktransfer&order_id=" + order.id);
                break;
            default:
                throw refuse(r, method.text + " is paid on its payment page");
        }
        synchronized (order) {
            order.payment_source = method.type;
        }
        answer.add("diagnostic", ok(r));
        answer.addProperty("orderId", String.valueOf(order.id));
        return answer;
    }

    /** the payer's word that the transfer was made, sent with the token the booking retired */
    private JsonObject confirmTransfer(StubServer.Request r) {
        StubData.PaymentGroup method = method(r);
        StubState.Order order = unpaidCart(r);
        if (!method.type.equals(order.payment_source)) throw refuse(r, "the order " + order.id + " is not booked for " + method.text);
        if (r.param("bankName").trim().isEmpty()) throw refuse(r, "the sender's bank is empty");
        if (r.param("ownName").trim().isEmpty()) throw refuse(r, "the account holder is empty");
        boolean known = false;
        for (StubData.Bank bank : data.banks) known |= bank.Destination.equals(r.param("destination"));
        if (!known) throw refuse(r, "unknown destination bank");
        long total = price(order, method).get("grand_total").getAsLong();
        if (!r.param("total").replaceAll("[.,\\s]", "").equals(String.valueOf(total))) {
            throw refuse(r, String.format(INDONESIAN, "the amount to transfer is %s %,d", data.currency, total));
        }
        return obj("diagnostic", ok(r));
    }

    /**
     * The pages at /pay/web: a method's page with its figures, whose link goes to the gateway
     * (/pay) that sends the payer on to the result page, status=200 when the order is paid and
     * status=300 when not, and from success back to the shop (/done/indonesiaflight); or a
     * virtual-account bank's page, whose link books the number (/checkout_confirmation) and then
     * leaves (/checkout_done). The session's token comes as checkouttoken.
     */
    private void page(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = new HashMap<>();
            StubServer.parseForm(ex.getRequestURI().getRawQuery(), params);
            params.put("token", params.getOrDefault("checkouttoken", ""));
            StubServer.Request r = new StubServer.Request("GET", ex.getRequestURI().getPath(), "", params, ex.getRequestHeaders());
            String html;
            try {
                if (r.path.endsWith("/checkout_done") || r.path.endsWith("/done/indonesiaflight")) {
                    html = page("Terima kasih", "<p>Status pesanan dapat dilihat di menu Cek Pesanan.</p>");
                } else {
                    StubData.PaymentGroup method = method(r);
                    StubState.Order order = cart(r);
                    String at = server.baseUrl() + "/pay/web", query = "?method=" + method.type + "&order_id=" + order.id
                            + "&checkouttoken=" + r.param("token");
                    boolean paid = "paid".equals(order.payment_status), bank = !(method instanceof StubData.PaymentMethod);
                    String step = r.path.substring("/pay/web".length());
                    if (!(bank ? List.of("", "/checkout_confirmation") : PAGES.contains(method.type) ? List.of("", "/pay", "/result")
                            : List.of()).contains(step)) throw refuse(r, "no such page");
                    switch (step) {
                        case "":
                            html = methodPage(method, order, at + (bank ? "/checkout_confirmation" : "/pay") + query);
                            break;
                        case "/pay":
                            ex.getResponseHeaders().set("Location", at + "/result" + query + "&status=" + (paid ? 200 : 300));
                            ex.sendResponseHeaders(302, -1);
                            return;
                        case "/result":
                            html = paid ? page("Pembayaran berhasil", "<p>Pesanan " + order.id + " sudah dibayar.</p>"
                                    + link(at + "/done/indonesiaflight?order_id=" + order.id, "Kembali ke toko"))
                                    : page("Pembayaran gagal", "<p>Bank belum menerima pembayaran pesanan " + order.id + ".</p>");
                            break;
                        default:
                            html = virtualAccount(method, unpaidCart(r), at);
                    }
                }
            } catch (Refusal refusal) {
                html = page("Pembayaran tidak dapat dilanjutkan",
                        "<p>" + refusal.answer.getAsJsonObject("diagnostic").get("error_msgs").getAsString() + "</p>");
            }
            byte[] bytes = html.getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    /** a method's page: the figures and the link that pays or books */
    private String methodPage(StubData.PaymentGroup method, StubState.Order order, String next) {
        JsonObject price = price(order, method);
        StringBuilder table = new StringBuilder("<table>");
        String[][] rows = {{"Harga", "grand_subtotal"}, {"Biaya", "payment_charge"}, {"Diskon", "payment_discount"}, {"Total", "grand_total"}};
        for (String[] row : rows) {
            table.append(String.format(INDONESIAN, "<tr><td>%s</td><td>%s %,d</td></tr>", row[0], data.currency, price.get(row[1]).getAsLong()));
        }
        return page(method.text, "<p>Pesanan " + order.id + "</p>" + table + "</table>"
                + link(next, next.contains("/checkout_confirmation") ? "Pesan nomor pembayaran" : "Bayar"));
    }

    /** the virtual-account number booked for the order; the order stays unpaid */
    private String virtualAccount(StubData.PaymentGroup method, StubState.Order order, String at) {
        Map<String, String> values = values(order, method, price(order, method));
        synchronized (order) {
            order.payment_source = method.type;
        }
        return page(method.text, "<p>Nomor virtual account: <b>" + values.get("number") + "</b></p><p>Total: " + values.get("total")
                + "</p><ol><li>" + String.join("</li><li>", fill(method.steps, values)) + "</li></ol>"
                + link(at + "/checkout_done?order_id=" + order.id, "Selesai"));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + href + "\">" + text + "</a></p>";
    }
}
