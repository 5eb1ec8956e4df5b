/*
 * Shows train search results as swipeable pages, one TrainListFragment per day, each titled with
 * its formatted date. onCreate reads the search result, queries, DataTrain and isReturn from the
 * intent. It builds a passenger subtitle and a station title, then computes a range of day offsets
 * and fills TrainPagerAdapter with one page per offset. Offset j counts days from datePulang in
 * return mode, otherwise from datePergi, and the pager opens on offset 0.
 */
package com.ralmeto.keretaapi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmeto.keretaapi.data.DataTrain;
import com.ralmeto.keretaapi.database.AppDatabase;
import com.ralmeto.keretaapi.gson.gSonSearch_queries;
import com.ralmeto.keretaapi.gson.gSonTrainResult;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ListTrainPagerTitleStrip extends BaseActivity {

	private boolean isReturn = false;
	private gSonTrainResult trainResult;
	private gSonSearch_queries searchQueries;
	private DataTrain dataTrain;
	private ViewPager viewPager;
	private TrainPagerAdapter pagerAdapter;
	private PagerTabStrip pagerTitleStrip;

	private LinearLayout container;
	private TextView titleView;
	private TextView subtitleView;
	int defaultCount = 53;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analytics.trackScreen("/ListTrainActivity");

		setContentView(R.layout.activity_list_train_pager_title);

		trainResult = getIntent().getParcelableExtra("gSonTrainResult");
		searchQueries = getIntent().getParcelableExtra("gSonSearch_queries");
		dataTrain = getIntent().getParcelableExtra("train");
		isReturn = getIntent().getBooleanExtra("isReturn",false);

		resetTitle();
        getSupportActionBar().setDisplayShowTitleEnabled(false);

		container = (LinearLayout) findViewById(R.id.linearLayout);


		titleView = (TextView) findViewById(R.id.textViewTitle);
		subtitleView = (TextView) findViewById(R.id.textViewSub);

		// The DEWASA count always appears; ANAK and BAYI are appended, comma-separated, only when
		// above zero.
		String szDewasa = getResources().getQuantityString(R.plurals.Tiket_DETAIL_ORDER_DEWASA, dataTrain.getDewasa(),  dataTrain.getDewasa());
		if (dataTrain.getAnak()>0)
		szDewasa+=", "+getResources().getQuantityString(R.plurals.Tiket_DETAIL_ORDER_ANAK, dataTrain.getAnak(), dataTrain.getAnak());
		if (dataTrain.getBayi()>0)
		szDewasa+=", "+getResources().getQuantityString(R.plurals.Tiket_DETAIL_ORDER_BAYI, dataTrain.getBayi(), dataTrain.getBayi());
		subtitleView.setText(szDewasa);

		// Every station code must match at least one row, since get(0) is taken. Return mode swaps
		// the ke and dari order.
		AppDatabase db = new AppDatabase(getApplicationContext());
		if (isReturn){
			String title = db.searchStations(dataTrain.getKe()).get(0).station_name+"("+dataTrain.getKe()+")";
			title+="→"+db.searchStations(dataTrain.getDari()).get(0).station_name+"("+dataTrain.getDari()+")";
			titleView.setText(title);
		}else {
			String title = db.searchStations(dataTrain.getDari()).get(0).station_name+"("+dataTrain.getDari()+")";
			title+="→"+db.searchStations(dataTrain.getKe()).get(0).station_name+"("+dataTrain.getKe()+")";
			titleView.setText(title);
		}

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setOffscreenPageLimit(1);
		pagerAdapter = new TrainPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		pagerTitleStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);


		// Upper bound on the number of pages; both branches cap at 30.
		int jumlahPages = 30;

		Calendar calendar = Calendar.getInstance();

		if (isReturn){
			// The reference date is datePergi moved forward by the plusDay extra, which defaults
			// to 0.
			calendar.setTime(dataTrain.getDatePergi());
			int plusDay = getIntent().getIntExtra("plusDay",0);
			calendar.add(Calendar.DAY_OF_MONTH,plusDay);

			Date startTime = calendar.getTime();

			// Offset of the first page, from AppUtils.daysBetween on datePulang and that date,
			// floored at -14.
			int startPage = (int) AppUtils.daysBetween(dataTrain.getDatePulang(), calendar.getTime());

			if (startPage<-14)
				startPage=-14;


			// Holds now+90 days as maxTime, then serves as scratch for each page date.
			Calendar maxDate = Calendar.getInstance();
			maxDate.add(Calendar.DAY_OF_YEAR, 90);

			Date maxTime = maxDate.getTime();

			maxDate.setTime(dataTrain.getDatePulang());

			// Page count is the day span plus one, capped at 30; a span of 10 gives 11 pages.
			int jumlah = (int) AppUtils.daysBetween(startTime,maxTime)+1;


			Logger.debug("zz","Max Time : "+jumlah);

			if (jumlah>30)
				jumlahPages = 30;
			else
				jumlahPages = jumlah;


			// Page index i carries offset startPage+i. That makes setCurrentItem(0 - startPage)
			// land on offset 0; e.g. startPage -5 opens index 5.
			for (int j = startPage; j<startPage+jumlahPages; j++){
				TrainListFragment fragment = TrainListFragment.newInstance(trainResult,searchQueries, dataTrain, j, isReturn);
				fragment.setHasOptionsMenu(true);

				maxDate.setTime(dataTrain.getDatePulang());
				maxDate.add(Calendar.DAY_OF_MONTH, j);

				pagerAdapter.addFragment(fragment, AppUtils.formatDate(maxDate.getTime()));
			}
			viewPager.setCurrentItem(0 - startPage);
		}else {

			// Offset of the first page from datePergi and now, floored at -14 so at most 14
			// earlier days are shown.
			int startPage = (int) AppUtils.daysBetween(dataTrain.getDatePergi(), calendar.getTime());

			if (startPage<-14)
				startPage=-14;


			calendar.add(Calendar.DAY_OF_YEAR, 90);

			Date maxDate = calendar.getTime();

			calendar.setTime(dataTrain.getDatePergi());

			// Days from datePergi to now+90, capped at 30, then widened by 15 and capped again.
			// E.g. 10 gives 25 pages, 20 gives 30.
			int jumlah = (int) AppUtils.daysBetween(calendar.getTime(),maxDate);

			Logger.debug("zz","Max Time : "+jumlah);

			if (jumlah>30)
				jumlahPages = 30;
			else
				jumlahPages = jumlah;

			jumlahPages+=15;
			if (jumlahPages>30)
				jumlahPages=30;

			for (int j = startPage; j<startPage+jumlahPages; j++){
				TrainListFragment fragment = TrainListFragment.newInstance(trainResult,searchQueries, dataTrain, j, isReturn);
				fragment.setHasOptionsMenu(true);

				calendar.setTime(dataTrain.getDatePergi());
				calendar.add(Calendar.DAY_OF_MONTH, j);

				pagerAdapter.addFragment(fragment, AppUtils.formatDate(calendar.getTime()));
			}
			viewPager.setCurrentItem(0 - startPage);
		}
		// Called once all pages are added.
		pagerAdapter.notifyDataSetChanged();
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});


	}


	/**
	 * Keeps fragments and titles in parallel lists, so one index gives both a page and its label.
	 */
	public static class TrainPagerAdapter extends FragmentPagerAdapter {

		private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		private final ArrayList<String> titles = new ArrayList<String>();
		
		public TrainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Refuses a null fragment or an empty title; either way neither list grows, so the lengths
		 * stay equal.
		 */
		public void addFragment(Fragment fragment, String title) {
			if(fragment == null || TextUtils.isEmpty(title))
				return;
			fragments.add(fragment);
			titles.add(title);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		/**
		 * The empty body skips FragmentPagerAdapter's detach, so pages scrolled beyond the
		 * offscreen limit stay attached.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {}
		
	}
}
