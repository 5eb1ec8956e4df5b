/*
 * Part of the booking-server stand-in (see StubServer): the train search and the booking form's
 * /order/add_order. The search answers from the data file's daily schedules: the trains that run
 * between the two stations in the chosen class, with the fares of the counted passengers and the seats
 * left after the stored orders. A booking puts one item a leg into the session's cart, with seats in one
 * wagon for the adults (infants ride on a lap).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class BookingApi {
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final StubServer s;
    private final SecureRandom random = new SecureRandom();

    BookingApi(StubServer s) {
        this.s = s;
        s.route("GET", "/search/train", this::search);
        s.route("GET", "/order/add_order", this::addOrder);
    }

    /** the departures of one day; a round trip's return leg is a second search with the stations swapped */
    private JsonObject search(StubServer.Request r) {
        if (s.session(r) == null) return s.tokenRefused(r);
        StubData.Station from = s.data.station(r.param("d")), to = s.data.station(r.param("a"));
        StubData.TrainClass trainClass = trainClass(r.param("class"));
        LocalDate date = date(r.param("date"));
        int adults = count(r.param("adult")), children = count(r.param("child")), infants = count(r.param("infant"));
        if (from == null || to == null) return s.error(r, "unknown station");
        if (from == to) return s.error(r, "origin and destination are the same");
        if (trainClass == null) return s.error(r, "unknown class");
        if (date == null) return s.error(r, "wrong date");
        if (adults < 1 || children < 0 || infants < 0 || infants > adults) return s.error(r, "wrong number of passengers");
        boolean english = r.param("lang").equals("en");
        JsonArray result = new JsonArray();
        LocalDateTime now = LocalDateTime.now(StubServer.JAKARTA);
        for (StubData.Train train : s.data.trains) {
            Long fare = train.fares.get(trainClass.class_name);
            LocalDateTime departs = date.atTime(LocalTime.parse(train.departure));
            if (!train.from.equals(from.station_code) || !train.to.equals(to.station_code) || fare == null || departs.isBefore(now)) {
                continue;
            }
            LocalDateTime arrives = arrival(train, date);
            Duration duration = Duration.between(departs, arrives);
            long total = (adults + children) * fare + infants * s.data.infant_fare;
            int left = capacity(trainClass) - s.state.taken(train.train_no, date.toString(), trainClass.class_name, s.data.hold_minutes).size();
            result.add(StubServer.obj("id", flightId(train, date, trainClass), "schedule_id", Integer.parseInt(train.train_no),
                    "timestamp", departs.format(TIMESTAMP), "train_id", train.train_no, "train_name", train.train_name,
                    "departure_time", train.departure, "arrival_time", train.arrival,
                    "duration", duration.toHours() + (english ? "h " : "j ") + duration.toMinutesPart() + "m",
                    "class_name", trainClass.class_name, "class_name_lang", trainClass.label, "detail_class_name", trainClass.label,
                    "subclass_name", trainClass.subclass, "is_promo", 0, "detail_availability", left,
                    "price_adult", fare, "price_child", fare, "price_infant", s.data.infant_fare, "price_total", String.valueOf(total),
                    "price_adult_clean", fare, "price_child_clean", fare, "price_infant_clean", s.data.infant_fare,
                    "price_total_clean", total, "departure_station", train.from, "arrival_station", train.to,
                    "departure_timestamp", departs.atZone(StubServer.JAKARTA).toEpochSecond(),
                    "arrival_timestamp", arrives.atZone(StubServer.JAKARTA).toEpochSecond(),
                    "selected_schedule", false, "can_be_shown", true, "is_closing", false,
                    "formatted_schedule_date", formatDate(date, english)));
        }
        JsonObject queries = StubServer.obj("dep_station", from.station_code, "arr_station", to.station_code,
                "date", date.toString(), "formatted_date", formatDate(date, english), "return_date", "", "formatted_ret_date", "",
                "train_class", trainClass.class_name, "count_adult", adults, "count_child", children, "count_infant", infants,
                "dep_city", from.city_name, "arr_city", to.city_name);
        return StubServer.obj("diagnostic", s.diagnostic(r, "200", null), "round_trip", false, "search_queries", queries,
                "departures", StubServer.obj("result", result), "returns", StubServer.obj("result", new JsonArray()));
    }

    /** the booking form: flight_id (and ret_flight_id), the contact and each passenger */
    private JsonObject addOrder(StubServer.Request r) {
        StubState.Session session = s.session(r);
        if (session == null) return s.tokenRefused(r);
        int adults = count(r.param("dewasa")), infants = count(r.param("bayi"));
        if (adults < 1 || infants < 0 || infants > adults) return s.error(r, "wrong number of passengers");
        for (String field : new String[]{"conFirstName", "conLastName", "conPhone", "conEmailAddress"}) {
            if (r.param(field).isBlank()) return s.error(r, field + " is empty");
        }
        if (!r.param("conEmailAddress").matches(StubServer.EMAIL)) return s.error(r, "wrong e-mail address");
        List<StubState.Passenger> passengers = new ArrayList<>();
        for (int i = 1; i <= adults; i++) {
            StubState.Passenger p = passenger(r, "adult", r.param("titlea" + i), r.param("firstnamea" + i));
            p.id_card = r.param("ida" + i);
            if (p.full_name.isBlank() || p.id_card.isBlank()) return s.error(r, "adult " + i + ": name and ID number are needed");
            passengers.add(p);
        }
        for (int i = 1; i <= infants; i++) {
            StubState.Passenger p = passenger(r, "infant", r.param("titlei" + i), r.param("firstnamei" + i));
            LocalDate born = date(r.param("birthdatei" + i));
            if (p.full_name.isBlank() || born == null || born.isAfter(LocalDate.now(StubServer.JAKARTA))) {
                return s.error(r, "infant " + i + ": name and birth date are needed");
            }
            p.birthdate = born.toString();
            passengers.add(p);
        }
        List<String> legs = new ArrayList<>(List.of(r.param("flight_id")));
        if (!r.param("ret_flight_id").isEmpty()) legs.add(r.param("ret_flight_id"));
        synchronized (s.state) {
            List<StubState.Item> items = new ArrayList<>();
            for (String leg : legs) {
                StubState.Item item = item(leg, passengers, adults);
                if (item == null) return s.error(r, "the train " + leg + " can't be booked for " + adults + " adults");
                items.add(item);
            }
            StubState.Order order = session.cart;
            if (order == null || !order.payment_status.equals("unpaid")) {
                order = new StubState.Order(s.state.nextId(), session.token);
                s.state.orders.put(order.id, order);
                session.cart = order;
            }
            synchronized (order) {
                order.email = r.param("conEmailAddress");
                order.items.addAll(items);
            }
        }
        return StubServer.obj("diagnostic", s.diagnostic(r, "200", null), "status", "success", "error", 0);
    }

    private static StubState.Passenger passenger(StubServer.Request r, String type, String salutation, String name) {
        StubState.Passenger p = new StubState.Passenger();
        p.type = type;
        p.salutation = salutation;
        p.full_name = name.trim();
        p.phone = r.param("conPhone");
        return p;
    }

    /** a new item for the train of flight_id, seated in the first wagon with room; null when none is found */
    private StubState.Item item(String flightId, List<StubState.Passenger> passengers, int adults) {
        String[] parts = flightId.split("-", 2);
        int cut = parts.length < 2 ? -1 : parts[1].lastIndexOf('-');
        if (cut < 0) return null;
        StubData.Train train = null;
        for (StubData.Train t : s.data.trains) {
            if (t.train_no.equals(parts[0])) train = t;
        }
        StubData.TrainClass trainClass = trainClass(parts[1].substring(cut + 1));
        LocalDate date = date(parts[1].substring(0, cut));
        if (train == null || trainClass == null || date == null || !train.fares.containsKey(trainClass.class_name)
                || date.atTime(LocalTime.parse(train.departure)).isBefore(LocalDateTime.now(StubServer.JAKARTA))) {
            return null;
        }
        Set<String> taken = s.state.taken(train.train_no, date.toString(), trainClass.class_name, s.data.hold_minutes);
        StubState.Item item = new StubState.Item();
        for (int wagon = 1; wagon <= trainClass.wagons && item.seats.size() < adults; wagon++) {
            item.seats.clear();
            for (int row = 1; row <= trainClass.rows && item.seats.size() < adults; row++) {
                for (String column : trainClass.columns) {
                    String seat = trainClass.wagon_code + "-" + wagon + "-" + row + "-" + column;
                    if (item.seats.size() < adults && !taken.contains(seat)) item.seats.add(seat);
                }
            }
        }
        if (item.seats.size() < adults) return null;
        item.id = s.state.nextId();
        item.train = train;
        item.trainClass = trainClass;
        item.date = date.toString();
        item.passengers.addAll(passengers);
        item.book_code = bookCode();
        item.createdAt = System.currentTimeMillis();
        return item;
    }

    private String bookCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
        return code.toString();
    }

    /** TRAINNO-yyyy-MM-dd-class: what the booking form hands back as flight_id */
    static String flightId(StubData.Train train, LocalDate date, StubData.TrainClass trainClass) {
        return train.train_no + "-" + date + "-" + trainClass.class_name;
    }

    static LocalDateTime arrival(StubData.Train train, LocalDate date) {
        LocalDateTime departs = date.atTime(LocalTime.parse(train.departure)), arrives = date.atTime(LocalTime.parse(train.arrival));
        return arrives.isBefore(departs) ? arrives.plusDays(1) : arrives;
    }

    static int capacity(StubData.TrainClass trainClass) {
        return trainClass.wagons * trainClass.rows * trainClass.columns.size();
    }

    private StubData.TrainClass trainClass(String name) {
        for (StubData.TrainClass c : s.data.classes) {
            if (c.class_name.equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** a count sent as a decimal string; -1 when it is not one */
    private static int count(String text) {
        try {
            return text.isEmpty() ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String formatDate(LocalDate date, boolean english) {
        Locale locale = english ? Locale.ENGLISH : new Locale("id");
        return date.getDayOfWeek().getDisplayName(TextStyle.FULL, locale) + ", "
                + date.format(DateTimeFormatter.ofPattern("dd MMMM yyyy", locale));
    }
}
