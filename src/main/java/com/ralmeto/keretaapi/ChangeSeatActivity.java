/*
 * Lets the user pick new seats for a booked train order. onCreate reads the trip and order fields
 * from the Intent, parses the seats already chosen and starts SeatMapLoadTask, which posts to the
 * seat-map endpoint and parses the nested array it returns into seatMapping on the background
 * thread. On success showSeatMap builds one SeatFragment page per car, gives the chosen seats
 * status "0" and opens the pager on the first chosen seat's car. The select button sends the
 * selectedSeats list, which getSelectedSeats, setSelectedSeats and removeSelectedSeat expose,
 * through SaveSeatTask, which reports the result and on success returns to TiketTabActivity.
 */
package com.ralmeto.keretaapi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.data.DataSeat;
import com.ralmeto.keretaapi.data.DataSeatDetail;
import com.ralmeto.keretaapi.data.DataSeatMappingManual;
import com.ralmeto.keretaapi.data.DataSeatSelected;
import com.ralmeto.keretaapi.gson.gSonPickSeatComplete;
import com.ralmeto.keretaapi.gson.gSonTrainSeatMapResult;
import com.ralmeto.keretaapi.gson.gSonTrainSeatMapUsed;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;
import com.ralmeto.keretaapi.util.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ChangeSeatActivity extends BaseActivity {

	/**
	 * Keeps fragments and tab titles in two parallel lists indexed by page position.
	 */
	public static class SeatPagerAdapter extends FragmentPagerAdapter {

		private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		private final ArrayList<String> titles = new ArrayList<String>();

		public SeatPagerAdapter(FragmentManager manager) {
			super(manager);
		}

		/**
		 * Adds nothing unless both a fragment and a non-empty title are given, so the two lists
		 * always stay the same length.
		 */
		public void addPage(Fragment fragment, String title) {
			if (fragment != null && !TextUtils.isEmpty(title)) {
				fragments.add(fragment);
				titles.add(title);
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// pages are kept alive, nothing is destroyed
		}
	}

	/**
	 * Each entry holds Gerbong as "<car name> <car number>" and Seat as row plus column. The first
	 * entry decides which car is sent on save.
	 */
	private List<DataSeatSelected> selectedSeats;
	private String orderDetailId;

	private String travelDate = "";
	private String trainId = "";
	private String subclass = "";
	private String origin = "";
	private String destination = "";
	private String bookingCode = "";
	/**
	 * Replaced from SeatMapLoadTask's background thread, then read by onPostExecute and
	 * showSeatMap on the UI thread.
	 */
	DataSeatMappingManual seatMapping = new DataSeatMappingManual();
	/**
	 * Kept so that the progress dialog's cancel listener can cancel a running save.
	 */
	private SaveSeatTask saveTask;

	private ProgressDialog progressDialog;

	/**
	 * Example: with no parsed seats and count_people 3 this becomes 2. With two parsed seats it
	 * becomes 1.
	 */
	protected int currentPage;
	private ViewPager viewPager;
	private SeatPagerAdapter pagerAdapter;

	private SlidingTabLayout slidingTabs;

	private LinearLayout dataLayout;
	private TextView errorText;
	private Button errorRetryButton;
	private LinearLayout progressLayout;
	private ProgressBar progressBar;
	private Button selectButton;
	private Button infoButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_seat_pager_title);

		analytics.trackScreen("/ChangeSeatActivity");
		
		slidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		viewPager = (ViewPager) findViewById(R.id.pager);
		dataLayout = (LinearLayout) findViewById(R.id.linearLayoutData);
		errorText = (TextView) findViewById(R.id.textViewErrorLoad);
		errorRetryButton = (Button) findViewById(R.id.buttonErrorLoad);
		progressLayout = (LinearLayout) findViewById(R.id.linearLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		selectButton = (Button) findViewById(R.id.buttonPilih);
		infoButton = (Button) findViewById(R.id.buttonKeterangan);

		// getStringExtra returns null for a missing key, which replaces these "" defaults.
		travelDate =  getIntent().getStringExtra("date");
		trainId =  getIntent().getStringExtra("train_id");
		subclass = getIntent().getStringExtra("subclass");
		origin = getIntent().getStringExtra("org");
		destination = getIntent().getStringExtra("dest");
		bookingCode = getIntent().getStringExtra("booking_code");
		orderDetailId = getIntent().getStringExtra("order_detail_id");

		// selected_seat must be present, because parseSelectedSeats splits the string before its
		// try. An empty string yields an empty list and disables the select button.
		setSelectedSeats(parseSelectedSeats(getIntent().getStringExtra(
				"selected_seat")));

		if (selectedSeats.size() == 0) {
			currentPage = getIntent().getIntExtra("count_people",
					0) - 1; // 1,2,3,4,5 => 0,1,2,3,4
		} else {
			currentPage = selectedSeats.size() - 1;
		}

		// Keeps up to five pages on each side of the current one alive, which matches destroyItem
		// never releasing any page.
		viewPager.setOffscreenPageLimit(5);
		pagerAdapter = new SeatPagerAdapter(getSupportFragmentManager());

		slidingTabs.setDividerColors(Color.WHITE);
		
		// The adapter gets its pages only later, in showSeatMap, once this load succeeds.
		new SeatMapLoadTask(travelDate, trainId,
				subclass, origin, destination).execute();

		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showInfoDialog();
			}
		});
		
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String selectedSeatValue = "";
				String selectedCar = "";
				String selectedCarNumber = "";
				// Nothing is sent when no seat is selected.
				if (selectedSeats.size() > 0) {
					// Every seat is sent under the first seat's car. Gerbong must be a name and a
					// number separated by a single space, as parseSelectedSeats builds it; e.g.
					// "EKS 1" gives kode_wagon "EKS" and nomor_wagon "1".
					String[] selectedCarData = selectedSeats.get(0).Gerbong
							.split(" ");
					selectedCar = selectedCarData[0];
					selectedCarNumber = selectedCarData[1];

					for (DataSeatSelected seat : selectedSeats) {
						selectedSeatValue += seat.Seat + ",";
					}
					// Drops the trailing comma, so seats "5A" and "5B" go from "5A,5B," to
					// "5A,5B".
					selectedSeatValue = selectedSeatValue.substring(0,
							selectedSeatValue.length() - 1);

					Map<String, String> postData = new HashMap<String, String>();
					postData.put(
							"token",
							getSharedPreferences(getString(R.string.pref_key),
									Context.MODE_PRIVATE).getString(
									"Token", ""));
					postData.put("booking_code", bookingCode);
					postData.put("kode_wagon", selectedCar);
					postData.put("nomor_wagon", selectedCarNumber);
					postData.put("nomor_kursi", selectedSeatValue);
					postData.put("order_detail_id", orderDetailId);
					postData.put("output", "json");
					postData.put("lang", getLanguageCode());

					// The constructor creates and configures the shared progressDialog, and
					// execute then shows it in onPreExecute.
					saveTask = new SaveSeatTask(ChangeSeatActivity.this);
					saveTask.execute(postData);
				}
			}
		});
	}

	/**
	 * parseSelectedSeats calls this from onCreate, which works because selectButton has already
	 * been found by then.
	 */
	public void setSelectEnabled(boolean enabled) {
		selectButton.setEnabled(enabled);
	}

	private void showInfoDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogView = inflater.inflate(R.layout.dialog_keterangan_kursi, null);

		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.setView(dialogView);
		alertDialog.setTitle(getString(R.string.pilih_seat_keterangan_kursi));
		alertDialog.show();
	}

	/**
	 * Reuses the progress area as an error panel. Retry starts a fresh SeatMapLoadTask with the
	 * same trip fields, because an AsyncTask instance runs only once.
	 */
	public void showErrorMessage(String msg) {
		progressLayout.setVisibility(View.VISIBLE);
		dataLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		errorText.setVisibility(View.VISIBLE);
		errorRetryButton.setVisibility(View.VISIBLE);

		errorText.setText(msg);
		errorRetryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new SeatMapLoadTask(travelDate, trainId, subclass, origin,
						destination).execute();
			}
		});
	}

	/**
	 * Builds the pages from seatMapping, which the load task filled, and not from the response
	 * fields.
	 */
	public void showSeatMap(gSonTrainSeatMapResult response) {
		progressLayout.setVisibility(View.GONE);
		dataLayout.setVisibility(View.VISIBLE);

		int currentPageNumber = 0;
		int index = 0;
		// If marking a car's chosen seats throws, the exception is printed and that car still gets
		// its page.
		for (DataSeat carSeat : seatMapping.wagon) {
			try{
				for (DataSeatSelected seat : selectedSeats) {
					if (seat.Gerbong.equals(carSeat.wagon_name + " "
							+ carSeat.wagon_number)) {
						for (DataSeatDetail detail : carSeat.wagon_detail) {
							// Builds the same key that parseSelectedSeats builds from the row and
							// column parts; e.g. row "5" and column "A" give "5A".
							String selected = detail.seat_row + detail.seat_column;
							if (seat.Seat.equals(selected)) {
								detail.status = "0";
								break;
							}
						}
					}

				}
			}catch (Exception e){
				e.printStackTrace();
			}

			SeatFragment frag = SeatFragment.newInstance(
					(ArrayList<DataSeatDetail>) carSeat.wagon_detail,
					carSeat.wagon_name, carSeat.wagon_number);
			frag.setSelectable(true);
			pagerAdapter.addPage(frag, carSeat.wagon_name + " "
					+ carSeat.wagon_number);

			// Opens on the last car whose "name number" equals the first selected seat's Gerbong,
			// and stays on 0 when none match. Example: with cars "EKS 1" and "EKS 2" and the first
			// seat in "EKS 2", the index is 1.
			if (selectedSeats != null && selectedSeats.size() > 0) {
				if (selectedSeats.get(0).Gerbong.equals(carSeat.wagon_name + " "
						+ carSeat.wagon_number)) {
					currentPageNumber = index;
				}
			}
			index++;
		}
		// The adapter is set only after every page has been added, so the tabs are wired to a
		// complete page list.
		viewPager.setAdapter(pagerAdapter);
		slidingTabs.setViewPager(viewPager);
		viewPager.setCurrentItem(currentPageNumber, true);

		slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getDividerColor(int position) {
				return getResources().getColor(R.color.divide_color);
			}

			@Override
			public int getIndicatorColor(int position) {
				return Color.WHITE;
			}
		});
	}

	/**
	 * Expects comma-separated entries, each split on "-" into car name, car number, row and
	 * column. For example "EKS-1-5-A,EKS-1-5-B" gives Gerbong "EKS 1" with Seats "5A" and "5B",
	 * and any parts after the fourth are ignored. An entry with fewer than four parts ends the
	 * loop: entries before it are kept, later ones are dropped, and select is disabled.
	 */
	private List<DataSeatSelected> parseSelectedSeats(String input) {
		List<DataSeatSelected> selectedSeatParse = new ArrayList<DataSeatSelected>();
		String[] seats = input.split(",");
		try {
			for (String raw : seats) {
				DataSeatSelected selected = new DataSeatSelected();
				String[] data = raw.split("-");

				selected.Gerbong = data[0] + " "
						+ data[1];
				selected.Seat = data[2]
						+ data[3];
				selectedSeatParse.add(selected);
			}
		} catch (Exception e) {
			e.printStackTrace();
			setSelectEnabled(false);
		}
		return selectedSeatParse;
	}

	/**
	 * Expects an array of cars, each shaped [name, number, seats], where each seat is six strings:
	 * baris, kolom, seat_row, seat_column, subclass, status. Each element is reparsed from
	 * toString, so nested arrays may arrive as real arrays or as JSON strings. Any error returns
	 * null, which onPostExecute reports as a connection error.
	 */
	private DataSeatMappingManual parseSeatMapping(String input) {

		DataSeatMappingManual gsonData = new DataSeatMappingManual();
		List<DataSeat> dataSeats = new ArrayList<DataSeat>();
		try {
			JSONArray array = new JSONArray(input);
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					JSONArray car = new JSONArray(array.get(i).toString());

					DataSeat dataSeat = new DataSeat();
					dataSeat.wagon_name = car.getString(0);
					dataSeat.wagon_number = car.getString(1);

					JSONArray seats = new JSONArray(car.get(2).toString());
					List<DataSeatDetail> details = new ArrayList<DataSeatDetail>();
					for (int j = 0; j < seats.length(); j++) {
						JSONArray seat = new JSONArray(seats.get(j)
								.toString());

						DataSeatDetail detail = new DataSeatDetail();
						detail.baris = seat.getString(0);
						detail.kolom = seat.getString(1);
						detail.seat_row = seat.getString(2);
						detail.seat_column = seat.getString(3);
						detail.subclass = seat.getString(4);
						detail.status = seat.getString(5);
						details.add(detail);
					}

					dataSeat.wagon_detail = details;

					dataSeats.add(dataSeat);
				}
				gsonData.wagon = dataSeats;
			}
		} catch (Exception e) {
			Logger.debug("zz", "error");
			return null;
		}

		return gsonData;
	}

	/**
	 * Copies the trip fields at construction, so a retry reuses the same values.
	 */
	class SeatMapLoadTask extends AsyncTask<Void, Void, String> {

		String travelDate;
		String trainId;
		String subclass;
		String origin;
		String destination;

		gSonTrainSeatMapUsed gsonResult;

		public SeatMapLoadTask(String travelDate, String trainId,
				String subclass, String origin, String destination) {
			super();
			this.travelDate = travelDate;
			this.trainId = trainId;
			this.subclass = subclass;
			this.origin = origin;
			this.destination = destination;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				HttpRequestClient client = new HttpRequestClient(
						AppConfig.baseUrl + "/general_api/get_train_seat_map",
						15000);
				Map<String, String> postData = new HashMap<String, String>();
				postData.put(
						"token",
						getSharedPreferences(getString(R.string.pref_key),
								Context.MODE_PRIVATE).getString("Token", ""));
				postData.put("output", "json");
				postData.put("lang", getLanguageCode());
				postData.put("currency", getCurrencyCode());
				postData.put("date", this.travelDate);
				postData.put("subclass", this.subclass);
				postData.put("train_id", this.trainId);
				postData.put("org", this.origin);
				postData.put("dest", this.destination);
				String s = client.getUrl("", postData);
				Logger.debug("zz", s);
				Gson gson = new Gson();
				gsonResult = gson.fromJson(s, gSonTrainSeatMapUsed.class);
				if (gsonResult != null) {
					seatMapping = parseSeatMapping(gsonResult.result.seat_map_subclass);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			errorRetryButton.setVisibility(View.GONE);
			errorText.setVisibility(View.GONE);
			dataLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
		}

		/**
		 * error_msgs takes precedence over confirm. The map is shown only when confirm is present,
		 * status is "200" and the result's seat map parsed.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null gsonResult means the request or the JSON parse failed.
			if (gsonResult == null) {
				showErrorMessage(getString(R.string.err_connectionError));
			} else {
				// Runs for every parsed response, before its error checks. When both error_msgs
				// and confirm are null, no branch runs and the spinner stays visible.
				AppUtils.handleTokenResponse(gsonResult.diagnostic,
						getApplicationContext());

				if (gsonResult.diagnostic.error_msgs != null) {
					showErrorMessage(gsonResult.diagnostic.error_msgs);
				} else if (gsonResult.diagnostic.confirm != null) {
					if (!gsonResult.diagnostic.status.equals("200")) {
						showErrorMessage(getString(R.string.err_connectionError));
					} else if (gsonResult.result == null || seatMapping == null || seatMapping.wagon == null) {
						showErrorMessage(getString(R.string.err_connectionError));
					} else {
						showSeatMap(gsonResult.result);
					}
				}

			}
		}
	}

	public List<DataSeatSelected> getSelectedSeats() {
		return selectedSeats;
	}

	public void setSelectedSeats(List<DataSeatSelected> selectedSeats) {
		this.selectedSeats = selectedSeats;
	}

	/**
	 * Matches on both Gerbong and Seat and removes the last matching list element, not data
	 * itself. It does nothing when there is no match.
	 */
	public void removeSelectedSeat(DataSeatSelected data) {
		DataSeatSelected selectedSeat = null;
		for (DataSeatSelected seats : selectedSeats) {
			if (data.Gerbong.equals(seats.Gerbong)
					&& data.Seat.equals(seats.Seat)) {
				selectedSeat = seats;
			}
		}
		if (selectedSeat != null) {
			selectedSeats.remove(selectedSeat);
		}
	}

	/**
	 * Saves the chosen seats. Its constructor replaces the activity's progressDialog.
	 */
	class SaveSeatTask extends
			AsyncTask<Map<String, String>, Integer, String> {
		Context appContext;
		gSonPickSeatComplete gsonPickSeat;

		private SaveSeatTask(Context context) {
			this.appContext = context.getApplicationContext();
			progressDialog = new ProgressDialog(ChangeSeatActivity.this);
			progressDialog.setMessage(getString(R.string.pilih_seat_loading_save));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// Back cancels the dialog, which cancels the save and closes the activity. A touch
			// outside does not cancel it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (saveTask != null) {
						saveTask.cancel(true);
					}
					finish();
				}
			});
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			try {
				HttpRequestClient client = new HttpRequestClient(
						AppConfig.baseUrl
								+ "/general_api/train_change_seat",
						this.appContext);
				String s = client.getUrl("", params[0]);
				Log.d("zz", s);
				Gson gson = new Gson();
				gsonPickSeat = gson.fromJson(s,
						gSonPickSeatComplete.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Checks run in this order: no response, result.error_message, diagnostic.error_msgs,
			// then confirm with status "200". If none applies, nothing is shown.
			if (gsonPickSeat == null) {
				AppUtils.showLongToast(this.appContext,
						R.string.err_connectionError);
			} else {
				AppUtils.handleTokenResponse(gsonPickSeat.diagnostic,
						getApplicationContext());
				

				// The OK button only closes the dialog, so the user stays here and can pick other
				// seats.
				if (gsonPickSeat.result.error_message != null) {
					new AlertDialog.Builder(ChangeSeatActivity.this)
							.setIcon(R.drawable.ic_launcher)
							.setTitle(getString(R.string.app_name))
							.setMessage(
									gsonPickSeat.result.error_message
											+ "\n\n"
											+ getString(R.string.pilih_seat_full_please_change_seat))
							.setPositiveButton(
									R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_OK,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {

										}

									}).show();
				} else if (gsonPickSeat.diagnostic.error_msgs != null) {
					AppUtils.showLongToast(this.appContext,
							gsonPickSeat.diagnostic.error_msgs);
				} else if (gsonPickSeat.diagnostic.confirm != null) {
					if (!gsonPickSeat.diagnostic.status.equals("200")) {
						AppUtils.showLongToast(this.appContext,
								R.string.err_connectionError);
					} else {
						if (gsonPickSeat.diagnostic.status.equals("200")) {
							new AlertDialog.Builder(ChangeSeatActivity.this)
									.setIcon(R.drawable.ic_launcher)
									.setTitle(
											getString(R.string.pilih_seat_done_save_title))
									.setMessage(
											getString(R.string.pilih_seat_done_save))
									.setPositiveButton(
											R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_OK,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Started from the application context, which is why
													// FLAG_ACTIVITY_NEW_TASK is needed. CLEAR_TOP closes
													// activities above an existing TiketTabActivity.
													Intent intent = new Intent(SaveSeatTask.this.appContext,
															TiketTabActivity.class);
													intent.putExtra(
															"cart",
															true);
													intent.putExtra("order", true);
													intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
													SaveSeatTask.this.appContext.startActivity(intent);
													finish();
												}

											}).show();
						}

					}

				}

			}
			// Runs after every branch, including those that show a toast or a dialog.
			progressDialog.hide();
		}

	}

}
