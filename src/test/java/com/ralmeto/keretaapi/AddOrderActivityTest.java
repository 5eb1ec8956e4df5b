package com.ralmeto.keretaapi;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.gson.gSonSearch_queries;
import com.ralmeto.keretaapi.gson.gSonTrainResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AddOrderActivityTest {

    private AddOrderActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        Gson gson = new Gson();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddOrderActivity.class);
        intent.putExtra("gSonTrainResult", gson.fromJson("{\"id\":\"20-2027-01-10-eksekutif\",\"train_name\":\"ARGO PARAHYANGAN\","
                + "\"departure_time\":\"05:05\",\"arrival_time\":\"08:05\",\"price_adult_clean\":150000}", gSonTrainResult.class));
        intent.putExtra("gSonSearch_queries", gson.fromJson("{\"date\":\"2027-01-10\",\"count_adult\":1,\"count_infant\":1}",
                gSonSearch_queries.class));
        activity = Robolectric.buildActivity(AddOrderActivity.class, intent).setup().get();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private String errorAfterSending(EditText input) {
        activity.findViewById(R.id.buttonAddOrder).performClick();
        return input.getError() == null ? null : input.getError().toString();
    }

    @Test
    public void eachEmptyOrMalformedFieldGetsItsError() {
        assertEquals(activity.getString(R.string.err_nama_depan_empty), errorAfterSending(field(R.id.editTextConFirstName)));

        field(R.id.editTextConFirstName).setText("Budi");
        field(R.id.editTextConLastName).setText("Santoso");
        field(R.id.editTextConPhone).setText("08123456789");
        field(R.id.editTextConEmail).setText("budi.example.com");
        assertEquals(activity.getString(R.string.err_email_wrong), errorAfterSending(field(R.id.editTextConEmail)));

        field(R.id.editTextConEmail).setText("budi@example.com");
        LinearLayout passengers = (LinearLayout) activity.findViewById(R.id.linearLayoutPassengers);
        assertEquals(2, passengers.getChildCount());
        EditText adultName = (EditText) passengers.getChildAt(0).findViewById(R.id.editTextName);
        assertEquals(activity.getString(R.string.err_passenger_name_empty), errorAfterSending(adultName));

        adultName.setText("Budi Santoso");
        ((EditText) passengers.getChildAt(0).findViewById(R.id.editTextDetail)).setText("3171234567890001");
        ((EditText) passengers.getChildAt(1).findViewById(R.id.editTextName)).setText("Sari");
        EditText birthDate = (EditText) passengers.getChildAt(1).findViewById(R.id.editTextDetail);
        birthDate.setText("2099-01-01");
        assertEquals(activity.getString(R.string.err_birth_date_wrong), errorAfterSending(birthDate));
    }
}
