/*
 * Lets the user pick one date from a calendar that ends 91 days from today, and hands it back to
 * the caller as a result extra. onCreate reads datePergi, datePulang and isReturn from the intent.
 * It fills holidayItems through loadHolidays and highlights the holidays that fall in range. In
 * return mode the range starts at the day of datePergi; otherwise it starts today. The selection
 * listener adjusts the picked date, may add a later EXTRA_SELECTED_PULANG, then sets RESULT_OK and
 * finishes.
 */
package com.ralmeto.keretaapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.squareup.timessquare.CalendarPickerView;
import com.squareup.timessquare.HolidayItem;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatePickerActivity extends BaseActivity{

	public static String EXTRA_IS_RETURN = "is_return";
	public static String EXTRA_SELECTED_DATE = "selected_date";

	/**
	 * Input extras holding epoch-millisecond dates; a missing one is read as 0L.
	 */
	public static String EXTRA_DATE_PERGI = "date_pergi";
	public static String EXTRA_DATE_PULANG = "date_pulang";
	
	/**
	 * Result extras in epoch milliseconds; a departure result may carry both, a return result only
	 * EXTRA_SELECTED_PULANG.
	 */
	public static String EXTRA_SELECTED_PERGI= "selected_pergi";
	public static String EXTRA_SELECTED_PULANG= "selected_pulang";
	
	private boolean isReturn = false;
	/**
	 * Date preselected on open: datePulang in return mode, otherwise datePergi.
	 */
	private Long startDate;
	private Long datePergi;
	private Long datePulang;
	private List<HolidayItem> holidayItems = new ArrayList<HolidayItem>();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker);
        
        datePergi = getIntent().getLongExtra(EXTRA_DATE_PERGI,0L);
        datePulang = getIntent().getLongExtra(EXTRA_DATE_PULANG,0L);

        isReturn = getIntent().getBooleanExtra(EXTRA_IS_RETURN,false);

        // Must run before the highlight loop below, which reads the holidayItems this fills.
        loadHolidays();

        analytics.trackScreen("/DatePickerActivity");


        // End of the selectable range, at midnight; the holiday filter treats it as exclusive.
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.DAY_OF_YEAR,91);
        maxDate.set(Calendar.HOUR_OF_DAY, 0);
        maxDate.set(Calendar.MINUTE, 0);
        maxDate.set(Calendar.SECOND, 0);
        maxDate.set(Calendar.MILLISECOND, 0);



        // Range start: now, or datePergi in return mode, truncated to midnight just below.
        Calendar minDate = Calendar.getInstance();

        if (isReturn){
            setActionBarTitle(getString(R.string.title_activity_choose_date_return));
            startDate = datePulang;
            minDate.setTime(new Date(datePergi));
        }else {
            setActionBarTitle(getString(R.string.title_activity_choose_date_depart));
            startDate = datePergi;
        }

        minDate.set(Calendar.HOUR_OF_DAY, 0);
        minDate.set(Calendar.MINUTE, 0);
        minDate.set(Calendar.SECOND, 0);
        minDate.set(Calendar.MILLISECOND, 0);

        Date today = minDate.getTime();

        final CalendarPickerView calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
        List<Date> holidayMarks = new ArrayList<Date>();
        for (HolidayItem holiday : holidayItems) {
            // The calendar marks only dates inside its range and refuses any other.
            Date date = holiday.getDate();
            if (date != null && !date.before(today) && date.before(maxDate.getTime()))
                holidayMarks.add(date);
        }
        calendar.init(today, maxDate.getTime(),
                Locale.getDefault()).withHighlightedDates(holidayMarks);


        // A startDate past the range is pulled back to the day before maxDate, e.g. today+91 at
        // midnight becomes today+90 at midnight.
        if (startDate > maxDate.getTimeInMillis()){
            maxDate.add(Calendar.DAY_OF_YEAR,-1);
            startDate = maxDate.getTimeInMillis();
        }

        // A startDate outside the range, such as the 0L default, ends up in the catch. Return mode
        // then selects datePergi, whose day is the range start; otherwise it selects the current
        // instant.
        try {
            calendar.selectDate(new Date(startDate));
        }catch (Exception e){
            e.printStackTrace();
            if (isReturn){
                calendar.selectDate(new Date(datePergi));
            }else {
                calendar.selectDate(new Date());
            }
        }


        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                Intent intent = new Intent();

                Long DateNow = Calendar.getInstance().getTime().getTime();// time in milis
                Long selectdDate = date.getTime(); // time in milis
                Calendar setDate = Calendar.getInstance();

                if (!isReturn){
                    // Any pick at or before now is replaced by the current instant; picking today
                    // gives its midnight, which is earlier than now.
                    if (DateNow>=selectdDate){
                        intent.putExtra(EXTRA_SELECTED_PERGI, setDate.getTimeInMillis());
                    }else {
                        intent.putExtra(EXTRA_SELECTED_PERGI, selectdDate);
                    }

                    Calendar selectedDate = Calendar.getInstance();
                    Calendar pulangDate = Calendar.getInstance();

                    selectedDate.setTimeInMillis(selectdDate);
                    pulangDate.setTimeInMillis(datePulang);


                    Logger.debug("zz",selectedDate.getTime().getTime()+"  ||  "+pulangDate.getTime().getTime());

                    // Shifts the captured maxDate one day back; a proposed later date must not
                    // pass it.
                    maxDate.add(Calendar.DAY_OF_YEAR,-1);

                    // If the pick lies after datePulang, the day after the pick is proposed
                    // instead, or the pick itself if that day passes maxDate. E.g. pick the 10th
                    // with datePulang the 5th and the result is the 11th. A datePulang of 0 makes
                    // every pick qualify.
                    if(selectedDate.getTime().getTime()>pulangDate.getTime().getTime()){
                        selectedDate.add(Calendar.DAY_OF_YEAR,1);

                        Log.d("zz",selectedDate.getTimeInMillis()+" : "+maxDate.getTimeInMillis());
                        if(selectedDate.getTimeInMillis()>maxDate.getTimeInMillis()){
                            selectedDate.setTimeInMillis(selectdDate);
                        }
                        intent.putExtra(EXTRA_SELECTED_PULANG, selectedDate.getTimeInMillis());
                    }
                }
                else{
                    // A pick earlier than datePergi is raised to it. This covers the range-start
                    // midnight when datePergi carries a time of day.
                    Calendar setDatePergi = Calendar.getInstance();
                    setDatePergi.setTimeInMillis(datePergi);


                    Long pergiDate = setDatePergi.getTime().getTime(); // time in milis
                    if (pergiDate>selectdDate){
                        intent.putExtra(EXTRA_SELECTED_PULANG, setDatePergi.getTimeInMillis());
                    }else {
                        intent.putExtra(EXTRA_SELECTED_PULANG, selectdDate);
                    }
                }

                // The first selection ends the activity.
                setResult(RESULT_OK, intent);
                DatePickerActivity.this.finish();
            }

            @Override
            public void onDateUnselected(Date date) {

            }
        });
    }
	
	/**
	 * Raw entries of the holidayDates string array, each either "date##label" or a bare date.
	 */
	private String[] holidayDates;
	/**
	 * Parses each entry with AppUtils.parseDate. A "##" entry whose date parses to null is
	 * dropped, while a bare entry keeps its item even with a null date; onCreate's null check
	 * filters those out. An exception skips the entry only if it is thrown before the item is
	 * created.
	 */
	private void loadHolidays() {
		holidayDates = getResources().getStringArray(R.array.holidayDates);

		for(String dateStr : holidayDates) {
			HolidayItem item = null;
			try {
				if (dateStr.contains("##")){
					String[] splitDec = dateStr.split("##");
					Date dateDec = AppUtils.parseDate(splitDec[0]);
					if (dateDec!=null){
						item = new HolidayItem();
						item.setDate(dateDec);
						item.setLabel(splitDec[1]);
					}
				}else {
					item = new HolidayItem();
					item.setDate(AppUtils.parseDate(dateStr));
					item.setLabel("");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(item != null)
				holidayItems.add(item);
		}
	}
	
}
