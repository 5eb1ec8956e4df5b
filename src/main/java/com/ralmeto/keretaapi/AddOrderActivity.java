/*
 * Collects the passengers of a train booking and submits the order. onCreate reads the chosen
 * train and search from the intent, fills the trip summary and inflates one passenger row per
 * adult and per infant counted in the search. The button runs validateForm, buildOrder and
 * buildParameters in that order on the main thread and hands the resulting map to AddOrderTask.
 * That task sends it in the background and, on a confirmed reply, saveContact stores the contact
 * in the shared preferences before the cart opens. Validation and order building read the same row
 * lists and contact fields, so both see the same trimmed values.
 */
package com.ralmeto.keretaapi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.data.DataOrder;
import com.ralmeto.keretaapi.data.DataOrderInfant;
import com.ralmeto.keretaapi.data.DataOrderParent;
import com.ralmeto.keretaapi.gson.gSonMyOrderResultUsed;
import com.ralmeto.keretaapi.gson.gSonSearch_queries;
import com.ralmeto.keretaapi.gson.gSonTrainResult;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Booking form between the train list and the cart. Shows the chosen train (and the return train
 * of a round trip), asks for the contact person and every passenger the search counted, and sends
 * the order to the server. On success the contact is saved for CheckoutActivity and the cart tab
 * opens.
 */
public class AddOrderActivity extends BaseActivity {

    /**
     * Opened once in onCreate; read for the session token when sending, and written with the
     * contact after a successful order.
     */
    private SharedPreferences prefs;
    private gSonTrainResult trainResult;
    private gSonSearch_queries searchQueries;
    /**
     * Filled only when roundTrip is true and otherwise null; every use of the return leg is
     * guarded by roundTrip.
     */
    private gSonTrainResult retTrainResult;
    private gSonSearch_queries retSearchQueries;
    /**
     * Defaults to false when the extra is absent, so a missing flag is handled as a one-way trip.
     */
    private boolean roundTrip;

    private Spinner conSalutationSpinner;
    private EditText conFirstNameInput;
    private EditText conLastNameInput;
    private EditText conPhoneInput;
    private EditText conEmailInput;
    /**
     * One row per adult in the search, in display order; a row's position plus one becomes the
     * number in its titleaN, firstnameaN and idaN parameters.
     */
    private List<PassengerRow> adultRows = new ArrayList<PassengerRow>();
    /**
     * The same for infants. No rows are built for children: count_child is only sent as the "anak"
     * total.
     */
    private List<PassengerRow> infantRows = new ArrayList<PassengerRow>();

    /**
     * Created non-cancelable, so the modal dialog stays up for the whole request and the button
     * cannot be pressed again to send a second order.
     */
    private ProgressDialog loadingDialog;

    /** Views of one passenger: title, name, and the ID number (adult) or birth date (infant). */
    static class PassengerRow {
        /**
         * Only the selected position is read from this spinner; buildParameters turns it back into
         * text.
         */
        Spinner title;
        EditText name;
        /**
         * Holds the ID number for an adult or the birth date for an infant; addPassengerRow sets
         * its hint and input type to match.
         */
        EditText detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_order);
        analytics.trackScreen("/AddOrderActivity");
        setActionBarTitle(getString(R.string.title_activity_add_order));

        prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        // searchQueries must be present, since its passenger counts are read below without a null
        // check.
        trainResult = getIntent().getParcelableExtra("gSonTrainResult");
        searchQueries = getIntent().getParcelableExtra("gSonSearch_queries");
        roundTrip = getIntent().getBooleanExtra("round_trip", false);
        if (roundTrip) {
            retTrainResult = getIntent().getParcelableExtra("ret_gSonTrainResult");
            retSearchQueries = getIntent().getParcelableExtra("ret_gSonSearch_queries");
        }

        conSalutationSpinner = (Spinner) findViewById(R.id.spinnerConSalutation);
        conFirstNameInput = (EditText) findViewById(R.id.editTextConFirstName);
        conLastNameInput = (EditText) findViewById(R.id.editTextConLastName);
        conPhoneInput = (EditText) findViewById(R.id.editTextConPhone);
        conEmailInput = (EditText) findViewById(R.id.editTextConEmail);

