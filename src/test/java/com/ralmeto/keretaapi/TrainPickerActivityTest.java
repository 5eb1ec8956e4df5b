/*
 * Drives the station picker opened from the search tab's origin and destination fields, under
 * Robolectric. The first test checks the row order, the city grouping and the history header, then
 * picks an origin and looks at the destination list. The second test checks how the filter field
 * narrows the rows. Both tests open the tab through the SearchTab helper, and
 * SearchTab.closeDatabase runs after each of them.
 */
package com.ralmeto.keretaapi;

import android.view.View;
import android.widget.TextView;

import com.ralmeto.keretaapi.adapter.TrainStationAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrainPickerActivityTest {

    @After
    public void closeDatabase() {
        SearchTab.closeDatabase();
    }

    @Test
    public void picksAStationFromCityGroupsWithRecentOnesFirst() throws Exception {
        SearchTab tab = SearchTab.open();
        // A search runs before the picker opens. The assertions below then expect GMR at row 0
        // under the history header, with its checked mark shown.
        tab.search();
        TrainPickerActivity picker = tab.tap(R.id.editTextDari, TrainPickerActivity.class);
        // Ten rows are expected here: the history row plus the station rows.
        TrainStationAdapter rows = SearchTab.rows(picker, 10);
        assertEquals("GMR", rows.getItem(0).station_code);
        View header = rows.getHeaderView(0, null, picker.listView.getWrappedList());
        assertEquals(picker.getString(R.string.Tiket_TV_History_Search), ((TextView) header.findViewById(R.id.textViewCategory)).getText());
        assertEquals(View.VISIBLE, rows.getView(0, null, picker.listView.getWrappedList()).findViewById(R.id.imageViewChecked).getVisibility());
        // The rows after the history row must keep every city under one header id. put returns the
        // id stored earlier for the same city, so a different id would mean that city is split
        // over two groups.
        Map<String, Long> headerOfCity = new HashMap<>();
        for (int i = 1; i < rows.getCount(); i++) {
            Long before = headerOfCity.put(rows.getItem(i).city_name, rows.getHeaderId(i));
            assertTrue(before == null || before == rows.getHeaderId(i));
        }
        // The nine station rows fall into six distinct header ids, so six city groups.
        assertEquals(6, new HashSet<>(headerOfCity.values()).size());

        // Choosing YK and going back fills the origin field as "name (code) - city".
        SearchTab.choose(picker, "YK");
        tab.back(picker);
        assertEquals("Yogyakarta (YK) - Yogyakarta", tab.text(R.id.editTextDari));
        TrainPickerActivity destinations = tab.tap(R.id.editTextKe, TrainPickerActivity.class);
        assertEquals("BD", SearchTab.rows(destinations, 10).getItem(0).station_code);
    }

    /**
     * Station codes in row order. A List is compared where order matters, and a HashSet where it
     * does not.
     */
    private static List<String> codes(TrainStationAdapter rows) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) codes.add(rows.getItem(i).station_code);
        return codes;
    }

    @Test
    public void filtersByTheTypedCodeCityOrName() throws Exception {
        TrainPickerActivity picker = SearchTab.open().tap(R.id.editTextDari, TrainPickerActivity.class);
        // With no search run first, the list has 9 rows, one fewer than with the history row.
        SearchTab.rows(picker, 9);
        picker.filterInput.setText("BAN");
        // "BAN" matches two stations. They are compared as a set because their order is not
        // asserted.
        assertEquals(new HashSet<>(List.of("BD", "KAC")), new HashSet<>(codes(SearchTab.rows(picker, 2))));
        // The lowercase "kia" still matches KAC, so the filter ignores case and does not match on
        // the code alone.
        picker.filterInput.setText("kia");
        assertEquals(List.of("KAC"), codes(SearchTab.rows(picker, 1)));
        picker.filterInput.setText("yk");
        assertEquals(List.of("YK"), codes(SearchTab.rows(picker, 1)));
        // Clearing the filter brings back all 9 rows.
        picker.filterInput.setText("");
        SearchTab.rows(picker, 9);
    }
}
