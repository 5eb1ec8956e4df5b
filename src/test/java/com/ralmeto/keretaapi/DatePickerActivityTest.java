/*
 * Robolectric tests for the date picker opened from the search tab's departure and return fields.
 * Each test opens the tab through SearchTab and taps a field to get a DatePickerActivity. It
 * collects the calendar's day cells by walking the view tree and clicks one. It then hands the
 * picker back with tab.back before reading both date fields. Dates are compared as midnight values
 * built by day, so cells, holidays and expected field texts all line up on the same keys.
 */
package com.ralmeto.keretaapi;

import android.view.View;
import android.view.ViewGroup;

import com.ralmeto.keretaapi.util.AppUtils;
import com.squareup.timessquare.CalendarCellView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatePickerActivityTest {

    @After
    public void closeDatabase() {
        // JUnit runs this after every test, even after a failed assertion, so the database
        // SearchTab opened never stays open into the next test.
        SearchTab.closeDatabase();
    }

    /** midnight of the day that many days from today */
    private static Date day(int fromToday) {
        // The time fields are cleared before the days are added, so two calls for the same offset
        // give equal Dates and work as map keys. For example, day(3) at any hour today gives
        // midnight three days ahead, and add on DATE rolls over month and year ends.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, fromToday);
        return day.getTime();
    }

    /**
     * the calendar's day cells in view, by date, each in its own month's grid; a cell's tag
     * (times-square's own class) holds its date
     */
    private static void days(View view, Map<Date, CalendarCellView> into) throws Exception {
        // Cells flagged as outside their grid's month are skipped, so a date that also appears as
        // spill-over in a neighbouring grid maps to the cell in its own month.
        if (view instanceof CalendarCellView && ((CalendarCellView) view).isCurrentMonth()) {
            // The tag's class is not imported here, so getDate is looked up by reflection, and
            // setAccessible lets the call through even if the method is not public.
            Method date = view.getTag().getClass().getDeclaredMethod("getDate");
            date.setAccessible(true);
            into.put((Date) date.invoke(view.getTag()), (CalendarCellView) view);
        } else if (view instanceof ViewGroup) {
            // The walk is depth first through every child; any view that is neither a group nor a
            // current-month cell is ignored.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) days(((ViewGroup) view).getChildAt(i), into);
        }
    }

    private static Map<Date, CalendarCellView> days(DatePickerActivity picker) throws Exception {
        Map<Date, CalendarCellView> days = new HashMap<>();
        // The search starts at calendar_view only; if no cells are found, the map comes back
        // empty.
        days(picker.findViewById(R.id.calendar_view), days);
        return days;
    }

    private static boolean highlighted(CalendarCellView cell) {
        // The cell counts as highlighted only if times-square's highlighted attribute is in its
        // current drawable state; otherwise the result is false.
        for (int state : cell.getDrawableState()) {
            if (state == R.attr.tsquare_state_highlighted) return true;
        }
        return false;
    }

    @Test
    public void picksTheDepartureWithHolidaysMarkedAndMovesAnEarlierReturn() throws Exception {
        SearchTab tab = SearchTab.open();
        DatePickerActivity picker = tab.tap(R.id.editTextPergi, DatePickerActivity.class);
        Map<Date, CalendarCellView> days = days(picker);
        Set<Date> holidays = new HashSet<>();
        for (String holiday : picker.getResources().getStringArray(R.array.holidayDates)) {
            // Only the text before the first "##" of each entry is parsed as the date. The
            // expected set keeps only holidays from today inclusive up to day 91 exclusive.
            Date date = AppUtils.parseDate(holiday.split("##")[0]);
            if (!date.before(day(0)) && date.before(day(91))) holidays.add(date);
        }
        for (Map.Entry<Date, CalendarCellView> cell : days.entrySet()) {
            // Every shown cell is checked both ways, so a holiday must be highlighted and any
            // other day must not be. The date string is the failure message.
            assertEquals(cell.getKey().toString(), holidays.contains(cell.getKey()), highlighted(cell.getValue()));
        }

        // Clicking a cell must finish the picker at once. The return field is then expected one
        // day after the new departure, which is day 4 for day 3.
        days.get(day(3)).performClick();
        assertTrue(picker.isFinishing());
        tab.back(picker);
        assertEquals(AppUtils.formatLongDate(day(3)), tab.text(R.id.editTextPergi));
        assertEquals(AppUtils.formatLongDate(day(4)), tab.text(R.id.editTextPulang));
    }

    @Test
    public void departureOnTheLastDayMovesAnEarlierReturnToThatDay() throws Exception {
        SearchTab tab = SearchTab.open(89, 89);
        DatePickerActivity picker = tab.tap(R.id.editTextPergi, DatePickerActivity.class);
        // Unlike the day-3 case, where the return lands one day later, a departure on day 90
        // leaves the return on day 90 itself.
        days(picker).get(day(90)).performClick();
        tab.back(picker);
        assertEquals(AppUtils.formatLongDate(day(90)), tab.text(R.id.editTextPergi));
        assertEquals(AppUtils.formatLongDate(day(90)), tab.text(R.id.editTextPulang));
    }

    @Test
    public void returnIsNeverBeforeTheDeparture() throws Exception {
        SearchTab tab = SearchTab.open(3, 5);
        DatePickerActivity picker = tab.tap(R.id.editTextPulang, DatePickerActivity.class);
        Map<Date, CalendarCellView> days = days(picker);
        CalendarCellView earlier = days.get(day(2));
        // The checks run only when the calendar shows a cell for day 2. That cell, before the
        // day-3 departure, must be unselectable, and clicking it must leave the picker open.
        if (earlier != null) {
            assertFalse(earlier.isSelectable());
            earlier.performClick();
            assertFalse(picker.isFinishing());
        }

        // Picking day 6 changes only the return field; the departure stays on day 3.
        days.get(day(6)).performClick();
        tab.back(picker);
        assertEquals(AppUtils.formatLongDate(day(6)), tab.text(R.id.editTextPulang));
        assertEquals(AppUtils.formatLongDate(day(3)), tab.text(R.id.editTextPergi));
    }
}
