/*
 * Part of the booking-server stand-in (see StubServer): the merchant QR promos, looked up by their QR code
 * and redeemed by a device. The promos come from the data file, each with its quota: redemptions
 * in all, or per day when is_limited_per_day is 1. Redemptions are counted per device in StubState.promoUse,
 * so a code turns from valid ("exist") to "claimed" for the device that redeemed it, and to "over" or
 * "overfortoday" once its quota is used up. Messages follow the accept-language header (id or en).
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

final class PromoApi {
    private final StubServer s;

    PromoApi(StubServer s) {
        this.s = s;
        s.route("GET", "/v2/merchant_promo/get", this::lookup);
        s.route("POST", "/v2/merchant_promo/redeem", this::redeem);
    }

    private static boolean english(StubServer.Request r) {
        return "en".equalsIgnoreCase(r.headers.getFirst("accept-language"));
    }

    /** the promo of a QR code, with what it is for this device now */
    private JsonObject lookup(StubServer.Request r) {
        boolean english = english(r);
        String device = r.param("device_id");
        if (device.isEmpty() || !r.param("platform").equals("android")) {
            return s.v2Failed(r, english ? "Unknown device" : "Perangkat tidak dikenal", new JsonObject());
        }
        StubData.MerchantPromo promo = null;
        for (StubData.MerchantPromo p : s.data.merchant_promos) {
            if (p.qr_code.equals(r.param("qr_code").trim())) promo = p;
        }
        if (promo == null) return s.v2Failed(r, english ? "Unknown QR code" : "Kode QR tidak dikenal", new JsonObject());
        List<StubState.PromoUse> uses = uses(promo);
        String type;
        synchronized (uses) {
            type = type(promo, device, uses);
        }
        JsonObject answer = s.v2(r, StubServer.obj("promo_public_id", promo.promo_public_id, "promo_name", promo.promo_name,
                "image", s.image(promo.image), "description", promo.description, "terms_condition", promo.terms_condition,
                "how_to_use", promo.how_to_use, "is_limited_per_day", promo.is_limited_per_day,
                "message", message(promo, type, english), "type", type, "url", s.baseUrl() + "/v2/merchant_promo/redeem",
                "isAvailable", type.equals("exist") ? 1 : 0));
        answer.add("query_string", StubServer.obj("deviceID", device, "qr_code", r.param("qr_code")));
        return answer;
    }

    /** the JSON body's device redeems promo_id, unless it can't; a redemption hands out a merchant code */
    private JsonObject redeem(StubServer.Request r) {
        boolean english = english(r);
        JsonObject body;
        try {
            body = JsonParser.parseString(r.body).getAsJsonObject();
        } catch (RuntimeException e) {
            return s.v2Failed(r, english ? "Malformed request" : "Permintaan tidak valid", new JsonObject());
        }
        String device = text(body, "device_id");
        if (device.isEmpty() || !text(body, "platform").equals("android")) {
            return s.v2Failed(r, english ? "Unknown device" : "Perangkat tidak dikenal", new JsonObject());
        }
        List<StubData.MerchantPromo> promos = s.data.merchant_promos;
        for (int i = 0; i < promos.size(); i++) {
            StubData.MerchantPromo promo = promos.get(i);
            if (!promo.promo_public_id.equals(text(body, "promo_id"))) continue;
            List<StubState.PromoUse> uses = uses(promo);
            synchronized (uses) {
                String type = type(promo, device, uses);
                if (!type.equals("exist")) {
                    return s.v2(r, StubServer.obj("type", type, "message", message(promo, type, english), "device_id", device,
                            "is_used", 0, "isAvailable", 0));
                }
                uses.add(new StubState.PromoUse(device, LocalDate.now(StubServer.JAKARTA).toString()));
                String now = LocalDateTime.now(StubServer.JAKARTA).format(StubServer.DATE_TIME);
                return s.v2(r, StubServer.obj("promo_detail_id", uses.size(), "promo_master_id", i + 1, "type", type,
                        "merchant_code", String.format("%s-%04d", promo.merchant_code, uses.size()), "product_name", promo.product_name,
                        "product_image", s.image(promo.product_image), "device_id", device, "redeem_date", now, "is_used", 1,
                        "message", "", "isAvailable", 0, "created_at", now, "updated_at", now));
            }
        }
        return s.v2Failed(r, english ? "Unknown promo" : "Promo tidak dikenal", new JsonObject());
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString().trim();
    }

    private List<StubState.PromoUse> uses(StubData.MerchantPromo promo) {
        return s.state.promoUse.computeIfAbsent(promo.promo_public_id, id -> new ArrayList<>());
    }

    /** "claimed" when the device has redeemed it (today, for a daily quota), "over"/"overfortoday" when the quota is used up */
    private static String type(StubData.MerchantPromo promo, String device, List<StubState.PromoUse> uses) {
        boolean daily = promo.is_limited_per_day == 1;
        String today = LocalDate.now(StubServer.JAKARTA).toString();
        int counted = 0;
        boolean mine = false;
        for (StubState.PromoUse use : uses) {
            if (daily && !use.date.equals(today)) continue;
            counted++;
            mine |= use.by.equals(device);
        }
        if (mine) return "claimed";
        if (counted >= promo.quota) return daily ? "overfortoday" : "over";
        return "exist";
    }

    private static String message(StubData.MerchantPromo promo, String type, boolean english) {
        boolean daily = promo.is_limited_per_day == 1;
        switch (type) {
            case "claimed":
                return english ? "You have already used this promo" + (daily ? " today" : "")
                        : "Kamu sudah memakai promo ini" + (daily ? " hari ini" : "");
            case "overfortoday":
                return english ? "This promo is used up for today" : "Kuota promo ini untuk hari ini sudah habis";
            case "over":
                return english ? "This promo is used up" : "Kuota promo ini sudah habis";
            default:
                return "";
        }
    }
}
