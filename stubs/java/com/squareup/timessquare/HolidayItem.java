// Stand-in for the holiday item of the modified android-times-square build the app was written
// against; the served android-times-square 1.6.5 has no such class. It holds one holiday read from
// R.array.holidayDates: its date and its label. DatePickerActivity marks the dates on the calendar
// through the served API (init(...).withHighlightedDates).
package com.squareup.timessquare;

import java.util.Date;

public class HolidayItem {
    private Date date;
    private String label;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
