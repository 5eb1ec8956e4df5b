/*
 * Shows the checkout payment screen for one order passed in through the intent: it lists the
 * order's trips, loads the payment channels that can be used, and lets the user add or remove
 * promo codes. Work starts in onCreate, which builds the trip rows and starts
 * AvailablePaymentTask. When that task succeeds it enables the payment buttons and then starts
 * OrderDetailTask, which redraws the promo rows and the total. Adding a promo (PromoCodeTask) or
 * deleting one (DeletePromoTask) also ends in a new OrderDetailTask. All tasks share the loading,
 * data and error views, the stored "Token" preference and the myOrder field.
 */
package com.ralmeto.keretaapi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.gson.Gson;
import com.ralmeto.keretaapi.gson.gSOnCheckoutCustomerDetailUsedList;
import com.ralmeto.keretaapi.gson.gSOnOrderDetailUsed;
import com.ralmeto.keretaapi.gson.gSonAvailablePaymentUsed;
import com.ralmeto.keretaapi.gson.gSonAvailablePayments;
import com.ralmeto.keretaapi.gson.gSonData;
import com.ralmeto.keretaapi.gson.gSonDeleteOrderUsed;
import com.ralmeto.keretaapi.gson.gSonMyOrder;
import com.ralmeto.keretaapi.gson.gSonMyOrderPromo;
import com.ralmeto.keretaapi.gson.gSonPromoCode;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.CustomPaymentButtonView;
import com.ralmeto.keretaapi.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PaymentActivity extends BaseActivity {

	/**
	 * Starts as the intent order's total. It is replaced by the server total after each order
	 * refresh, and hidePromoInfo resets it to the intent total.
	 */
	private TextView totalPriceText;
	
	/**
	 * One button per payment channel. showAvailablePayments sets each one's name, enabled state,
	 * message and click handler from the server list. A button whose channel is absent from that
	 * list keeps its layout state.
	 */
	private CustomPaymentButtonView klikBcaButton;
	private CustomPaymentButtonView jatisButton;
	private CustomPaymentButtonView transferButton;
	private CustomPaymentButtonView creditCardButton;
	private CustomPaymentButtonView debitButton;
	private CustomPaymentButtonView virtualAccountButton;
	private CustomPaymentButtonView mandiriClickpayButton;
	private CustomPaymentButtonView ePayBriButton;
	private CustomPaymentButtonView cimbClickButton;
	private CustomPaymentButtonView bcaKlikPayButton;
	
	
	private TextView promoCodeButton;
	private LinearLayout promoLayout;
	private TextView promoStarText;
	private TextView orderIdText;
	private TextView errorText;
	private Button errorButton;
	
	private LinearLayout detailLayout;
	/**
	 * dataLayout and loadingLayout are shown in turn: each task's onPreExecute hides the data and
	 * shows loading, and completion swaps them back. showError reuses loadingLayout with the
	 * progress bar hidden and the error text and retry button shown.
	 */
	private LinearLayout dataLayout;
	private LinearLayout loadingLayout;
	private ProgressBar progressBar;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions imageOptions;
	
	/**
	 * Non-cancelable indeterminate dialog. Only DeletePromoTask shows it, and both promo tasks
	 * hide it when they finish.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Read from the "myorder" extra and dereferenced in onCreate without a null check, so the
	 * activity needs that extra to start. It is also forwarded to most payment screens.
	 */
	private gSonMyOrder myOrder;
	private gSOnCheckoutCustomerDetailUsedList checkoutCustomerDetail;
	private View orderHeaderView;
	
	/**
	 * Only these two task references are kept, so finish can cancel them; OrderDetailTask and
	 * DeletePromoTask instances are local and are not cancelled.
	 */
	private PromoCodeTask promoCodeTask;
	private AvailablePaymentTask availablePaymentTask;
	
	/**
	 * Each promo's value is added here every time showOrderDetail draws that promo row.
	 */
	private double promoTotal = 0;
	private SharedPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		setActionBarTitle(getString(R.string.page_payment));
		
		analytics.trackScreen("/PaymentActivity");
		
		totalPriceText = (TextView)findViewById(R.id.tvHargaTotal);
		detailLayout = (LinearLayout)findViewById(R.id.linearLayoutDetail);
		dataLayout = (LinearLayout)findViewById(R.id.linearLayoutData);
		
		klikBcaButton = (CustomPaymentButtonView) findViewById(R.id.customKlikBca);
		transferButton = (CustomPaymentButtonView) findViewById(R.id.customButtonTransfer);
		creditCardButton = (CustomPaymentButtonView) findViewById(R.id.customCreditCard);
		debitButton = (CustomPaymentButtonView) findViewById(R.id.customOnlineBTNDebit);
		ePayBriButton = (CustomPaymentButtonView)findViewById(R.id.customePayBRI);
		cimbClickButton = (CustomPaymentButtonView)findViewById(R.id.customCIMBClick);
		bcaKlikPayButton = (CustomPaymentButtonView)findViewById(R.id.customBCAKlikPay);
		jatisButton = (CustomPaymentButtonView) findViewById(R.id.customButtonJatis);
		mandiriClickpayButton = (CustomPaymentButtonView) findViewById(R.id.customMandiriClickpay);
		virtualAccountButton = (CustomPaymentButtonView) findViewById(R.id.customVirtualAccount);
		
		promoCodeButton = (TextView)findViewById(R.id.buttonPromoCode);
		promoLayout = (LinearLayout)findViewById(R.id.linearLayoutPromoPayment);
		promoStarText = (TextView)findViewById(R.id.textViewBintangPromo);
		
		errorText = (TextView)findViewById(R.id.textViewErrorLoad);
		errorButton = (Button)findViewById(R.id.buttonErrorLoad);
		
		loadingLayout = (LinearLayout)findViewById(R.id.linearLayout);
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		
		// The image loader is a process-wide singleton, and it is initialised here with the
		// default configuration before any trip row requests an image.
		imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		// The train icon covers all three cases (loading, empty URI and failed load), so a trip
		// row always shows an image.
		imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_train)
			.showImageForEmptyUri(R.drawable.ic_train)
			.showImageOnFail(R.drawable.ic_train)
			.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		
		// Both extras are read once here. Only myOrder is used afterwards in this class.
		myOrder = getIntent().getParcelableExtra("myorder");
		checkoutCustomerDetail = getIntent().getParcelableExtra("checkoutCustomerDetailUsedList");
		preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
		
		//Set Total Price
		totalPriceText.setText(AppUtils.formatPrice(myOrder.total));

		//Add To Preference
		SharedPreferences.Editor editor = preferences.edit();
		// The order id is committed synchronously to preferences before any network task starts.
		editor.putString("orderID", myOrder.order_id);
		editor.commit();
		
		// Layout for a full-width divider 1dp tall with zero side margins; it goes under the order
		// header added just above it.
		TableRow.LayoutParams param = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(getApplicationContext(), 1));
		param.setMargins(AppUtils.dpToPx(getApplicationContext(), 0), 0, AppUtils.dpToPx(getApplicationContext(), 0), 0);
		View divider = new View(getApplicationContext());
		divider.setBackgroundColor(Color.parseColor("#cdcdcd"));
		 
		 // The header shows the order id formatted into the order_id string resource.
		 orderHeaderView = View.inflate(this, R.layout.listview_order_detail_header, null);
		 orderIdText = (TextView)orderHeaderView.findViewById(R.id.textView_orderId);
		 orderHeaderView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		 orderHeaderView.setVisibility(View.VISIBLE);
		 detailLayout.addView(orderHeaderView);
		 orderIdText.setText(String.format(getString(R.string.order_id), myOrder.order_id));
		 detailLayout.addView(divider, param);
		
		// One list_payment_row is inflated and filled per order item. The date label passes the
		// first ten characters of departure_datetime to toShortDate, and each time label keeps the
		// text from index 11 up to, but not including, the last three characters.
		for(Iterator<gSonData> orderDataIterator = myOrder.data.iterator(); orderDataIterator.hasNext();){
			gSonData data = orderDataIterator.next();
			View listRow = View.inflate(this, R.layout.list_payment_row, null);
			detailLayout.addView(listRow);
							
			((TextView)listRow.findViewById(R.id.textViewDate)).setText(getText(R.string.Tiket_DETAIL_ORDER_TANGGAL) + " : " + AppUtils.toShortDate(data.detail.departure_datetime.substring(0, 10)));
			((TextView)listRow.findViewById(R.id.textViewArrivalTime)).setText(getText(R.string.Tiket_DETAIL_ORDER_TIBA) + " : " + data.detail.arrival_datetime.substring(11, data.detail.arrival_datetime.length()-3));
			((TextView)listRow.findViewById(R.id.textViewDepatureTime)).setText(getText(R.string.Tiket_DETAIL_ORDER_PERGI) + " : " + data.detail.departure_datetime.substring(11, data.detail.departure_datetime.length()-3));
			((TextView)listRow.findViewById(R.id.textViewTrainDestination)).setText(AppUtils.capitalize(data.detail.train_from_station) + "(" + data.detail.train_from + ") - "+ AppUtils.capitalize(data.detail.train_to_station) + "(" + data.detail.train_to + ")");
			((TextView)listRow.findViewById(R.id.textViewTrainName)).setText(data.detail.train_name + " (" + data.detail.class_name + ")");
			
			/* Seat text: first two parts of the first seat, then the remaining part of every seat in parentheses */
			String seatsCode = data
					.detail
					.tiket_seating
					.replace("-", " ");
			// Example: tiket_seating "EKS-1-5A,EKS-1-5B" becomes "EKS 1 5A,EKS 1 5B" and splits
			// into two seats. The prefix is "EKS 1 (", the loop appends "5A," and then "5B)", and
			// the result is "EKS 1 (5A,5B)".
			String[] seats = seatsCode.split(",");
			
			// The prefix ends at the second space of the first seat. Each seat must hold at least
			// two separators, because otherwise indexOf returns -1 and substring throws.
			String seat = seats[0].substring(0, seats[0].indexOf(" ", seats[0].indexOf(" ")+1)) + " (";
			for(int i = 0; i < seats.length; i++){
				// Everything from each seat's second space onward is kept, with all spaces
				// removed, so only the last part of each seat is listed.
				seat += seats[i].substring(seats[i].indexOf(" ", seats[i].indexOf(" ")+1), seats[i].length()).replace(" ", "");
				if(i == seats.length - 1){
					seat += ")";
				} else {
					seat += ",";
				}
			}
			
			((TextView)listRow.findViewById(R.id.textViewSeat)).setText(getText(R.string.Tiket_DETAIL_ORDER_KURSI) + " : " + seat);

			// Loads the item's photo asynchronously into the row with the shared options.
			imageLoader.displayImage(data.order_photo, (ImageView)listRow.findViewById(R.id.imageViewMaskapai), imageOptions);

		}
		
		if(!AppConfig.isProduction){
		}
		
		// First network call on the screen. Its success path starts OrderDetailTask, so the order
		// detail is never loaded before the payment list.
		availablePaymentTask = new AvailablePaymentTask();
		availablePaymentTask.execute();
		
		// The promo button is hidden by showPromoInfo while any promo is applied, so a code can
		// only be entered when the order has no promo.
		promoCodeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPromoDialog();			
			}
		});
		
	}
	
	/**
	 * Builds and shows the promo entry dialog. Send starts a PromoCodeTask with the typed text,
	 * and both buttons close the dialog through cancel, which also fires the OnCancelListener. The
	 * soft keyboard is toggled on when the dialog opens and toggled again on every cancel,
	 * including the back key, so it closes with the dialog.
	 */
	void showPromoDialog(){
		final Context ctx = this;
		final LayoutInflater inflater = LayoutInflater.from(ctx);
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setCancelable(true);
	    builder.setTitle(getString(R.string.Tiket_PAYMENT_PROMO_DIALOG_TITLE));
 
	    // The password-reset dialog layout is reused: its editTextEmail field receives the promo
	    // code and its title text is replaced.
	    View promoDialogLayout = inflater.inflate(R.layout.dialog_forgot_password,
	            null);
	    ((TextView) promoDialogLayout.findViewById(R.id.textViewTitle)).setText(getString(R.string.Tiket_PAYMENT_PROMO_DIALOG_DETAIL));
	    LinearLayout infoHelpLayout = (LinearLayout) promoDialogLayout.findViewById(R.id.layoutInfoHelp);
	    TextView infoHelpText = (TextView) promoDialogLayout.findViewById(R.id.textViewInfoHelp);
	    // A stored "PromoCode" preference prefills the field in upper case. An empty value leaves
	    // the field blank.
	    String promoCode = preferences.getString("PromoCode", "");
	    final EditText promoCodeInput = (EditText) promoDialogLayout.findViewById(R.id.editTextEmail);
	    
	    builder.setCancelable(true);
	    builder.setView(promoDialogLayout);
	    
	    
	    builder.setPositiveButton(getString(R.string.Forgot_Password_Send), new DialogInterface.OnClickListener() {
		
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// This local shadows the prefill value read above and takes whatever the user
	        	// typed, which may be empty.
	        	String promoCode = promoCodeInput.getText().toString();
	        	analytics.trackEvent("Promo", "Promo Code", promoCode);
	        	promoCodeTask = new PromoCodeTask(promoCode);
	    		promoCodeTask.execute();
	            dialog.cancel();
	        }
	    });
	    
	    if(!promoCode.equals("")){
			promoCodeInput.setText(promoCode.toUpperCase());
		}
	    
	    
	    builder.setNegativeButton(getString(R.string.Forgot_Password_Cancel), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.cancel();
	        }
	    });
	    
	    builder.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// toggleSoftInput flips the keyboard state rather than hiding it. Any exception is
				// printed and ignored so that closing the dialog cannot crash the screen.
				try{
					((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}catch(Exception e){
					e.printStackTrace();
				}		
			}
		});
	    
	    builder.show();
	    
	    // Focus is requested after show so that the forced keyboard types into the promo field.
	    try{
	    	promoCodeInput.requestFocus();
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	@Override
	public void finish() {
		super.finish();
	
		if(availablePaymentTask!=null){
			try{
				availablePaymentTask.cancelTask();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if(promoCodeTask!=null){
			try{
				promoCodeTask.cancelTask();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shared launcher for the cimbclicks, klikpay and epaybri channels. It passes the channel
	 * link, the button text as toolbar title and the order id.
	 */
	private void openAllKlikPayment(String url, String title){
		Intent intent = new Intent(getApplicationContext(), PaymentAllKlikActivity.class);
		intent.putExtra("url", url);
		intent.putExtra(PaymentAllKlikActivity.EXTRA_TOOLBAR, title);
		intent.putExtra("order_id", myOrder.order_id);

		startActivity(intent);
	}
	
	/**
	 * Replaces the data view with the message and a retry button. Retry always restarts from
	 * AvailablePaymentTask, even when the error came from an order refresh. A new instance is
	 * needed because an AsyncTask runs only once, and storing it in the field lets finish cancel
	 * it.
	 */
	public void showError(String message){
		loadingLayout.setVisibility(View.VISIBLE);
		dataLayout.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		errorText.setVisibility(View.VISIBLE);
		errorButton.setVisibility(View.VISIBLE);
		errorText.setText(message);
		errorButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				availablePaymentTask = new AvailablePaymentTask();
				availablePaymentTask.execute();
			}
		});	
	}
	
	/**
	 * Each entry is matched on its type, or, when type is null, on its text being "Virtual
	 * Account". A link of "#" means the channel is unavailable: the button is disabled and shows
	 * the entry's message as subtext. Any other link enables the button with a click handler.
	 * Unknown types are ignored, and if a type appears twice the later entry overwrites the
	 * earlier button state.
	 */
	public void showAvailablePayments(List<gSonAvailablePayments> availablePaymentData){
		loadingLayout.setVisibility(View.GONE);
		dataLayout.setVisibility(View.VISIBLE);
		for(Iterator<gSonAvailablePayments> i = availablePaymentData.iterator(); i.hasNext(); ) {
			
			// Declared final so that each click handler keeps its own entry's link and text.
			final gSonAvailablePayments payment = i.next();
			// For a matched type, link must be non-null, since equals is called on it. The &&
			// short-circuit means unmatched types never touch link.
			if(payment.type!=null){
				if(payment.type.equals("klikbca") && !payment.link.equals("#")){
					klikBcaButton.setName(payment.text);
					klikBcaButton.setEnabled(true);
					klikBcaButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							analytics.trackEvent("Click", "Button", "KlikBCA");
							Intent intent = new Intent(v.getContext(), PaymentBCAActivity.class);
							intent.putExtra("url", payment.link);
							intent.putExtra("myorder", myOrder);
							startActivity(intent);
						}
					});
					
				} else if(payment.type.equals("klikbca") && payment.link.equals("#")){
					klikBcaButton.setEnabled(false);
					klikBcaButton.setName(payment.text);
					klikBcaButton.setSubText(payment.message);
					
				} else if(payment.type.equals("banktransfer") && !payment.link.equals("#") ){
					// The bank transfer button always uses the local string resource for its name,
					// not the server text. Its click opens the virtual account screen with the
					// whole entry.
					transferButton.setName(getString(R.string.Tiket_PAYMENT_TRANSFER_LEWAT_BANK));
					transferButton.setEnabled(true);
					transferButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							analytics.trackEvent("Click", "Button", "Transfer Bank");
							openVirtualAccount(getString(R.string.Tiket_PAYMENT_TRANSFER_LEWAT_BANK), payment);
						}
					});
						
				} else if(payment.type.equals("banktransfer") && payment.link.equals("#")){
					transferButton.setEnabled(false);
					transferButton.setName(getString(R.string.Tiket_PAYMENT_TRANSFER_LEWAT_BANK));
					transferButton.setSubText(payment.message);
					
				} else if(payment.type.equals("creditcard") && !payment.link.equals("#")){
					
					// One creditcard entry drives two buttons with the same link. Credit card
					// sends cc=1 and debit sends cc=0 to PaymentCreditCardActivity.
					creditCardButton.setName(payment.text);
					creditCardButton.setEnabled(true);
					creditCardButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							analytics.trackEvent("Click", "Button", "CreditCard");
							// Only the credit card path records an analytics transaction with the
							// order total, tax and currency. The debit path only logs the click
							// event.
							analytics.trackTransaction(myOrder.order_id, myOrder.total, myOrder.total_tax, getCurrencyCode());
							Intent intent = new Intent(v.getContext(), PaymentCreditCardActivity.class);
							
							intent.putExtra("url", payment.link);
							intent.putExtra("order_id", myOrder.order_id);
							intent.putExtra("cc", 1);
							
							startActivity(intent);
						}
					});
					
					debitButton.setName(getString(R.string.Tiket_PAYMENT_Online_BTN_Debit));
					debitButton.setEnabled(true);
					debitButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							analytics.trackEvent("Click", "Button", "CreditCard");
							Intent intent = new Intent(v.getContext(), PaymentCreditCardActivity.class);
							
							intent.putExtra("url", payment.link);
							intent.putExtra("order_id", myOrder.order_id);
							intent.putExtra("cc", 0);
							
							startActivity(intent);
						}
					});
					
				} else if(payment.type.equals("creditcard") && payment.link.equals("#")){
					
					creditCardButton.setEnabled(false);
					creditCardButton.setName(payment.text);
					creditCardButton.setSubText(payment.message);
					
					debitButton.setEnabled(false);
					debitButton.setName(getString(R.string.Tiket_PAYMENT_Online_BTN_Debit));
					debitButton.setSubText(payment.message);
					
				} else if((payment.type.equals("jatis") || payment.type.equals("artajasa")) && !payment.link.equals("#")){
					
					// jatis and artajasa share this one button, so whichever of them comes later
					// in the list decides its state.
					jatisButton.setName(getString(R.string.Tiket_PAYMENT_Jatis));
					jatisButton.setEnabled(true);
					jatisButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							analytics.trackEvent("Click", "Button", "Jatis");
							Intent intent = new Intent(v.getContext(), PaymentJatis.class);
							intent.putExtra("url", payment.link);
							intent.putExtra("myorder", myOrder);
							
							startActivity(intent);
						}
					});
					
				} else if((payment.type.equals("jatis") || payment.type.equals("artajasa")) && payment.link.equals("#")){
					jatisButton.setEnabled(false);
					jatisButton.setName(getString(R.string.Tiket_PAYMENT_Jatis));
					jatisButton.setSubText(payment.message);
					
				} else if(payment.type.equals("cimbclicks") && !payment.link.equals("#")){
					// cimbclicks, klikpay and epaybri open the same generic link screen, and only
					// their analytics labels differ.
					cimbClickButton.setName(payment.text);
					cimbClickButton.setEnabled(true);
					cimbClickButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							analytics.trackEvent("Click", "Button", "CIMBClick");
							openAllKlikPayment(payment.link, payment.text);
						}
					});
					
				} else if(payment.type.equals("cimbclicks") && payment.link.equals("#")){
					cimbClickButton.setEnabled(false);
					cimbClickButton.setName(payment.text);
					cimbClickButton.setSubText(payment.message);
					
				} else if(payment.type.equals("klikpay") && !payment.link.equals("#")){
					bcaKlikPayButton.setName(payment.text);
					bcaKlikPayButton.setEnabled(true);
					bcaKlikPayButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							analytics.trackEvent("Click", "Button", "BCAKlikPay");
							openAllKlikPayment(payment.link, payment.text);
						}
					});
					
				} else if(payment.type.equals("klikpay") && payment.link.equals("#")){
					bcaKlikPayButton.setEnabled(false);
					bcaKlikPayButton.setName(payment.text);
					bcaKlikPayButton.setSubText(payment.message);
					
				} else if(payment.type.equals("epaybri") && !payment.link.equals("#")){
					ePayBriButton.setName(payment.text);
					ePayBriButton.setEnabled(true);
					ePayBriButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							analytics.trackEvent("Click", "Button", "ePayBRI");
							openAllKlikPayment(payment.link, payment.text);
						}
					});
					
				} else if(payment.type.equals("epaybri") && payment.link.equals("#")){
					ePayBriButton.setEnabled(false);
					ePayBriButton.setName(payment.text);
					ePayBriButton.setSubText(payment.message);
					
				} else if(payment.type.equals("mandiri_clickpay") && !payment.link.equals("#")){
					
					// Mandiri Clickpay receives the full order object rather than just the order
					// id.
					mandiriClickpayButton.setName(payment.text);
					mandiriClickpayButton.setEnabled(true);
					mandiriClickpayButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							analytics.trackEvent("Click", "Button", "Mandiri Clickpay");
							Intent intent = new Intent(v.getContext(), PaymentMandiriActivity.class);
							intent.putExtra("url", payment.link);
							intent.putExtra("myorder", myOrder);
							
							startActivity(intent);
						}
					});
					
				} else if(payment.type.equals("mandiri_clickpay") && payment.link.equals("#")){
					mandiriClickpayButton.setEnabled(false);
					mandiriClickpayButton.setName(payment.text);
					mandiriClickpayButton.setSubText(payment.message);
					
				}
			}else if(payment.text!=null){
				
				// The exact text "Virtual Account" identifies this channel only when the entry has
				// no type.
				if(payment.text.equals("Virtual Account") && !payment.link.equals("#")){
					virtualAccountButton.setName(payment.text);
					virtualAccountButton.setEnabled(true);
					virtualAccountButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							analytics.trackEvent("Click", "Button", "Virtual Account");
							openVirtualAccount(payment.text, payment);
						}
					});
					
				} else if(payment.text.equals("Virtual Account") && payment.link.equals("#")){
					virtualAccountButton.setEnabled(false);
					virtualAccountButton.setName(payment.text);
					virtualAccountButton.setSubText(payment.message);
					
				} 
			}
			
		}
		
	}
	
	/**
	 * Passes the whole payment entry, the title and the order to PaymentVirtualAccountActivity.
	 * Both bank transfer and virtual account use it.
	 */
	private void openVirtualAccount(String title, gSonAvailablePayments data){
		Intent intent = new Intent(getApplicationContext(), PaymentVirtualAccountActivity.class);
		intent.putExtra("data", data);
		intent.putExtra("title", title);
		intent.putExtra("myorder", myOrder);
		
		startActivity(intent);
	}
	
	/**
	 * Rebuilds the promo rows from the refreshed order: the container is cleared first, so
	 * repeated refreshes do not duplicate rows. It then switches the promo area on or off and
	 * reveals the data view. The order total is written by the caller afterwards.
	 */
	private void showOrderDetail(gSOnOrderDetailUsed orderDetail){
		promoLayout.removeAllViews();
		
		// orderDetail.myorder.promo must be non-null, because iterator and size are called on it.
		for (Iterator<gSonMyOrderPromo> iterator = orderDetail.myorder.promo.iterator(); iterator.hasNext();) {
			final gSonMyOrderPromo promo = iterator.next();
			
			View layout =  getLayoutInflater().inflate(R.layout.listview_order_promocode, null, false);
			TextView promoText = (TextView)layout.findViewById(R.id.textViewPromo);
			promoText.setText(promo.name + " (" + AppUtils.formatPrice(promo.value) + ")");
			
			ImageView deleteImage =  (ImageView)layout.findViewById(R.id.imageViewFlightPromoCode);
			// Each row's delete icon runs a DeletePromoTask on the promo's delete_uri. The token,
			// output, lang and currency are appended with '&', so they extend a query string
			// already present in delete_uri.
			promoTotal += promo.value;
			deleteImage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					DeletePromoTask deletePromo = new DeletePromoTask();
					deletePromo.execute(promo.delete_uri + "&token=" + preferences.getString("Token", "") + "&output=json&lang=" + getLanguageCode() + "&currency=" + getCurrencyCode());
				}
			});
			promoLayout.addView(layout);
		}
		
		// When no promo remains, hidePromoInfo writes the intent total. OrderDetailTask then
		// overwrites it with the server total right after this method returns.
		if(orderDetail.myorder.promo.size() > 0) showPromoInfo();
		else hidePromoInfo();
		
		loadingLayout.setVisibility(View.GONE);
		dataLayout.setVisibility(View.VISIBLE);
	}
	
	private void showPromoInfo(){
		promoStarText.setVisibility(View.VISIBLE);
		promoLayout.setVisibility(View.VISIBLE);
		promoCodeButton.setVisibility(View.GONE);
	}
	
	/**
	 * Resets the total to myOrder.total, the value from the intent, which does not include any
	 * promo.
	 */
	private void hidePromoInfo(){
		promoStarText.setVisibility(View.GONE);
		promoLayout.setVisibility(View.GONE);
		promoCodeButton.setVisibility(View.VISIBLE);
		totalPriceText.setText(AppUtils.formatPrice(myOrder.total));
	}
	
	/**
	 * Reads the login email that OrderDetailTask has just committed. When it is non-empty,
	 * deleteRecord and then saveRecord are called for this order id. Any exception is printed and
	 * ignored.
	 */
	private void saveLoginEmail(){
		try{
			String email = preferences.getString("emailLoginAddress", "");
			if(!email.equals("")){
				AppUtils.deleteRecord(getApplicationContext(), myOrder.order_id);
				AppUtils.saveRecord(getApplicationContext(), email, 0, myOrder.order_id);
				
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/*
	 * Promo Task
	 */
	class PromoCodeTask extends AsyncTask<Void, Void, String>{
		/**
		 * Sends one promo code to /order/addPromoCode and reports the outcome. The parsed response
		 * travels through the promoCodeResult field rather than through the return value, which is
		 * always null. A null field after the background step means the request or the parse
		 * threw.
		 */
		gSonPromoCode promoCodeResult;

		String promoCode = "";
		/**
		 * The code is fixed when the task is built, so later edits in the dialog do not affect a
		 * running request.
		 */
		public PromoCodeTask(String promoCode) {
			this.promoCode = promoCode;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return requestPromoCode(params);
		}
		
		protected String requestPromoCode(Void... params) {
			try {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				// Parameters are the stored token, JSON output, language, currency and the promo
				// code. Any exception leaves promoCodeResult null.
				HttpRequestClient request = new HttpRequestClient(AppConfig.baseUrl + "/order/addPromoCode",getApplicationContext());
				Map<String,String> paramters = new HashMap<String, String>();
				// This local re-reads the same preference file as the field.
				SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
				
				paramters.put("token", preferences.getString("Token", ""));
				paramters.put("output", "json");
				paramters.put("lang", getLanguageCode());
				paramters.put("currency", getCurrencyCode());
				paramters.put("promo_code", promoCode);
				
				String json = request.getUrl("",paramters);
				
				Gson gson = new Gson();
				promoCodeResult = gson.fromJson(json, gSonPromoCode.class);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * Called only from finish. Cancelling with interruption stops onPostExecute from running.
		 */
		private void cancelTask(){
			this.cancel(true);
		}
		
		/**
		 * Puts the screen into its loading state while the code is checked.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			errorButton.setVisibility(View.GONE);
			errorText.setVisibility(View.GONE);
			dataLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result restores the data view and shows a connection error dialog.
			if(promoCodeResult==null){
				AppUtils.showOkDialog(PaymentActivity.this, getString(R.string.err_connectionError));
				loadingLayout.setVisibility(View.GONE);
				dataLayout.setVisibility(View.VISIBLE);
			}else{
				
				// handleTokenResponse sees every parsed diagnostic before any branch inspects it.
				AppUtils.handleTokenResponse(promoCodeResult.diagnostic, getApplicationContext());
				
				loadingLayout.setVisibility(View.GONE);
				dataLayout.setVisibility(View.VISIBLE);
				
				// Server error messages are shown as they are. With neither error_msgs nor confirm
				// set, no dialog appears, but the data view has already been restored above.
				if(promoCodeResult.diagnostic.error_msgs != null){
					AppUtils.showOkDialog(PaymentActivity.this, promoCodeResult.diagnostic.error_msgs);
					
					loadingLayout.setVisibility(View.GONE);
					dataLayout.setVisibility(View.VISIBLE);
				}else if(promoCodeResult.diagnostic.confirm != null) {
					 
					// Success needs confirm to be set and status to equal "200". The order is then
					// reloaded, and the loading state stays on until OrderDetailTask finishes.
					if(!promoCodeResult.diagnostic.status.equals("200")){
						AppUtils.showOkDialog(PaymentActivity.this, getString(R.string.err_connectionError));
						loadingLayout.setVisibility(View.GONE);
						dataLayout.setVisibility(View.VISIBLE);
					}else{
						if(promoCodeResult.diagnostic.error_msgs == null){
							AppUtils.showOkDialog(PaymentActivity.this, getString(R.string.Tiket_PAYMENT_PROMO_DIALOG_SUKSES));
							OrderDetailTask orderDetailTask = new OrderDetailTask();
							orderDetailTask.execute("");
						}
						else{
							AppUtils.showOkDialog(PaymentActivity.this, promoCodeResult.diagnostic.error_msgs);
							loadingLayout.setVisibility(View.GONE);
							dataLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			
			// Runs on every outcome, so the shared dialog is hidden whichever branch was taken.
			progressDialog.hide();
		}		
	}
	
	
	/**
	 * Reloads the order from /order, using only the token, output, lang and currency parameters;
	 * the string passed to execute is not read. On success it redraws the promo rows and the
	 * total. On every other outcome it ends in showError, whose retry restarts from the payment
	 * list.
	 */
	class OrderDetailTask extends AsyncTask<String, Void, String> {
		gSOnOrderDetailUsed orderDetailResult;
		
		@Override
		protected String doInBackground(String... params) {
			return requestOrderDetail(params);
		}
		
		protected String requestOrderDetail(String... params) {
			try {
				
				// As in the other tasks, any network or parse exception leaves orderDetailResult
				// null. onPostExecute turns that null into a connection error.
				HttpRequestClient request = new HttpRequestClient(AppConfig.baseUrl + "/order",getApplicationContext());
				
				Map<String,String> paramters = new HashMap<String, String>();
				paramters.put("token", preferences.getString("Token", ""));
				paramters.put("output", "json");
				paramters.put("lang", getLanguageCode());
				paramters.put("currency", getCurrencyCode());
				
				String json = request.getUrl("",paramters);
				
				Gson gson = new Gson();
				orderDetailResult = gson.fromJson(json, gSOnOrderDetailUsed.class);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
	

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			errorButton.setVisibility(View.GONE);
			errorText.setVisibility(View.GONE);
			dataLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				// The whole handler runs inside a try, so a missing field such as a null status
				// also ends in the connection error view instead of a crash.
				if(orderDetailResult==null){
					showError(getString(R.string.err_connectionError));
				}else{				
					// Checks run in this order: error_msgs first, then confirm, then status "200",
					// and only then the order contents.
					AppUtils.handleTokenResponse(orderDetailResult.diagnostic, getApplicationContext());
					if(orderDetailResult.diagnostic.error_msgs != null) showError(orderDetailResult.diagnostic.error_msgs);	
					else if(orderDetailResult.diagnostic.confirm != null) {
						
						// Any status other than the string "200" counts as a connection error,
						// even when confirm is present.
						if(!orderDetailResult.diagnostic.status.equals("200")){
							showError(getString(R.string.err_connectionError));
						}else{
							// The detail is shown only when the order has items and a checkout
							// block; an order with no item list counts as empty, and one with no
							// checkout block as a failed request. The login email from the response
							// is stored first so that saveLoginEmail can read it.
							if(orderDetailResult.myorder!=null && orderDetailResult.myorder.data != null){
								if(orderDetailResult.myorder.data.size() > 0){
									if(orderDetailResult.checkout != null){
										SharedPreferences.Editor editor = preferences.edit();
										editor.putString("emailLoginAddress", orderDetailResult.login_email);
										editor.commit();
										saveLoginEmail();
										
										showOrderDetail(orderDetailResult);
										totalPriceText.setText(AppUtils.formatPrice(orderDetailResult.myorder.total));
									} else {
										showError(getString(R.string.err_connectionError));
									}
								} else {
									showError(getString(R.string.Tiket_DETAIL_ORDER_KOSONG));
								}
							} else {
								showError(getString(R.string.Tiket_DETAIL_ORDER_KOSONG));
							}
						}
					} else {
						showError(getString(R.string.err_connectionError));
					}
				}
			}catch (Exception e){
				e.printStackTrace();
				showError(getString(R.string.err_connectionError));
			}
		}		
	}
	
	/*
	 * Available Payment Task
	 */
	class AvailablePaymentTask extends AsyncTask<Void, Void, String> {

		/**
		 * Loads the payment channels from /checkout/checkout_payment with is_apps set to "true".
		 * The parsed response lives in availablePaymentResult. On success it fills the buttons and
		 * then chains the order refresh.
		 */
		gSonAvailablePaymentUsed availablePaymentResult;
		
		@Override
		protected String doInBackground(Void... params) {
			return fetchAvailablePayments(params);
		}
		
		protected String fetchAvailablePayments(Void... params) {
			try {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				// The second constructor argument is 15000 here, where the other tasks pass the
				// application context.
				HttpRequestClient request = new HttpRequestClient(AppConfig.baseUrl + "/checkout/checkout_payment",15000);
				Map<String,String> paramters = new HashMap<String, String>();
				
				SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
				
				paramters.put("token", preferences.getString("Token", ""));
				paramters.put("output", "json");
				paramters.put("is_apps","true");
				paramters.put("lang", getLanguageCode());
				paramters.put("currency", getCurrencyCode());
				
				String json = request.getUrl("",paramters);
				
				Logger.debug("zz", json);
				
				Gson gson = new Gson();
				// Any exception before this assignment completes leaves the field null, and
				// onPostExecute reports that as a connection error.
				availablePaymentResult = gson.fromJson(json, gSonAvailablePaymentUsed.class);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		/**
		 * Called only from finish, with interruption allowed.
		 */
		private void cancelTask(){
			this.cancel(true);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			errorButton.setVisibility(View.GONE);
			errorText.setVisibility(View.GONE);
			dataLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The branches are a null result, error_msgs, confirm with status "200", and the rest.
			// Every branch other than success goes to showError.
			if(availablePaymentResult==null){
				showError(getString(R.string.err_connectionError));
			}else{				
				AppUtils.handleTokenResponse(availablePaymentResult.diagnostic, getApplicationContext());
				
				if(availablePaymentResult.diagnostic.error_msgs != null) {
					showError(availablePaymentResult.diagnostic.error_msgs);	
				} else if(availablePaymentResult.diagnostic.confirm != null) {
					
					if(!availablePaymentResult.diagnostic.status.equals("200")){
						showError(getString(R.string.err_connectionError));
					}else{
						// The payment list must not be null here. showAvailablePayments reveals
						// the data view, and the chained task's onPreExecute immediately hides it
						// again behind loading until the order detail arrives.
						showAvailablePayments(availablePaymentResult.available_payment);
						OrderDetailTask orderDetailTask = new OrderDetailTask();
						orderDetailTask.execute("");
					}
				} else {
					showError(getString(R.string.err_connectionError));
				}
			}
		}		
	}
	
	/*
	 * Delete Promo Task
	 */
	class DeletePromoTask extends AsyncTask<String, Void, String> {
		/**
		 * Calls one promo delete URL and, when the server confirms, clears the promo area and
		 * reloads the order. Feedback is given as toasts rather than dialogs, and the blocking
		 * progress dialog covers the request.
		 */
		gSonDeleteOrderUsed deleteOrderResult;
		
		@Override
		protected String doInBackground(String... params) {
			return requestDeletePromo(params);
		}
		
		protected String requestDeletePromo(String... params) {
			try {
				
				// params[0] is the complete delete URL built in showOrderDetail, so the parameter
				// map stays empty.
				HttpRequestClient request = new HttpRequestClient(params[0],getApplicationContext());
				
				Map<String,String> parameters = new HashMap<String, String>();
				
				String json = request.getUrl("", parameters);
				
				Gson gson = new Gson();
				deleteOrderResult = gson.fromJson(json, gSonDeleteOrderUsed.class);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog was made non-cancelable in onCreate, so the user cannot interact while
			// the delete runs.
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result or a null diagnostic gives a connection-error toast, and the promo
			// rows are left as they are.
			if(deleteOrderResult == null || deleteOrderResult.diagnostic == null){
				AppUtils.showLongToast(getApplicationContext(), R.string.err_connectionError);
			}else{				
				AppUtils.handleTokenResponse(deleteOrderResult.diagnostic, getApplicationContext());
				// Without confirm, the server's updateStatus is shown if present and the promo
				// rows are kept unchanged.
				if(deleteOrderResult.diagnostic.confirm == null ){
					if(deleteOrderResult.updateStatus != null) AppUtils.showLongMessageToast(getApplicationContext(), deleteOrderResult.updateStatus);
				}else{
					AppUtils.showLongMessageToast(getApplicationContext(), deleteOrderResult.updateStatus);
					// On confirm, the rows are cleared and the total is reset at once. The refresh
					// that follows then replaces both with the server's state.
					promoLayout.removeAllViews();
					hidePromoInfo();
					
					OrderDetailTask orderDetailTask = new OrderDetailTask();
					orderDetailTask.execute("");
				}
			}
			// Hides the progress dialog on every outcome, before the superclass callback runs.
			progressDialog.hide();
			super.onPostExecute(result);
		}
	}

}
