/*
 * Stand-in for the booking server's database (part of the booking-server stand-in, see StubServer):
 * the data file /stub-server-data.json on the class path (stubs/server/resources). The field names are
 * the file's keys; where the app reads the same value, they are also the app's JSON keys. Image fields
 * hold a file name under stubs/server/resources/images, turned into a URL on this server when handed out.
 */
package stubserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class StubData {
    public String secretkey;
    public String currency;
    /** tax_and_charge of each cart item */
    public long service_fee;
    public long infant_fare;
    /** minutes an unpaid cart item keeps its seats */
    public int hold_minutes;
    public List<Station> stations;
    public List<TrainClass> classes;
    /** daily schedules */
    public List<Train> trains;
    public List<Banner> banners;
    public List<PromoCode> promo_codes;
    public List<Article> articles;
    public List<MerchantPromo> merchant_promos;
    public List<PaymentMethod> payment_methods;
    public List<Bank> banks;

    public static class Station {
        public String station_code, station_name, city_name;
    }

    /** a class code as the app sends and matches it, with its seat plan: wagons x rows x columns */
    public static class TrainClass {
        public String class_name, label, subclass, wagon_code;
        public int wagons, rows;
        public List<String> columns;
    }

    /** departure and arrival as HH:mm; an arrival before the departure is on the next day */
    public static class Train {
        public String train_no, train_name, from, to, departure, arrival;
        /** adult fare by class_name; the train runs only these classes */
        public Map<String, Long> fares;
    }

    public static class Banner {
        public String uri, judul, image, image_small, short_description_mobile, description_mobile, promo_value,
                promo_code, date_description, syarat_ketentuan, tanpa_syarat;
        public List<String> product;
    }

    public static class PromoCode {
        public String code, name;
        public long value;
    }

    public static class Article {
        public String article_public_id, article_title, thumbnail_img, content;
        /** yyyy-MM-dd HH:mm:ss, Jakarta time */
        public String created_at;
        public int priority, views;
    }

    /** quota: redemptions in all, or per day when is_limited_per_day is 1 */
    public static class MerchantPromo {
        public String qr_code, promo_public_id, promo_name, image, description, terms_condition, how_to_use,
                merchant_code, product_name, product_image;
        public int is_limited_per_day, quota;
    }

    /**
     * a disabled method or group is handed out with the link "#"; id is the N of the price check
     * /checkout/checkout_payment/N, atm_steps the steps of each ATM network
     */
    public static class PaymentMethod extends PaymentGroup {
        public int id;
        public List<AtmSteps> atm_steps;
        public List<PaymentGroup> payment_group;
    }

    /**
     * charge and discount: amounts in the data's currency; unique_code: the total gets a code of three
     * digits; prefix: that of the payment number; steps: what the payer does next, with {order},
     * {total}, {deadline}, {number}, {user} and {card} filled in
     */
    public static class PaymentGroup {
        public String type, text, desc, message, images;
        public boolean enabled;
        public long charge, discount;
        public boolean unique_code;
        public String prefix;
        public List<String> steps;
    }

    public static class AtmSteps {
        public String name;
        public List<String> step;
    }

    public static class Bank {
        public String Bank, Nama, Cabang, No_Rekening, Destination, photo_1, photo_2;
    }

    static StubData load() throws IOException {
        try (Reader in = new InputStreamReader(
                StubData.class.getResourceAsStream("/stub-server-data.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, StubData.class);
        }
    }

    public Station station(String code) {
        for (Station s : stations) {
            if (s.station_code.equals(code)) return s;
        }
        return null;
    }
}
