/*
 * Part of the booking-server stand-in (StubServer): the push-token registration that
 * gcm.RegistrationIntentService posts as a form to AppConfig.REGISTER_URL. It keeps each device's
 * token and e-mail; a post without a token gets an error status, which the app retries.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class PushApi {
    /** the registered devices: the device id (imei, or the token when there is none) → its token and e-mail */
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();

    PushApi(StubServer server) {
        server.route("POST", "/register.php", this::register);
    }

    /** registers the token for the device, or moves the device to a new token */
    private JsonObject register(StubServer.Request r) {
        String regId = r.param("regId");
        if (regId.isEmpty() || regId.equals("null")) {
            // the handler answers an exception with HTTP 500, which the app counts as a failed attempt
            throw new IllegalArgumentException("regId is missing");
        }
        String device = r.param("imei").isEmpty() ? regId : r.param("imei");
        String[] old = devices.put(device, new String[] {regId, r.param("email")});
        return StubServer.obj("status", "200", "message", old == null ? "registered" : "updated",
                "devices", devices.size());
    }
}
