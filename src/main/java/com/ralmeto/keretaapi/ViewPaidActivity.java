/*
 * Shows one paid order and lets the user resend or download its ticket. onCreate reads the saved
 * token and the order url from the intent, binds the views and starts LoadOrderTask. That task
 * fetches the url with token, output and language parameters added, parses the JSON with Gson and
 * fills the views on the UI thread, or toasts and finishes the activity on any failure. The resend
 * button runs ResendTicketTask against send_uri and only toasts the outcome, while the download
 * button hands print_uri to DownloadManager. Both tasks share the activity's url field and
 * progressDialog.
 */
package com.ralmeto.keretaapi;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralmeto.keretaapi.gson.gSonManageOrderPaid;
import com.ralmeto.keretaapi.gson.gSonPassengerData;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppUtils;

import java.util.HashMap;

public class ViewPaidActivity extends BaseActivity
{

	public ImageView airlineLogo;

	public TextView	 flightInfoHeader;
	public TextView	 flightName;
	public TextView	 bookCode;
	public TextView	 flightNameSmall;

	public TextView	 flightDestination;

	public TextView	 adultDetail;

	public TextView	 date;
	public TextView	 departureTime;
	public TextView	 arrivalTime;
	public TextView	 totalPrice;

	/**
	 * Starts as the intent extra; LoadOrderTask and ResendTicketTask each overwrite it with the
	 * full request url they build.
	 */
	public String	 url	   = "";
	private String	 token	   = "";
	private Button	 resendButton;
	private Button	 downloadButton;
	private ImageLoader	imageLoader = ImageLoader
																		.getInstance();
	private com.nostra13.universalimageloader.core.DisplayImageOptions	imageOptions;
	private SharedPreferences prefs;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_paid);
		imageLoader.init(ImageLoaderConfiguration
				.createDefault(getApplicationContext()));
		imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_train)
				.showImageForEmptyUri(R.drawable.ic_train)
				.showImageOnFail(R.drawable.ic_train)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
		// An empty token is used when none was saved; it is still appended to every request.
		token = prefs.getString("Token", "");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setIndeterminate(true);
		// The dialog cannot be dismissed by the user, so it stays up until a task's completion
		// handler dismisses or hides it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		url = getIntent().getStringExtra("url");

		initViews();

		new LoadOrderTask().execute(new String[] { "" });

	}

	private void initViews()
	{
		airlineLogo = (ImageView) findViewById(R.id.imageViewMaskapai);
		adultDetail = (TextView) findViewById(R.id.textViewAdultDetail);
		arrivalTime = (TextView) findViewById(R.id.textViewArrivalTime);
		date = (TextView) findViewById(R.id.textViewDate);
		departureTime = (TextView) findViewById(R.id.textViewDepatureTime);
		flightDestination = (TextView) findViewById(R.id.textViewFlightDestination);
		bookCode = (TextView) findViewById(R.id.textViewBookCode);
		flightInfoHeader = (TextView) findViewById(R.id.textViewFlightInfoHeader);
		flightName = (TextView) findViewById(R.id.textViewFlightName);
		flightNameSmall = (TextView) findViewById(R.id.textViewFlightNameSmall);
		totalPrice = (TextView) findViewById(R.id.textViewFlightTotalPrice);
		resendButton = (Button) findViewById(R.id.buttonResendTicket);
		downloadButton = (Button) findViewById(R.id.buttonDownloadTicket);
	}

	/**
	 * A raw AsyncTask: doInBackground delegates to loadOrder on a worker thread and onPostExecute
	 * to showOrder on the UI thread. The response field is written by the former and read by the
	 * latter only after it finishes.
	 */
	class LoadOrderTask extends AsyncTask
	{

		gSonManageOrderPaid response;

		protected String loadOrder(String... urls)
		{
			try
			{
				// The parameters are appended with "&", so the extra url must already contain a
				// query string, e.g. "...?id=5" becomes "...?id=5&token=T&output=json&lang=xx".
				url = url + "&token=" + token + "&output=json" + "&lang=" + getLanguageCode();
				HttpRequestClient client = new HttpRequestClient(url, getApplicationContext());
				String responseBody = client.getUrl("", new HashMap<>());
				Log.d("zz", responseBody);
				// Any exception from the request or the parse leaves response null, which
				// showOrder reports as a connection error before finishing the activity.
				response = new com.google.gson.Gson().fromJson(responseBody, gSonManageOrderPaid.class);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog.show();
		}

		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		protected void showOrder(String ok)
		{
			super.onPostExecute(ok);
			// Dismissed, not only hidden, as the error paths below finish the activity; the resend
			// task can show it again.
			progressDialog.dismiss();
			// Checks run in order: no response, then error_msgs, then a missing confirm, then a
			// status other than "200". Each failure toasts and finishes, and the views are filled
			// only when all four pass.
			if (response == null)
			{
				AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
				finish();
			}
			else
			{
				// Called for every parsed response, even one that then fails a check, so token
				// handling happens before any error is shown.
				AppUtils.handleTokenResponse(response.diagnostic, getApplicationContext());
				if (response.diagnostic.error_msgs != null)
				{
					AppUtils.showLongToast(getApplicationContext(), response.diagnostic.error_msgs);
					finish();
				}
				else
				{
					if (response.diagnostic.confirm != null)
					{
						if (!response.diagnostic.status.equals("200"))
						{
							AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
							finish();
						}
						else
						{
							imageLoader.displayImage(response.photo,airlineLogo, imageOptions);
							bookCode.setText(response.details.book_code);
							flightName.setText(response.details.order_name_detail);

							// Turns the comma-separated seating list into "<wagon> (<seat>,<seat>,...)"
							String tiket_seating = response.details.tiket_seating;
							// Example: "EKO-1-10A,EKO-1-10B" becomes "EKO 1 10A" and "EKO 1 10B".
							// The wagon part up to the second space comes from the first entry
							// only, and the remainder of each entry is the seat code, giving "EKO
							// 1 (10A,10B)". An entry with fewer than two separators makes
							// substring throw.
							tiket_seating = tiket_seating.replace("-", " ");
							String[] tiket_seating_detail = tiket_seating.split(",");
							String seatlist_finishing = tiket_seating_detail[0].substring(0,
									tiket_seating_detail[0].indexOf(" ", tiket_seating_detail[0].indexOf(" ") + 1))
									+ " (";
							for (int i = 0; i < tiket_seating_detail.length; i++)
							{
								String code = tiket_seating_detail[i].substring(
										tiket_seating_detail[i].indexOf(" ",
												tiket_seating_detail[i].indexOf(" ") + 1),
										tiket_seating_detail[i].length())
										.replace(" ", "");
								seatlist_finishing += code;
								if (i == tiket_seating_detail.length - 1)
								{
									seatlist_finishing += ")";
								}
								else
									seatlist_finishing += ",";
							}
							flightNameSmall.setText(getText(R.string.Tiket_DETAIL_ORDER_KURSI) + " : "
									+ seatlist_finishing);
							flightDestination.setText(response.details.order_name);

							// Each passenger becomes "<salutation>. <full_name> / <id_card> -",
							// plus "/ - /<birthdate>" when a birthdate is present.
							String passengers = "";
							for (gSonPassengerData data : response.details.passengers)
							{
								passengers += data.salutation + ". ";
								passengers += data.full_name + " ";
								passengers += "/ " + data.id_card + " -";
								if (data.birthdate != null)
									passengers += "/ - /" + data.birthdate;
								// The newline goes between entries, found by comparing indexOf
								// with the last index, so the text has no trailing line break.
								if (response.details.passengers.indexOf(data) != response.details.passengers.size() - 1)
									passengers += "\n";
							}
							adultDetail.setText(passengers);
							date.setText(getText(R.string.Tiket_DETAIL_ORDER_TANGGAL) + " : "
									+ AppUtils.toFullDateString(response.details.departure_datetime));

							departureTime.setText(getText(R.string.Tiket_DETAIL_ORDER_PERGI) + " : "
									+ AppUtils.toTimeOnly(response.details.departure_datetime));
							arrivalTime.setText(getText(R.string.Tiket_DETAIL_ORDER_TIBA) + " : "
									+ AppUtils.toTimeOnly(response.details.arrival_datetime));
							totalPrice.setText(getText(R.string.Tiket_DETAIL_ORDER_HARGA) + " : "
									+ AppUtils.formatPrice(response.details.customer_price));
							// Each button is made visible only when the response carries its uri,
							// so an order without send_uri or print_uri shows no action for it.
							if (response.details.send_uri != null)
							{
								resendButton.setVisibility(View.VISIBLE);
								resendButton.setOnClickListener(new View.OnClickListener()
								{

									@Override
									public void onClick(View v)
									{
										// A new task runs on every tap; nothing blocks a second
										// request while one is in flight apart from the modal
										// progress dialog.
										ResendTicketTask resendTicketTask = new ResendTicketTask();
										resendTicketTask
												.execute(new String[] { response.details.send_uri });
									}
								});
							}
							if(response.details.print_uri != null)
							{
								downloadButton.setVisibility(View.VISIBLE);
								downloadButton.setOnClickListener(new View.OnClickListener()
								{

									@Override
									@TargetApi(Build.VERSION_CODES.HONEYCOMB)
									public void onClick(View v)
									{
										// The token is appended with "&", so print_uri must
										// already carry a query string, like the order url.
										String url = response.details.print_uri + "&token=" + token;
										Log.d("zz", response.details.print_uri);
										DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
										request.setDescription(response.details.order_name_detail + " " + response.details.order_name);
										request.setTitle("Download Ticket");
										// allowScanningByMediaScanner and
										// setNotificationVisibility need API 11, hence the version
										// guard; older devices download with the default
										// notification.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										    request.allowScanningByMediaScanner();
										    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
										}
										// The PDF is named from order_name_detail and order_name
										// and saved in the public Downloads directory; the same
										// text serves as the download description.
										request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, response.details.order_name_detail + " " + response.details.order_name +".pdf");
	
										// get download service and enqueue file
										DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
										// The download id returned by enqueue is not kept, so
										// progress is visible only through the system
										// notification.
										manager.enqueue(request);
									}
								});
							}
						}
					}
					else
					{
						AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
						finish();
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] v)
		{
			return loadOrder((String[]) v);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		protected void onPostExecute(Object ok)
		{
			showOrder((String) ok);
		}
	}
	
	/**
	 * Mirrors LoadOrderTask against the send_uri given as its parameter, but never finishes the
	 * activity, since the order is already shown.
	 */
	class ResendTicketTask extends AsyncTask
	{

		gSonManageOrderPaid response;

		protected String sendResendRequest(String... urls)
		{
			try
			{
				url = urls[0] + "&token=" + token + "&output=json" + "&lang=" + getLanguageCode();
				HttpRequestClient client = new HttpRequestClient(url, getApplicationContext());
				String responseBody = client.getUrl("", new HashMap<>());
				Log.d("zz", responseBody);
				response = new com.google.gson.Gson().fromJson(responseBody, gSonManageOrderPaid.class);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog.show();
		}

		protected void showResendResult(String ok)
		{
			super.onPostExecute(ok);
			// Hidden rather than dismissed, because the activity stays open and another resend
			// reuses the same dialog.
			progressDialog.hide();
			if (response == null)
			{
				AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
			}
			else
			{
				AppUtils.handleTokenResponse(response.diagnostic, getApplicationContext());
				if (response.diagnostic.error_msgs != null)
				{
					AppUtils.showLongToast(getApplicationContext(), response.diagnostic.error_msgs);
				}
				else
				{
					// Success is reported only when confirm is present and the status is "200";
					// every other path shows an error toast and leaves the screen as it was.
					if (response.diagnostic.confirm != null)
					{
						if (!response.diagnostic.status.equals("200"))
						{
							AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
						}
						else
						{
							AppUtils.showLongToast(getApplicationContext(), R.string.suc_resend_Success);
						}
					}
					else
					{
						AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] v)
		{
			return sendResendRequest((String[]) v);
		}

		@Override
		protected void onPostExecute(Object ok)
		{
			showResendResult((String) ok);
		}
	}
}