        ((TextView) findViewById(R.id.textViewDepartTrain)).setText(
                describeTrain(trainResult, searchQueries, R.string.Tiket_LIST_train_PERGI));
        if (roundTrip) {
            TextView returnText = (TextView) findViewById(R.id.textViewReturnTrain);
            returnText.setText(describeTrain(retTrainResult, retSearchQueries, R.string.Tiket_LIST_train_PULANG));
            returnText.setVisibility(View.VISIBLE);
        }

        // Positions follow AppUtils: Mr/Mrs/Ms for the contact and adults, Mr/Ms for infants.
        String[] titles = {AppUtils.getSalutation(0), AppUtils.getSalutation(1), AppUtils.getSalutation(2)};
        String[] infantTitles = {AppUtils.getShortSalutation(0), AppUtils.getShortSalutation(1)};
        conSalutationSpinner.setAdapter(titleAdapter(titles));

        LinearLayout passengerLayout = (LinearLayout) findViewById(R.id.linearLayoutPassengers);
        // Adults are added first, then infants, into the same layout, so the on-screen order
        // matches the parameter numbering.
        for (int i = 0; i < searchQueries.count_adult; i++) {
            adultRows.add(addPassengerRow(passengerLayout, R.string.Tiket_ORDER_INFO_PENUMPANG_DEWASA, i,
                    R.string.add_order_id_number, InputType.TYPE_CLASS_TEXT, titles));
        }
        for (int i = 0; i < searchQueries.count_infant; i++) {
            infantRows.add(addPassengerRow(passengerLayout, R.string.Tiket_ORDER_INFO_PENUMPANG_BAYI, i,
                    R.string.add_order_birth_date, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE,
                    infantTitles));
        }

        // Created once here and reused by every AddOrderTask.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);

