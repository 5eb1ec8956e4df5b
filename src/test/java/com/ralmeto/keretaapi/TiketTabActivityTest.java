package com.ralmeto.keretaapi;

import android.content.Context;
import android.widget.EditText;

import com.ralmeto.keretaapi.database.AppDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TiketTabActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void launcherGetsTokenAndStationsAndShowsSearchForm() throws Exception {
        final TiketTabActivity activity = Robolectric.buildActivity(TiketTabActivity.class).setup().get();
        final AppDatabase db = new AppDatabase(activity);
        AppHost.waitUntil(() -> db.countStations() == 9);

        String token = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE)
                .getString("Token", "");
        assertFalse(token.isEmpty());
        EditText origin = (EditText) activity.findViewById(R.id.editTextDari);
        EditText destination = (EditText) activity.findViewById(R.id.editTextKe);
        assertEquals("Jakarta Pusat (GMR) - Gambir", origin.getText().toString());
        assertEquals("Bandung (BD) - Bandung", destination.getText().toString());
        assertFalse(((EditText) activity.findViewById(R.id.editTextPergi)).getText().toString().isEmpty());
    }
}
