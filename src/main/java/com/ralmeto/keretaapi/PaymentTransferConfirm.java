/*
 * Shows a bank-transfer payment from the "data" extra (total, order id, an HTML status message and
 * one detail block per bank), then collects the sender's transfer details in a dialog and sends
 * them as a confirmation. On OK the inputs are checked in order and stored in fields.
 * PaymentConfirmTask then reads those fields off the UI thread, appends them with the stored
 * "OldToken" to the confirmation URL and parses the JSON reply. Back on the UI thread the reply
 * picks a toast, and a confirmed status "200" finishes the screen. Every destroy except a
 * configuration change opens TiketTabActivity, and entered values stay in fields so reopening the
 * dialog prefills them.
 */
package com.ralmeto.keretaapi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralmeto.keretaapi.gson.gSOnPaymentBankTransferUsed;
import com.ralmeto.keretaapi.gson.gSonBank;
import com.ralmeto.keretaapi.gson.gSonMyOrder;
import com.ralmeto.keretaapi.gson.gSonResultConfirmPaymentUsed;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentTransferConfirm extends BaseActivity {
	private gSOnPaymentBankTransferUsed paymentData;
	private gSonMyOrder myOrder;
	private ProgressDialog progressDialog;
	private TextView totalPriceText, orderIdText, statusText;
	private Button confirmButton;
	private LinearLayout bankDetailContainer;
	/**
	 * Maps each bank name to its destination value; the keys fill the dialog's spinner. A repeated
	 * bank name keeps only its last destination, and HashMap order means the spinner need not
	 * follow the order of the banks.
	 */
	private HashMap<String,String> bankDestinations=new HashMap<String,String>();
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader=ImageLoader.getInstance();
	/**
	 * Last values entered in the dialog; they prefill it when it is reopened and are read by
	 * sendConfirmation on the background thread.
	 */
	private String bankName="",ownerName="",note="",destinationBank="",totalAmount="",selectedDestination="";
	private boolean confirmed=false;
	
	/**
	 * Up finishes the screen on Honeycomb and later and is consumed either way, so on older
	 * releases it does nothing. Other items, or any exception, fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try
		{
		switch (item.getItemId()) {
        case android.R.id.home:
            // This is called when the Home (Up) button is pressed
            // in the action bar.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	finish();
            }
           
            return true;
            
		}
		}catch(Exception ex)
		{ex.printStackTrace();}
        return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		// Hiding it after finish() leaves its window attached; dismissing it here releases it.
		progressDialog.dismiss();
		super.onDestroy();
		if (isChangingConfigurations())
			return;
		
			// Runs on every destroy, including the finish() after a successful confirmation, but
			// not a configuration change such as a rotation, which recreates the screen from its
			// extras. NEW_TASK is needed to start from the application context, and CLEAR_TOP drops
			// whatever sits above an existing TiketTabActivity.
			Intent i = new Intent(getApplicationContext(),TiketTabActivity.class);
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
	        
	        getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	
	/**
	 * Back never closes the screen directly; it always goes through the leave dialog.
	 */
	@Override
    public void onBackPressed() {  
		showCancelDialog();
    }
	
	
	/**
	 * Yes finishes the screen, and onDestroy then opens TiketTabActivity; No only closes the
	 * dialog. The message is formatted with the payment's order id.
	 */
	private void showCancelDialog() {
        {
        	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
     		 builder.setPositiveButton(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_YES,  new DialogInterface.OnClickListener() {
     		        public void onClick(DialogInterface dialog, int which) {
     		           finish();
     		        }

     		    });
     		builder.setNegativeButton(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_NO,  null);
         
             builder.setMessage(String.format(getString(R.string.payment_dialog),paymentData.orderId));
             builder.setTitle(R.string.payment_dialog_attention);
             builder.show();
             
        }
    }
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_bank_transfer_confirm);
		analytics.trackScreen("/PaymentTransferConfirm");
		resetTitle();
		// ImageLoader is a singleton, and it is initialised with the default configuration on each
		// onCreate.
		this.imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		// The train icon stands in while loading, for an empty URI and on failure. Images are
		// cached in memory and on disk, and RGB_565 stores 2 bytes per pixel instead of 4.
		imageOptions=new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_train).showImageForEmptyUri(R.drawable.ic_train)
				.showImageOnFail(R.drawable.ic_train).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		
		
		// paymentData must be present, since its fields are read below without a null check;
		// myOrder is only kept.
		paymentData=getIntent().getParcelableExtra("data");
		myOrder=getIntent().getParcelableExtra("myorder");
		
		progressDialog=new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		totalPriceText=(TextView)findViewById(R.id.tvHargaTotal);
		orderIdText=(TextView)findViewById(R.id.tvIdPesanan);
		confirmButton=(Button)findViewById(R.id.buttonYa);
		bankDetailContainer=(LinearLayout)findViewById(R.id.BankDataDetail);
		statusText=(TextView)findViewById(R.id.TextViewStatus);
		// A booking reply without its total leaves the total empty.
		if (paymentData.grand_total != null)
			totalPriceText.setText(AppUtils.formatPrice(paymentData.grand_total));
		orderIdText.setText(paymentData.orderId);
		statusText.setText(Html.fromHtml(paymentData.message));
		
		// One inflated detail view per bank. A null account number becomes "" so the formatted
		// detail shows nothing there rather than "null".
		for(gSonBank bank : paymentData.banks) {
			View detailView=View.inflate(this, R.layout.payment_bank_detail, null);
			if(bank.No_Rekening==null) bank.No_Rekening="";
			bankDestinations.put(bank.Bank, bank.Destination);
			bankDetailContainer.addView(detailView);
			//set data
			((TextView)detailView.findViewById(R.id.tvTransferKeNamaBank)).setText(String.format(getString(R.string.Tiket_PAYMENT_TRANSFER_BANK_NAME),bank.Bank));
			((TextView)detailView.findViewById(R.id.tvBankDetail)).setText(String.format(getString(R.string.Tiket_PAYMENT_TRANSFER_BANK_DETAIL),bank.Nama,bank.Bank,bank.Cabang,bank.No_Rekening));
			imageLoader.displayImage(bank.photo_1,(ImageView)detailView.findViewById(R.id.imageViewBank1),imageOptions);
			imageLoader.displayImage(bank.photo_2,(ImageView)detailView.findViewById(R.id.imageViewBank2),imageOptions);
		}
		
		
		// Each tap builds a new dialog, prefilled from the fields that the previous OK stored.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				analytics.trackEvent("Click", "Button","Transfer Bank Confirm");
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				builder.setTitle(getString(R.string.Tiket_PAYMENT_TRANSFER_DIALOG_BANK_TITLE));
				LayoutInflater inflater = getLayoutInflater();
				final View dialogView=inflater.inflate(R.layout.payment_confirm_dialog, null); 		
				dialogView.findViewById(R.layout.payment_confirm_dialog);
				builder.setView(dialogView);
				builder.setCancelable(true);	
				
				((EditText)dialogView.findViewById(R.id.editTextNamaBank)).setText(bankName);
				((EditText)dialogView.findViewById(R.id.editTextNamaPemilikBank)).setText(ownerName);
				((EditText)dialogView.findViewById(R.id.editTextNote)).setText(note);
				Spinner spinner=((Spinner)dialogView.findViewById(R.id.spinnerTujuanBank));
				List<String> bankDestList = new ArrayList<String>();

				// Only the keys, the bank names, are offered; the destination value is looked up
				// again on OK.
				for(Map.Entry<String,String> entry : bankDestinations.entrySet()) {
				    String bankDest = entry.getKey();
				    bankDestList.add(bankDest);
				}
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(v.getContext(),
						android.R.layout.simple_spinner_item, bankDestList);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(dataAdapter);
				
				// OK always closes the dialog, so a failed check shows a toast and the user must
				// tap the button again. The stored fields keep what was typed.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bankName=((EditText)dialogView.findViewById(R.id.editTextNamaBank)).getText().toString();
						ownerName=((EditText)dialogView.findViewById(R.id.editTextNamaPemilikBank)).getText().toString();
						note=((EditText)dialogView.findViewById(R.id.editTextNote)).getText().toString();
						selectedDestination=((Spinner)dialogView.findViewById(R.id.spinnerTujuanBank)).getSelectedItem().toString();
						totalAmount=((EditText)dialogView.findViewById(R.id.editTextTotal)).getText().toString();
						// The spinner label maps back to its destination. For example, a bank "X"
						// whose Destination is "D1" sends destination=D1.
						destinationBank=bankDestinations.get(selectedDestination);
						
						// The checks run in order (bank name, owner name, then destination), and
						// only the first empty one is reported. The note and total are sent even
						// when empty.
						if(bankName.equals("")) {
							AppUtils.showLongToast(getApplicationContext(), R.string.err_payment_confirm_bank_name_null);
						}else if(ownerName.equals("")) {
							AppUtils.showLongToast(getApplicationContext(), R.string.err_payment_confirm_bank_account_name_null);
						}else if(destinationBank.equals("")) {
							AppUtils.showLongToast(getApplicationContext(), R.string.err_payment_confirm_dest_bank_name_null);
						}else {
							// The bank payload's confirm_payment URL is the task's only parameter.
							new PaymentConfirmTask().execute(new String[]{paymentData.confirm_payment});
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.show();
			}
		});
		AppUtils.showDirectHotelDialog(this);
	}


	/**
	 * Shows the progress dialog before the request, sends it in doInBackground and handles the
	 * reply in onPostExecute. The parsed reply reaches the UI thread through the confirmResult
	 * field, not through the returned value.
	 */
	class PaymentConfirmTask extends AsyncTask {
		gSonResultConfirmPaymentUsed confirmResult;

		@Override
		protected Object doInBackground(Object[] urls) {
			return sendConfirmation((String[])urls);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleConfirmResult((String)result);
		}

		protected String sendConfirmation(String... urls){
			try
			{
			SharedPreferences settings = getSharedPreferences(
					getString(R.string.pref_key), MODE_PRIVATE);
			String oldToken = settings.getString("OldToken", "");

			// Parameters are joined with "&", so the base URL is expected to carry a query
			// already. Each user value is URL-encoded as UTF-8, for example "Budi Santoso" becomes
			// "Budi+Santoso". lang is appended unencoded.
			String paramUrl = urls[0]+"&token=" + URLEncoder.encode(oldToken, "UTF-8") + "&bankName="
					+ URLEncoder.encode(bankName, "UTF-8") + "&ownName="
					+ URLEncoder.encode(ownerName, "UTF-8") + "&destination="
					+ URLEncoder.encode(destinationBank, "UTF-8") + "&note="
					+ URLEncoder.encode(note, "UTF-8")+"&output=json&lang="+getLanguageCode()+"&total="+URLEncoder.encode(totalAmount, "UTF-8");

			HttpRequestClient httpClient = new HttpRequestClient(paramUrl,getApplicationContext());
			String response = httpClient.getUrl("",
					new HashMap<String,String>());

			Logger.debug("zz", response);
			com.google.gson.Gson gson=new com.google.gson.Gson();
			// If the request or parsing throws, the exception is caught and confirmResult stays
			// null, which handleConfirmResult reports as a connection error.
			confirmResult=gson.fromJson(response, gSonResultConfirmPaymentUsed.class);
			}catch(Exception ex)
			{ex.printStackTrace();}

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		/**
		 * Checked in order: no reply gives a connection error. Otherwise the diagnostic goes to
		 * handleTokenResponse, and then server error messages are shown first. Only a diagnostic
		 * with confirm set and status "200" counts as success; every other case gives a connection
		 * error.
		 */
		protected void handleConfirmResult(String result) {
			super.onPostExecute(result);

			if (confirmResult == null) {
				AppUtils
				.showLongToast(getApplicationContext(),
						R.string.err_connectionError);
			} else {
				AppUtils.handleTokenResponse(
						confirmResult.diagnostic, getApplicationContext());
				if (confirmResult.diagnostic.error_msgs != null) {
					AppUtils.showLongToast(getApplicationContext(),
							confirmResult.diagnostic.error_msgs);
				} else if (confirmResult.diagnostic.confirm!= null) {
					// The status is compared as the string "200", not as a number.
					if(confirmResult.diagnostic.status.equals("200")){
						AppUtils.showLongToast(getApplicationContext(),
								R.string.suc_sukses_membayar);
						// finish() leads to onDestroy, which opens TiketTabActivity.
						finish();
					}else{
						AppUtils.showLongToast(getApplicationContext(),
								R.string.err_connectionError);
					}
				} else {
					AppUtils
					.showLongToast(getApplicationContext(),
							R.string.err_connectionError);
				}
			}
			// Reached on every branch, so the progress dialog never stays up after a reply.
			progressDialog.hide();
		}
	}
}
