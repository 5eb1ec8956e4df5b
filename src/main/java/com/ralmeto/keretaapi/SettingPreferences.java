/*
 * Shows the settings and about screen: a language choice, a checkbox for the direct hotel dialog,
 * contact and social links, and the app version. Everything is wired in onCreate, which reads the
 * default preferences, finds the views and attaches a listener to each one. The language and
 * checkbox listeners write to the default preferences, and a language change restarts the ticket
 * tab screen. Tap counters on three text views drive hidden debug actions. resetBanner and a token
 * dump use the preference file named by R.string.pref_key rather than the default one.
 */
package com.ralmeto.keretaapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralmeto.keretaapi.analytics.AnalyticsApplication;
import com.ralmeto.keretaapi.util.AnalyticsTracker;
import com.ralmeto.keretaapi.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class SettingPreferences extends BaseActivity {

	private LinearLayout csLayout;
	private LinearLayout ticketLayout;
	private LinearLayout whatsappLayout;
	private RadioButton indonesiaRadio;
	private RadioButton englishRadio;
	private TextView versionText;
	private TextView emailText;
	private TextView aboutUsText;
	private TextView languageText;
	private ImageView logoImage;
	private SharedPreferences appPreferences;
	private SharedPreferences defaultPreferences;
	private String language = "";
	private ImageView facebookIcon;
	private ImageView twitterIcon;
	private ImageView instagramIcon;
	private ImageView lineIcon;

	/**
	 * Taps on the about-us text. The dump runs only when the count equals exactly 10, and the
	 * count is never reset, so later taps do nothing.
	 */
	private int tokenTapCount = 0;
	/**
	 * Taps on the language label, read by resetBanner. It is cleared only when resetBanner toggles
	 * the banner type.
	 */
	private int languageTapCount = 0;
	/**
	 * Taps on the version label. resetBanner adds it to languageTapCount and clears both together.
	 */
	private int versionTapCount = 0;
	private CheckBox skipCheckBox;
	public AnalyticsTracker analyticsTracker;
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_about_us);
		resetTitle();

		analyticsTracker = new AnalyticsTracker(
				(AnalyticsApplication) getApplication(),
				getApplication(), 
				getApplicationContext());
		
		defaultPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// tracker
		analyticsTracker.trackScreen("/SettingPreferences");

		// sharedpref framework
		appPreferences = PreferenceManager
				.getDefaultSharedPreferences(SettingPreferences.this);

		// appPreferences and defaultPreferences both come from getDefaultSharedPreferences, so
		// this reads the same "language" key that the radio listeners write. Any value other than
		// "id" selects English below.
		language = appPreferences.getString("language", "id");

		emailText = (TextView) findViewById(R.id.email);

		versionText = (TextView) findViewById(R.id.tvversion);
		ticketLayout = (LinearLayout) findViewById(R.id.linearLayoutTiket);

		logoImage = (ImageView) findViewById(R.id.imageviewIndonesiaFlight);

		csLayout = (LinearLayout) findViewById(R.id.textViewCS);
		facebookIcon = (ImageView) findViewById(R.id.imageViewFB);
		twitterIcon = (ImageView) findViewById(R.id.imageViewTwitter);
		indonesiaRadio = (RadioButton) findViewById(R.id.radioButtonIndonesia);
		englishRadio = (RadioButton) findViewById(R.id.radioButtonEnglish);
		skipCheckBox = (CheckBox) findViewById(R.id.skip);
		aboutUsText = (TextView) findViewById(R.id.tvTentangKami);
		languageText = (TextView) findViewById(R.id.textViewBahasa);
		instagramIcon = (ImageView) findViewById(R.id.imageViewInstagram);
		lineIcon = (ImageView) findViewById(R.id.imageViewLine);

		whatsappLayout = (LinearLayout) findViewById(R.id.textViewWA);


		languageText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				languageTapCount++;
				resetBanner();
			}
		});
		
		versionText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				versionTapCount++;
				resetBanner();
			}
		});
		
		// hidden debug action: after ten taps the stored token is written to the app's private storage
		aboutUsText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tokenTapCount++;
				if(tokenTapCount == 10) {
					File filesDir = getFilesDir(); 
					File dir = new File (filesDir, "if");
					if(!dir.exists()) {
						dir.mkdirs();
					}
					
					File file = new File(dir, "token.txt");					
					SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

					try {
						FileOutputStream outputStream = new FileOutputStream(file);
						OutputStreamWriter writer = new OutputStreamWriter(outputStream);
						writer.write(sharedPreferences.getString("Token", ""));
						writer.close();
						outputStream.close();
						Log.d("zz", "write file success");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
		});
		// The stored flag is the inverse of the checkbox. A missing key counts as false, as in
		// AppUtils.showDirectHotelDialog, so the box starts checked.
		boolean checked = defaultPreferences.getBoolean("directHotelNotShowing",false);
		// The box is set before its listener is attached, so restoring the saved state writes
		// nothing back.
		skipCheckBox.setChecked(!checked);
		skipCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences.Editor editor = defaultPreferences.edit();
				// The inverse is stored so that a checked box means the dialog is still shown. For
				// example, unchecking stores true.
				editor.putBoolean("directHotelNotShowing", !isChecked);
				editor.commit();
				
			}
		});
		
		// The radios are checked before their listeners are attached, so restoring the saved
		// language here does not start the restart below.
		if (language.equals("id")) {
			indonesiaRadio.setChecked(true);
		} else {
			englishRadio.setChecked(true);
		}

		indonesiaRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {

					SharedPreferences.Editor editor = defaultPreferences
							.edit();
					// commit writes the value synchronously, so it is saved before the restarted
					// screen reads it.
					editor.putString("language", "id");
					editor.commit();

					Intent intent = new Intent(getApplicationContext(),
							TiketTabActivity.class);

					// NEW_TASK is required because the activity is started from the application
					// context. CLEAR_TOP removes any activities above an existing TiketTabActivity
					// in the task.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);

				}

			}
		});

		englishRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {

					SharedPreferences.Editor editor = defaultPreferences
							.edit();
					// This mirrors the Indonesian listener but stores "en". Unchecking either
					// radio does nothing, because only the newly checked button acts.
					editor.putString("language", "en");
					editor.commit();
					Intent intent = new Intent(getApplicationContext(),
							TiketTabActivity.class);

					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(intent);

				}

			}
		});

		facebookIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent;
				try {
					// getPackageInfo throws when the app is not installed, and the catch then
					// falls back to the web page. The returned info itself is not used.
					PackageInfo info = getPackageManager().getPackageInfo(
							"com.facebook.katana", 0);
					intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("fb://page/100000000000000"));

				} catch (Exception e) {
					intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://www.facebook.com/ExampleTravel"));
				}
				startActivity(intent);
			}
		});

		twitterIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The app URI is tried first. If no activity can handle it, startActivity throws
				// and the web address is opened instead.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("twitter://user?screen_name=ExampleTravel"));
					startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://twitter.com/exampletravel"));
					startActivity(intent);
				}

			}
		});

		logoImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.ralmeto.keretaapi"));
				startActivity(intent);
			}
		});


		instagramIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent;
				try {
					// This uses the same installed-app check as the first social link: if the
					// package lookup succeeds, the app-style profile link is used, otherwise the
					// web profile.
					PackageInfo info = getPackageManager().getPackageInfo(
							"com.instagram.android", 0);

					intent = new Intent(
							android.content.Intent.ACTION_VIEW,
							Uri.parse("http://instagram.com/_u/exampletravel"));
				} catch (Exception e) {
					intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("https://www.instagram.com/exampletravel/"));

				}
				startActivity(intent);
			}
		});

		lineIcon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://line.me/ti/p/@exampletravel"));
				startActivity(intent);
			}
		});
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// The label becomes the app name, " v ", and the versionName. If the lookup fails, the
			// label keeps its layout text.
			versionText.setText(this.getString(R.string.app_name)
					+ " v " + pInfo.versionName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}


		emailText.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				analyticsTracker.trackEvent("Click", "Button", "Send Email");
				String addresses[] = { "cs@travel.example" };

				// we need to compose an e-mail for all e-mail addresses
				Intent i = new Intent(android.content.Intent.ACTION_SEND);

				// set text type
				i.setType("plain/text");
				// put all email addresses
				i.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
				// put subject
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
				// put text
				i.putExtra(android.content.Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(i, "Email"));
			}

		});

		ticketLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}

		});

		csLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW with a tel: URI opens the dialer with the number filled in, without
				// placing the call.
				Intent callIntent = new Intent(Intent.ACTION_VIEW);
				callIntent.setData(Uri.parse("tel:+620000000000"));
				startActivity(callIntent);
			}
		});
		whatsappLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The messenger is opened directly only when its package is present. Otherwise a
				// short toast says it is not installed.
				if (isWhatsappInstalled()) {
					try {
						Intent i = new Intent(Intent.ACTION_MAIN);
						// An explicit component targets the messenger's conversation screen. The
						// "jid" extra is the digits of the number with separators stripped, plus
						// the messenger's address suffix. If starting the activity fails, a toast
						// is shown instead.
						i.setComponent(new ComponentName("com.whatsapp",
								"com.whatsapp.Conversation"));
						i.putExtra("jid", PhoneNumberUtils
								.stripSeparators("620000000000") + "@s.whatsapp.net");
						startActivity(i);
					} catch (Exception e) {
						AppUtils.showShortToast(SettingPreferences.this,
								"Error Opening Whatsapp");
					}
				} else
					AppUtils.showShortToast(SettingPreferences.this,
							R.string.dialog_wa_notinstalled);
			}
		});

	}
	
	// hidden debug action: resets the banner timer and toggles the banner type
	private void resetBanner() {
		SharedPreferences sharedPreferences;
		// From the fifth language tap on, every tap on either label clears banner_last_update
		// again, because languageTapCount stays at 5 or more until the combined reset below.
		if (languageTapCount >= 5) {
			sharedPreferences = getSharedPreferences(getString(R.string.pref_key),
					Context.MODE_PRIVATE);
			Editor editor = sharedPreferences.edit();
			editor.remove("banner_last_update");
			editor.commit();
			AppUtils.showShortToast(getApplication(), "Banner Time Reset");
		} 
		// The two counts are added together, so 5 language taps followed by 5 version taps reaches
		// 10. At that tap the timer is cleared again and bannerType is flipped.
		if (versionTapCount + languageTapCount >= 10) {
			sharedPreferences = getSharedPreferences(getString(R.string.pref_key),
					Context.MODE_PRIVATE);
			
			int type;
			// A missing key reads as 0, so the first toggle stores 1 and shows the test toast. The
			// next toggle stores 0.
			if (sharedPreferences.getInt("bannerType", 0) == 0) {
				type = 1;
			} else {
				type = 0;
			}
			
			if (type == 0) {
				AppUtils.showShortToast(getApplication(), "Banner Reset");
			} else {
				AppUtils.showShortToast(getApplication(), "Banner Reset, show test");
			}

			
			Editor editor = sharedPreferences.edit();
			editor.remove("banner_last_update");
			editor.putInt("bannerType", type);
			editor.commit();
			
			// Clearing both counters means another 10 combined taps are needed for the next
			// toggle. It also stops the five-tap timer reset until five more language taps.
			languageTapCount = 0;
			versionTapCount = 0;
		}
	}
	private boolean isWhatsappInstalled() {
		PackageManager packageManager = getPackageManager();
		// This starts true and turns false only when the package manager reports the name as not
		// found.
		boolean found = true;
		
		try {
			packageManager.getPackageInfo("com.whatsapp",
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
		
		return found;
	}
}
