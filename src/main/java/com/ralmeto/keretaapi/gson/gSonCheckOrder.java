/*
 * Models an order-check response as plain public fields: diagnostic and status values at the top,
 * then a Result with order totals, a list of cart lines and a list of payments. Each cart line
 * carries a Detail and a list of Passanger entries. Amounts and timestamps such as
 * total_customer_price and order_timestamp are held as String, so callers must parse them before
 * doing arithmetic. The nested types are inner, not static, classes, so creating one directly in
 * code needs an enclosing gSonCheckOrder instance.
 */
package com.ralmeto.keretaapi.gson;

import java.util.List;

public class gSonCheckOrder {
    public gSonDiagnostic          diagnostic;
    public String                output_type;
    public String                login_status;
    public String                token;
    public Result                result;

    /**
     * Inner class: building it outside gSonCheckOrder needs an enclosing instance, as in outer.new
     * Result().
     */
    public class Result {
        public String                 all_order_type;
        public String                 order_timestamp;
        public String                 mobile_phone;
        public String                 payment_timestamp;
        public String                 customer_currency;
        public String                 total_customer_price;
        public String                 order_id;

        public String                 payment_status;
        public List<OrderCartDetail>  order__cart_detail;
        public List<OrderPayment>     order__payment;

    }

    /**
     * Payment record listed in Result.order__payment. Every field, including the amount and the
     * expiry parts, is a String.
     */
    public class OrderPayment {
        public String card_number;
        public String transfer_date;
        public String card_holder_name;
        public String payment_currency;
        public String expiry_month;
        public String payment_amount;
        public String expiry_year;
        public String payment_source;
    }

    /**
     * One cart line in Result.order__cart_detail. Its price is a String, and it holds its own
     * nested Detail and passenger list.
     */
    public class OrderCartDetail {
        public String order_name_detail;
        public String                  order_name;
        public String                  order_detail_id;
        public String                  order_type;
        public String                  customer_price;
        public String                  customer_currency;
        public String                  print_uri;
        /**
         * Per-line details. Which of its fields are filled is not fixed by this class.
         */
        public Detail                   detail;

        /**
         * Passenger list for this cart line. It stays null when not set, which is distinct from an
         * empty list.
         */
        public List<Passanger>          passanger;
        public String                 total_ticket;
        public String                 send_uri;

    }

    public class Passanger {
        public String                          passenger_birth_date;
        public String                          passenger_name;
        public String                          passanger_baggage;
        public String                          passenger_gender;
        public String                          passenger_age_group;
        public String                          passenger_phone;
        public String                          passenger_id_number;
    }

    /**
     * Flat holder of optional detail fields. Reference fields left unset stay null.
     */
    public class Detail {
        public String                 special_request;
        public String                 smoking_request;
        public String                 bedding_request;
        public String                 order_detail_status;
        public String                 contact_first_name;
        public String                 contact_title;
        public String                 mobile_phone;
        public String                 contact_other_phone;
        public String                 currency_exchange_rate;
        public String                 contact_phone;
        public String                 num_code;
        public String                 order_detail_id;
        public String                 order_timestamp;
        public String                 order_expire_datetime;

        public String                 departure_city;
        public String                 arrival_city;
        public String                 arrival_airport;
        public String                 depart_airport;
        public String                 booking_code;
        public String                 airlines_name;
        public String                 flight_number;
        public String                 departure_time;
        public String                 arrival_time;
        public String                 reservation_code;
        public String                 departure_datetime;
        public String                 arrival_datetime;
        public String                 ticket_class;
        public String                 ticket_status;

        public String                 checkin;
        public String                 breakfast;
        public String                 rooms;
        public String                 room_adult;
        public String                 room_child;

        /**
         * Counts use Integer rather than int, so they are null, not zero, when absent.
         */
        public Integer                count_adult;
        public Integer                count_child;
        public Integer                count_infant;

        public String                 train_name;
        public String                 train_to;
        public String                 train_from;
        public String                 train_class;

        public String                 tiket_seating;
        public String                 event_tiket_seating;
        public String                 total_ticket_event;
        public String                 tiket_event_end;
        public String                 tiket_event_start;

        public String                 trip;
        /**
         * List of strings that stays null when not set, which is distinct from an empty list.
         */
        public List<String>           event_all_barcode;
    }

}