        ((Button) findViewById(R.id.buttonAddOrder)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A failing check has already marked its field, so nothing is sent and the form
                // stays as typed.
                if (validateForm()) {
                    // All three steps read the views on the main thread; only the finished map
                    // goes to the background task.
                    new AddOrderTask(view.getContext()).execute(buildParameters(buildOrder()));
                }
            }
        });
    }

    /**
     * "NAME ID (class subclass)", the date with the leg, and the route with times and the adult
     * price.
     */
    private String describeTrain(gSonTrainResult train, gSonSearch_queries queries, int legLabel) {
        // Only the adult fare is shown, even when the search also counted children or infants.
        return train.train_name + " " + train.train_id + " (" + train.class_name_lang + " " + train.subclass_name + ")\n"
                + AppUtils.toShortDate(queries.date) + " (" + getString(legLabel) + ")\n"
                + train.departure_station + " " + train.departure_time + " → "
                + train.arrival_station + " " + train.arrival_time + "\n"
                + AppUtils.formatPrice(train.price_adult_clean);
    }

    private ArrayAdapter<String> titleAdapter(String[] titles) {
        // A new adapter for each spinner, so each row keeps its own selection.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Inflates one passenger form, headed e.g. "Dewasa 1".
     */
    private PassengerRow addPassengerRow(LinearLayout parent, int typeLabel, int index, int detailHint,
                                         int detailInputType, String[] titles) {
        // Inflated without attaching so the parent's layout params apply, then added explicitly
        // below.
        View view = LayoutInflater.from(this).inflate(R.layout.row_add_order_passenger, parent, false);
        PassengerRow row = new PassengerRow();
        row.title = (Spinner) view.findViewById(R.id.spinnerTitle);
        row.name = (EditText) view.findViewById(R.id.editTextName);
        row.detail = (EditText) view.findViewById(R.id.editTextDetail);
        ((TextView) view.findViewById(R.id.textViewHeader)).setText(getString(typeLabel) + " " + (index + 1));
        row.detail.setHint(detailHint);
        row.detail.setInputType(detailInputType);
        row.title.setAdapter(titleAdapter(titles));
        parent.addView(view);
        return row;
    }

    private static String text(EditText input) {
        // Trimming makes a field of only spaces count as empty in validateForm and keeps
        // surrounding spaces out of the order.
        return input.getText().toString().trim();
    }

    /** Shows the message on the field and moves the focus there. */
    private boolean fieldError(EditText input, int message) {
        input.setError(getString(message));
        input.requestFocus();
        // Returns false so each check can end validateForm in a single statement.
        return false;
    }

    /**
     * Checks the form top to bottom and stops at the first empty or malformed field.
     */
    private boolean validateForm() {
        if (text(conFirstNameInput).equals("")) return fieldError(conFirstNameInput, R.string.err_nama_depan_empty);
        if (text(conLastNameInput).equals("")) return fieldError(conLastNameInput, R.string.err_nama_belakang_empty);
        if (text(conPhoneInput).equals("")) return fieldError(conPhoneInput, R.string.err_handphone_empty);
        // Emptiness is checked before the pattern so an empty address gets its own message.
        if (text(conEmailInput).equals("")) return fieldError(conEmailInput, R.string.err_email_empty);
        if (!Patterns.EMAIL_ADDRESS.matcher(text(conEmailInput)).matches()) return fieldError(conEmailInput, R.string.err_email_wrong);

        for (PassengerRow row : adultRows) {
            if (text(row.name).equals("")) return fieldError(row.name, R.string.err_passenger_name_empty);
            // For adults only the presence of an ID is checked, not its format.
            if (text(row.detail).equals("")) return fieldError(row.detail, R.string.err_id_number_empty);
        }
        for (PassengerRow row : infantRows) {
            if (text(row.name).equals("")) return fieldError(row.name, R.string.err_passenger_name_empty);
            Date birthDate = AppUtils.parseDate(text(row.detail));
            // parseDate is lenient: only a date that reads back as typed is in the field's yyyy-MM-dd form
            if (birthDate == null || birthDate.after(new Date()) || !AppUtils.formatDate(birthDate).equals(text(row.detail)))
                return fieldError(row.detail, R.string.err_birth_date_wrong);
        }
        return true;
    }

    /**
     * Relies on validateForm having passed: every name and ID is non-empty and every infant date
     * parses.
     */
    private DataOrder buildOrder() {
        DataOrder order = new DataOrder();
        // The train's id goes into the flight_id field and is sent as "flight_id".
        order.setFlight_id(trainResult.id);
        if (roundTrip) {
            order.setRet_flight_id(retTrainResult.id);
        }
        order.setDewasa(searchQueries.count_adult);
        order.setAnak(searchQueries.count_child);
        order.setBayi(searchQueries.count_infant);

        // Positions 0 to 2 match the titles array built in onCreate.
        order.setConSalutation(conSalutationSpinner.getSelectedItemPosition());
        order.setConFirstName(text(conFirstNameInput));
        order.setConLastName(text(conLastNameInput));
        order.setConPhone(text(conPhoneInput));
        order.setConEmailAddress(text(conEmailInput));

        List<DataOrderParent> adults = new ArrayList<DataOrderParent>();
        for (PassengerRow row : adultRows) {
            DataOrderParent adult = new DataOrderParent();
            adult.setTitlea(row.title.getSelectedItemPosition());
            adult.setFirstnamea(text(row.name));
            adult.setIda(text(row.detail));
            adults.add(adult);
        }
        order.setDataParent(adults);

        List<DataOrderInfant> infants = new ArrayList<DataOrderInfant>();
        for (PassengerRow row : infantRows) {
            DataOrderInfant infant = new DataOrderInfant();
            infant.setTitlei(row.title.getSelectedItemPosition());
            infant.setFirstnamei(text(row.name));
            // Parsed again from the same text that passed validation, so the date is non-null.
            infant.setBirthdatei(AppUtils.parseDate(text(row.detail)));
            infants.add(infant);
        }
        order.setDatainfant(infants);
        return order;
    }

    /**
     * Query parameters named after the DataOrder fields; passengers are numbered from 1
     * (titlea1, firstnamea1, ida1, ..., titlei1, firstnamei1, birthdatei1, ...).
     */
    private Map<String, String> buildParameters(DataOrder order) {
        // The keys carry all the meaning; a HashMap keeps no order.
        Map<String, String> parameter = new HashMap<String, String>();
        // A missing token is sent as an empty string.
        parameter.put("token", prefs.getString("Token", ""));
        parameter.put("output", "json");
        parameter.put("lang", getLanguageCode());
        parameter.put("flight_id", order.getFlight_id());
        if (roundTrip) {
            // Added only for a round trip; otherwise the key is absent rather than empty.
            parameter.put("ret_flight_id", order.getRet_flight_id());
        }
        parameter.put("dewasa", String.valueOf(order.getDewasa()));
        parameter.put("anak", String.valueOf(order.getAnak()));
        parameter.put("bayi", String.valueOf(order.getBayi()));
        // The contact and adults map positions through getSalutation and infants through
        // getShortSalutation, matching the arrays their spinners were built from.
        parameter.put("conSalutation", AppUtils.getSalutation(order.getConSalutation()));
        parameter.put("conFirstName", order.getConFirstName());
        parameter.put("conLastName", order.getConLastName());
        parameter.put("conPhone", order.getConPhone());
        parameter.put("conEmailAddress", order.getConEmailAddress());

        // Restarted at 1 for infants, e.g. two adults and one infant give ida1, ida2 and
        // birthdatei1.
        int i = 1;
        for (DataOrderParent adult : order.getDataParent()) {
            parameter.put("titlea" + i, AppUtils.getSalutation(adult.getTitlea()));
            parameter.put("firstnamea" + i, adult.getFirstnamea());
            parameter.put("ida" + i, adult.getIda());
            i++;
        }
        i = 1;
        for (DataOrderInfant infant : order.getDatainfant()) {
            parameter.put("titlei" + i, AppUtils.getShortSalutation(infant.getTitlei()));
            parameter.put("firstnamei" + i, infant.getFirstnamei());
            // Formatted back with formatDate, the same form the validation compared against.
            parameter.put("birthdatei" + i, AppUtils.formatDate(infant.getBirthdatei()));
            i++;
        }
        return parameter;
    }

    /** Keeps the contact for CheckoutActivity's form and the push registration. */
    private void saveContact(Map<String, String> parameter) {
        SharedPreferences.Editor editor = prefs.edit();
        // The salutation is stored as its spinner position. The names and contact details come
        // from the sent parameters, so they equal what the server received.
        editor.putInt("ConSalutation", conSalutationSpinner.getSelectedItemPosition());
        editor.putString("ConFirstName", parameter.get("conFirstName"));
        editor.putString("ConLastName", parameter.get("conLastName"));
        editor.putString("ConPhone", parameter.get("conPhone"));
        editor.putString("conEmailAddress", parameter.get("conEmailAddress"));
        // commit writes synchronously, so the values are stored before the cart activity starts.
        editor.commit();
    }

    /**
     * GET {baseUrl}/order/add_order with the order's parameters. The reply's diagnostic decides:
     * error_msgs is shown, status "200" with confirm saves the contact and opens the cart tab.
     */
    class AddOrderTask extends AsyncTask<Map<String, String>, Void, String> {

        /**
         * The application context is used for the HTTP client and the toasts.
         */
        Context appContext;
        /**
         * Kept from doInBackground so onPostExecute can save the contact that was actually sent.
         */
        Map<String, String> parameter;
        /**
         * Stays null when the request or the parsing throws; onPostExecute then shows a connection
         * error.
         */
        gSonMyOrderResultUsed response;

        private AddOrderTask(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(Map<String, String>... params) {
            // Only the first map passed to execute is used.
            parameter = params[0];
            try {
                String result = new HttpRequestClient(AppConfig.baseUrl + "/order/add_order", appContext)
                        .getUrl("", parameter);
                response = new Gson().fromJson(result, gSonMyOrderResultUsed.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The return value is unused; the outcome travels in the response field.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before any branch, so the dialog never stays up after a reply.
            loadingDialog.dismiss();

            if (response == null || response.diagnostic == null) {
                AppUtils.showLongToast(appContext, R.string.err_connectionError);
                return;
            }
            // Applied to every reply that has a diagnostic, before success is decided.
            AppUtils.handleTokenResponse(response.diagnostic, appContext);

            // A server error message wins even when the status is "200".
            if (response.diagnostic.error_msgs != null) {
                AppUtils.showLongToast(appContext, response.diagnostic.error_msgs);
            } else if (response.diagnostic.confirm != null && "200".equals(response.diagnostic.status)) {
                saveContact(parameter);

                Intent intent = new Intent(appContext, TiketTabActivity.class);
                intent.putExtra("cart", true);
                // CLEAR_TOP removes activities above an existing TiketTabActivity, so the booking
                // screens leave the back stack; finish closes this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                // Reached by a reply with neither an error message nor a confirmation.
                AppUtils.showLongToast(appContext, R.string.err_connectionError);
            }
        }
    }
}
