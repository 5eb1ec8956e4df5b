/*
 * The booking server stand-in's state (see StubServer), kept in memory only and lost when it stops:
 * sessions by token, orders with their items, passengers and seats, and the use of promos. The seats
 * taken on a run are those of its paid items and of the unpaid ones still held. Lock an Order while
 * reading or changing its lists.
 */
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class StubState {
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** every order by its numeric id, paid ones included */
    public final Map<Long, Order> orders = new ConcurrentHashMap<>();
    /** each use of a promo code or merchant promo, by code or promo_public_id */
    public final Map<String, List<PromoUse>> promoUse = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(10000);
    private final SecureRandom random = new SecureRandom();

    public static class Session {
        /** 32 hex digits, URL-safe */
        public final String token;
        /** set by a checkout login or account creation and carried over to the next session; null for a guest */
        public volatile String email;
        /** the unpaid order that is this session's cart; null until the first item is added */
        public volatile Order cart;

        Session(String token, String email) {
            this.token = token;
            this.email = email;
        }
    }

    public static class Order {
        public final long id;
        /** the session that made it */
        public final String token;
        public final List<Item> items = new ArrayList<>();
        public final List<Promo> promos = new ArrayList<>();
        public String email;
        /** "unpaid" or "paid" */
        public String payment_status = "unpaid";
        public String payment_source;
        public long paidAt;

        public Order(long id, String token) {
            this.id = id;
            this.token = token;
        }
    }

    /** one train booking in an order: its order_detail_id is id */
    public static class Item {
        public long id;
        public StubData.Train train;
        public StubData.TrainClass trainClass;
        /** yyyy-MM-dd of the departure */
        public String date;
        public final List<Passenger> passengers = new ArrayList<>();
        /** WAGONCODE-WAGONNO-ROW-COLUMN, the tiket_seating format */
        public final List<String> seats = new ArrayList<>();
        public String book_code;
        /** System.currentTimeMillis() when added; the seats are held for hold_minutes from then */
        public long createdAt;
    }

    /** the field names are the app's passenger keys; type is adult, child or infant */
    public static class Passenger {
        public String type, salutation, full_name, birthdate, id_card, phone;
    }

    /** a promo code applied to an order */
    public static class Promo {
        public String code, name;
        public long value;
    }

    /** by: the device or order that used the promo; date: yyyy-MM-dd */
    public static class PromoUse {
        public final String by, date;

        public PromoUse(String by, String date) {
            this.by = by;
            this.date = date;
        }
    }

    /** a new session; email is carried over from the session the app names as its old token */
    public Session newSession(String email) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        Session session = new Session(HexFormat.of().formatHex(bytes), email);
        sessions.put(session.token, session);
        return session;
    }

    /** the seats (as in Item.seats) of the run's paid items and of its unpaid items held for less than holdMinutes */
    public Set<String> taken(String trainNo, String date, String className, int holdMinutes) {
        Set<String> taken = new HashSet<>();
        long heldSince = System.currentTimeMillis() - holdMinutes * 60_000L;
        for (Order order : orders.values()) {
            synchronized (order) {
                for (Item item : order.items) {
                    if (item.train.train_no.equals(trainNo) && item.date.equals(date) && item.trainClass.class_name.equals(className)
                            && (!order.payment_status.equals("unpaid") || item.createdAt > heldSince)) {
                        taken.addAll(item.seats);
                    }
                }
            }
        }
        return taken;
    }

    /** numeric ids for orders and items */
    public long nextId() {
        return ids.incrementAndGet();
    }
}
