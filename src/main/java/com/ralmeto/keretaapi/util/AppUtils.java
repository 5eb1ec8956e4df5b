/*
 * Static helpers shared across the app for date arithmetic and formatting, price and name text,
 * toasts and dialogs, token-error handling, screenshots, image loading and local order records. No
 * helper keeps state in fields. What persists lives in SharedPreferences, where the hotel, social
 * and rate dialogs read a flag before showing and their buttons write it back, and in AppDatabase,
 * which is opened afresh on every record call. The string date converters expect "yyyy-MM-dd
 * HH:mm:ss" or "yyyy-MM-dd" input and return the input unchanged when parsing fails, while
 * parseDate and parseDateTime return null instead.
 */
package com.ralmeto.keretaapi.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ralmeto.keretaapi.R;
import com.ralmeto.keretaapi.TiketTabActivity;
import com.ralmeto.keretaapi.database.AppDatabase;
import com.ralmeto.keretaapi.gson.gSonDiagnostic;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    public static int hoursBetween(Date start, Date end) {

        try {
            long diff = end.getTime() - start.getTime();
            // Integer division truncates toward zero, so 90 minutes gives 1 and minus 90 minutes
            // gives -1; a null date throws a NullPointerException, which the catch turns into -1.
            long diffHours = diff / (60 * 60 * 1000);

            return (int) diffHours;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Counts calendar-day boundaries rather than elapsed 24-hour spans: both dates are moved to
     * local midnight, then the start is stepped one day at a time until it reaches the end, so
     * 23:00 one day to 01:00 the next counts 1. An end on or before the start's day returns 0, and
     * the loop runs once per day in between.
     */
    public static long daysBetween(Date startDate, Date endDate) {
        Calendar sDate = startOfDay(startDate);
        Calendar eDate = startOfDay(endDate);

        long daysBetween = 0;
        while (sDate.before(eDate)) {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * Returns a new Calendar in the default time zone set to 00:00:00.000 of the given date, so
     * the time of day never affects daysBetween.
     */
    private static Calendar startOfDay(Date input) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(input);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime (Date date) {

        // A new formatter is built on each call because SimpleDateFormat keeps parse state and is
        // not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(date);
    }

    public static String formatPrice (Double price) {

        // Groups thousands and keeps at most three decimals without forced zeros, so 150000.0
        // prints as 150,000 and 1234.5 as 1,234.5, using the default locale's separators.
        DecimalFormat df = new DecimalFormat("###,###,###.###");
        return AppConfig.currency + " " + df.format(price);
    }

    public static void showLongToast (Context context, String message) {

        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast (Context context, String message) {

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The int overloads take a string resource id and resolve it through the context, so the value
     * must be a valid resource id or getString throws.
     */
    public static void showLongToast (Context context, int message) {

        Toast.makeText(context, context.getString(message), Toast.LENGTH_LONG).show();
    }

    /**
     * Behaves the same as the String overload of showLongToast.
     */
    public static void showLongMessageToast (Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast (Context context, int message) {

        Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT).show();
    }

    public static String formatDate (Date date) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The output has the same date-only shape that toShortDate and parseDate expect as input.
        return dateFormat.format(date);
    }

    public static int daysDifference (Date date1, Date date2) {

        // Elapsed milliseconds are divided by one day and truncated, so 47 hours counts as 1 and a
        // date2 earlier than date1 gives a negative count; unlike daysBetween, this ignores
        // calendar midnights.
        return (int) ((date2.getTime() - date1.getTime()) / (1000 * 60 * 60 * 24));
    }

    public static Date toDate (Long timestamp) {
        // The Long is unboxed here, so a null timestamp throws.
        return new Date(timestamp);
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatLongDate (Date date) {

        // EEEE gives the full weekday name and MMM the short month name, both in the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd-MMM-yyyy");
        return sdf.format(date);
    }

    /**
     * Maps a passenger type code to a title: 0 is Mr, 1 is Mrs, 2 is Ms. Any other code yields an
     * empty string, so callers can concatenate the result without a null check.
     */
    public static String getSalutation (int type) {

        String result;

        switch (type) {

            case 0:
                result = "Mr";
                break;
            case 1:
                result = "Mrs";
                break;
            case 2:
                result = "Ms";
                break;

            default:
                result = "";
                break;
        }

        return  result;
    }

    /**
     * This two-title variant maps 1 to Ms rather than Mrs, and code 2 falls to the empty default.
     */
    public static String getShortSalutation (int type) {

        String result;

        switch (type) {

            case 0:
                result = "Mr";
                break;
            case 1:
                result = "Ms";
                break;

            default:
                result = "";
                break;
        }

        return  result;
    }

    /**
     * Inspects an API diagnostic and, when the server rejects the session token, logs the user out
     * and restarts TiketTabActivity; a null response or status "200" leaves preferences untouched.
     */
    public static void handleTokenResponse(gSonDiagnostic response, Context context) {
        try {

            // Writes go to the app's named preference file from R.string.pref_key, not the default
            // preferences that the dialog helpers use.
            SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            if (response == null) {
                return;
            }
            try {
                // Only status "403" with one of the two messages, compared case-insensitively,
                // counts as a bad token; other statuses just log. A null status throws into the
                // inner catch below, which also clears the session.
                if (response.status.equals("200")) { return; }
                else if (response.status.equals("403") && response.error_msgs.equalsIgnoreCase("you need secretkey or token") ||
                        (response.status.equals("403") && response.error_msgs.equalsIgnoreCase("wrong token"))){

                    // Clears both token keys and the login flag and drops the saved email; commit
                    // writes synchronously, so the restarted activity already reads the logged-out
                    // state.
                    editor.putString("OldToken", "");
                    editor.putString("Token", "");
                    editor.putBoolean("status_login", false);
                    editor.remove("emailLoginAddress");

                    editor.commit();

                    // An empty server message falls back to the localized token-expired text.
                    if(response.error_msgs.equals("")){

                        showLongToast(context, R.string.err_tokenExpired);
                    }else{

                        showLongToast(context, response.error_msgs);
                    }

                    Intent intent = new Intent(context.getApplicationContext(), TiketTabActivity.class);
                    // NEW_TASK lets a non-activity context start the activity, and CLEAR_TOP
                    // finishes any activities above an existing TiketTabActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);

                    Logger.debug("zz", "TOKEN SALAH!!!");
                } else {
                    Logger.debug("zz", "TOKEN BENAR!!!");
                }
            } catch (Exception e) {
                e.printStackTrace();

                // Performs the same reset as the 403 branch, except that status_login is not
                // written here.
                editor.putString("OldToken", "");
                editor.putString("Token", "");
                editor.remove("emailLoginAddress");

                editor.commit();
                showLongToast(context, response.error_msgs);

                Intent intent = new Intent(context.getApplicationContext(), TiketTabActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts "yyyy-MM-dd HH:mm:ss" text into the long weekday form used by formatLongDate; text
     * that fails to parse comes back unchanged. SimpleDateFormat is lenient by default, so
     * out-of-range fields roll over instead of failing.
     */
    public static String toFullDateString (String dateString) {

        String result = dateString;
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat df2 = new SimpleDateFormat("EEEE, dd-MMM-yyyy");

        try {
            result = df2.format(df1.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Keeps only hours and minutes, so a time part of 14:05:30 becomes "14:05"; unparseable input
     * is returned as given.
     */
    public static String toTimeOnly (String dateString) {

        String result = dateString;
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");

        try {
            result = df2.format(df1.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Looks up the display label by position: the index of the matching code in
     * AppConfig.ticketClasses picks the entry with the same index in R.array.tiket_kelas, so the
     * two lists must stay in the same order. The input is lower-cased before comparing, so only
     * lower-case codes in ticketClasses can match. No match falls back to the first label, and a
     * null ticketClass throws.
     */
    public static CharSequence getTicketClassName(String ticketClass, Context context) {

        int i = 0;
        for (String classCode : AppConfig.ticketClasses) {

            if (ticketClass.toLowerCase().equals(classCode)) {

                return context.getResources().getStringArray(R.array.tiket_kelas)[i];
            }

            i++;
        }

        return context.getResources().getStringArray(R.array.tiket_kelas)[0];
    }

    /**
     * Input with a trailing time still parses, because parse(String) stops reading after the date
     * fields; EEE and MMM give short weekday and month names.
     */
    public static String toShortDate (String dateString) {

        String result = dateString;
        SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat df2 = new SimpleDateFormat("EEE, dd MMM yyyy");

        try {
            result = df2.format(df1.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Makes the view a square of size dp per side with the same margin on all four sides; the
     * params are LinearLayout's, so the parent must be a LinearLayout for them to apply.
     */
    public static void setViewSizeAndMargin(View mView, Context mContext, int size, int margin) {

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(mContext, size), AppUtils.dpToPx(mContext, size));
        params.setMargins(AppUtils.dpToPx(mContext, margin), AppUtils.dpToPx(mContext, margin), AppUtils.dpToPx(mContext, margin), AppUtils.dpToPx(mContext, margin));
        mView.setLayoutParams(params);
    }

    public static int dpToPx(Context mContext, int dp) {

        float density = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 15 dp at density 1.5 is 22.5,
        // which becomes 23.
        return (int) (dp * density + 0.5);
    }

    @SuppressLint("SimpleDateFormat")
    public static Date parseDate(String dateStr) {

        // The Calendar round trip returns the same instant as the parse result; null comes back
        // when dateStr is null or does not parse.
        Calendar c = Calendar.getInstance();
        Date departureDate = null;

        try {

            c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(dateStr));
            departureDate = c.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return departureDate;
    }

    /**
     * Launches the app with package "indonesia.flight" or, if that fails, opens a store search for
     * that name.
     */
    private static void openFlightApp(Context context) {

        try {

            PackageManager pm = context.getPackageManager();
            // Throws NameNotFoundException when the package is not installed, which sends control
            // to the store fallback.
            pm.getPackageInfo("indonesia.flight", 0);

            Intent i = new Intent(Intent.ACTION_MAIN);
            // The leading dot in ".TiketTabActivity" is resolved against the package name, giving
            // that package's TiketTabActivity.
            i.setComponent(ComponentName.unflattenFromString("indonesia.flight"+"/.TiketTabActivity"));
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

        } catch (Exception e) {

            Intent goToMarket = new Intent(Intent.ACTION_VIEW);
            goToMarket.setData(Uri.parse("market://search?q=indonesia.flight"));
            context.startActivity(goToMarket);
        }
    }

    /**
     * Offers to open the companion flight app unless the user ticked the skip box earlier; the
     * flag is read from the default preferences.
     */
    public static void showDirectHotelDialog(final Context context) {

        boolean dontShowHotel = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("directHotelNotShowing", false);

        if (!dontShowHotel) {

            AlertDialog alert = new AlertDialog.Builder(context).create();
            LayoutInflater adbInflater = LayoutInflater.from(context);
            View eulaLayout = adbInflater.inflate(R.layout.dialog_start_hotel, null);
            TextView tv = (TextView) eulaLayout.findViewById(R.id.textview);
            final CheckBox skipCheckBox = (CheckBox) eulaLayout.findViewById(R.id.skip);
            tv.setText(Html.fromHtml(context.getString(R.string.direct_booking_hotel)));
            alert.setView(eulaLayout);
            alert.setTitle("Indonesia Flight");
            alert.setIcon(R.drawable.ic_launcher_flight);
            // Outside touches do not dismiss the dialog, so the flag is saved only through one of
            // the two buttons; a back press closes it without saving.
            alert.setCanceledOnTouchOutside(false);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    // Both buttons store the checkbox state, so leaving it unticked keeps the
                    // dialog coming on later calls; only OK goes on to launch or search for the
                    // flight app.
                    boolean checkBoxResult = skipCheckBox.isChecked();

                    SharedPreferences.Editor Ed = (android.preference.PreferenceManager.getDefaultSharedPreferences(context)).edit();
                    Ed.putBoolean("directHotelNotShowing", checkBoxResult);
                    Ed.commit();

                    openFlightApp(context);
                }
            });

            alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    boolean checkBoxResult = skipCheckBox.isChecked();

                    SharedPreferences.Editor Ed = (android.preference.PreferenceManager.getDefaultSharedPreferences(context)).edit();
                    Ed.putBoolean("directHotelNotShowing", checkBoxResult);
                    Ed.commit();
                }
            });
            alert.show();
        }
    }

    /**
     * Shows the social links dialog on every call after the first, until the user picks the "no"
     * button. The first call only raises directSocialCount from 0 to 1 and returns. The remind
     * button writes false, which keeps the dialog active, and the no button writes true, which
     * stops it for good. Both buttons share the one editor created at the top.
     */
    public static void showSocialDialog(final FragmentActivity activity) {

        boolean dontShowAgain;
        int appLaunchCount;

        //Get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor editor = prefs.edit();
        dontShowAgain = prefs.getBoolean("directSocial", false);
        appLaunchCount = prefs.getInt("directSocialCount", 0);

        if(!dontShowAgain) {

            if (appLaunchCount < 1) {

                appLaunchCount++;
                editor.putInt("directSocialCount", appLaunchCount);
                editor.commit();
            } else {

                final AlertDialog dialog = new AlertDialog.Builder(activity).create();

                dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.dialog_rate_remind), new DialogInterface.OnClickListener() {
                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void onClick(DialogInterface Dialog, int which) {

                        editor.putBoolean("directSocial", false);
                        editor.commit();
                        dialog.dismiss();
                    }
                });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.dialog_rate_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface Dialog, int which) {

                        editor.putBoolean("directSocial", true);
                        editor.commit();
                        dialog.dismiss();
                    }
                });

                LayoutInflater adbInflater = LayoutInflater.from(activity);
                View eulaLayout = adbInflater.inflate(R.layout.dialog_social, null);
                ImageView imageViewFB = (ImageView) eulaLayout.findViewById(R.id.imageViewFB);
                ImageView imageViewTwitter = (ImageView) eulaLayout.findViewById(R.id.imageViewTwitter);

                dialog.setView(eulaLayout);
                dialog.setTitle("Tiket Kereta API");
                dialog.setIcon(R.drawable.ic_launcher);
                dialog.setCanceledOnTouchOutside(false);

                imageViewFB.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent intent;
                        try {

                            // The Facebook app URI is used only when com.facebook.katana is
                            // installed; otherwise the check throws and the browser page is used.
                            PackageManager pm = activity.getPackageManager();
                            pm.getPackageInfo("com.facebook.katana", 0);

                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001"));
                        } catch (Exception e) {

                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleApp"));
                        }
                        activity.startActivity(intent);
                    }
                });

                imageViewTwitter.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        try {
                            // There is no install check here: startActivity throws when nothing
                            // handles the twitter scheme, and the catch falls back to the web
                            // profile. NEW_TASK is required because the start goes through the
                            // Application context.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=exampleapp"));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.getApplication().startActivity(i);
                        } catch (Exception e) {

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/exampleapp"));
                            activity.startActivity(intent);
                        }
                    }
                });

                dialog.show();
            }
        }
    }

    /* Shows the rate dialog unless rating is done; returns true if it was shown */
    public static boolean showRateDialog(final Context context) {

        boolean rateDialogShown = false;

        boolean mRateDone;
        mRateDone = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("directRateDone", false);

        if (!mRateDone) {

            rateDialogShown = true;

            final AlertDialog dialog = new AlertDialog.Builder(context).create();

            LayoutInflater adbInflater = LayoutInflater.from(context);
            View eulaLayout = adbInflater.inflate(R.layout.dialog_rate, null);
            Button btnRateNow = (Button) eulaLayout.findViewById(R.id.btnRateNow);
            Button btnRemind = (Button) eulaLayout.findViewById(R.id.btnRemind);
            Button btnNo = (Button) eulaLayout.findViewById(R.id.btnNo);

            dialog.setView(eulaLayout);
            dialog.setTitle("Rate Tiket Kereta API");
            dialog.setIcon(R.drawable.ic_launcher);
            dialog.setCanceledOnTouchOutside(false);

            btnRateNow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The done flag is written only after startActivity returns, so if no store
                    // app handles the market link, the exception skips the write and the dialog
                    // stays open.
                    try {
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(goToMarket);
                        SharedPreferences.Editor Ed = (PreferenceManager.getDefaultSharedPreferences(context)).edit();
                        Ed.putBoolean("directRateDone", true);
                        Ed.commit();
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Declining marks rating as done, just like rating does, so the dialog does
                    // not return.
                    SharedPreferences.Editor Ed = (PreferenceManager.getDefaultSharedPreferences(context)).edit();
                    Ed.putBoolean("directRateDone", true);
                    Ed.commit();
                    dialog.dismiss();
                }
            });

            btnRemind.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Remind writes false, the same as the default, so the next showRateDialog
                    // call shows the dialog again.
                    SharedPreferences.Editor Ed = (PreferenceManager.getDefaultSharedPreferences(context)).edit();
                    Ed.putBoolean("directRateDone", false);
                    Ed.commit();
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

        return rateDialogShown;
    }

    /**
     * Upper-cases only the first character and leaves the rest as is, so "jakarta" becomes
     * "Jakarta"; null or empty input gives "".
     */
    public static String capitalize (String str) {

        if (str == null || str.length() == 0) {
            return "";
        }

        char first = str.charAt(0);

        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    public static String formatNegativePrice (Double price) {

        DecimalFormat df = new DecimalFormat("###,###,###.###");
        // The minus sign sits between the currency and the number, so the amount should be passed
        // as a positive magnitude: 5000 gives the currency followed by " -5,000".
        return AppConfig.currency + " -" + df.format(price);
    }

    public static void showOkDialog(Activity activity, String message) {

        // The empty listener leaves dismissal to the dialog's own button handling.
        showDialog(activity, message, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {}
        });
    }

    public static void showDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {

        try {
            AlertDialog alert = new AlertDialog.Builder(activity).create();
            // A back press cancels the dialog but outside touches do not; exceptions while
            // showing, such as a window error when the activity is finishing, are only printed.
            alert.setCanceledOnTouchOutside(false);
            alert.setCancelable(true);
            alert.setMessage(message);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", listener);
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. For a user-recoverable error it also
     * shows Google's resolution dialog, whose result returns to the activity under request code
     * 9000; other errors are only logged, and both paths return false.
     */
    public static boolean checkPlayServices(Activity activity) {

        boolean success = true;
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        if (resultCode != ConnectionResult.SUCCESS) {

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {

                Logger.debug("zz", "This device is not supported.");
            }

            success = false;
        }

        return success;
    }

    /**
     * The file name is the date and time, such as 2026-12-17_01-52-10, plus ".jpg": shared storage
     * takes no colons. Catching Throwable also covers an OutOfMemoryError while copying the bitmap.
     */
    @SuppressLint("SimpleDateFormat")
    public static void takeScreenshot(Activity activity, LinearLayout layout) {

        Date now = new Date();
        CharSequence name = android.text.format.DateFormat.format("yyyy-MM-dd_hh-mm-ss", now);

        try {

            // Saves under an "Indonesia Flight" folder at the external storage root; mkdirs
            // returning false because the folder already exists does not stop the save.
            File dir = new File (Environment.getExternalStorageDirectory().toString() + "/Indonesia Flight");
            dir.mkdirs();

            String mPath = Environment.getExternalStorageDirectory().toString() + "/Indonesia Flight/" + name + ".jpg";

            View rootView = activity.getWindow().getDecorView().getRootView();
            rootView.setDrawingCacheEnabled(true);
            // The drawing cache is copied before caching is turned off, because disabling it
            // releases the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
            rootView.setDrawingCacheEnabled(false);

            File imageFile = new File(mPath);
            int quality = 100;
            // try-with-resources closes the stream even if compression throws; quality 100 is the
            // JPEG maximum.
            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            }

            try {

                // Asks the media scanner to index the new file so gallery apps can list it; the
                // completion callback does nothing.
                MediaScannerConnection.scanFile(activity, new String[] { mPath }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The confirmation appears only after the file has been written; any earlier failure
            // skips it and is only printed.
            showOkDialog(activity, activity.getString(R.string.fragment_scan_qrcode_screenshot_save));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Capitalizes each space-separated word and lower-cases the rest of it, keeping the original
     * spacing; null input stays null.
     */
    public static String toTitleCase(String givenString) {

        String str = null;

        if (givenString == null) {
            str = null;
        } else {

            String[] arr = givenString.split(" ");
            StringBuilder sb = new StringBuilder(givenString.length());

            for (int i = 0; i < arr.length; i++) {

                String s = arr[i];

                if (!s.isEmpty()) {
                    sb.append(s.substring(0, 1).toUpperCase());
                    sb.append(s.substring(1).toLowerCase());
                }

                // A space is appended after each piece until the builder reaches the input's
                // length, which restores every separator: "hello  world" splits into "hello", ""
                // and "world", and the empty piece still adds its space, giving "Hello  World".
                // Trailing spaces, which split drops, are restored the same way.
                if (sb.length() != givenString.length()) {
                    sb.append(" ");
                }
            }

            str = sb.toString();
        }

        return str;
    }

    public static boolean isValidEmail(String target) {

        Pattern pattern;
        Matcher matcher;
        // Requires a local part of letters, digits, underscores or hyphens in dot-separated runs,
        // a domain of letters and digits in dot-separated labels, and a final label of at least
        // two letters. The pattern is recompiled on every call, and a null target throws.
        String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(target);

        return matcher.matches();
    }

    @SuppressLint("SimpleDateFormat")
    public static Date parseDateTime(String dateStr) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            // Unlike the string converters, failure here returns null rather than the input.
            return format.parse(dateStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void saveRecord (Context context, String email, int type, String orderId) {

        // Each record helper opens a new AppDatabase on the given context.
        AppDatabase db = new AppDatabase(context);
        db.insertOrder(email, type, orderId);

    }

    public static void deleteRecord (Context context, String orderId) {

        AppDatabase db = new AppDatabase(context);
        db.deleteOrder(orderId);
    }

    /* log the result of the database write */
    public static void logInsertResult (Context context, String orderId, String outputJson) {

        AppDatabase db = new AppDatabase(context);
        // Logs the value returned by updateOrderOutputJson so the outcome of the write shows in
        // the debug log.
        Logger.debug("zz", "Inser DB Status : " + db.updateOrderOutputJson(orderId, outputJson));

    }

    public static void loadImage (Context context, String url, ImageView imageView) {

        ImageLoader imageLoader = ImageLoader.getInstance();
        // Shows banner_bg while loading, for an empty URI and on failure, and caches in memory and
        // on disk; RGB_565 uses half the memory per pixel of ARGB_8888 but has no alpha.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.banner_bg)
                .showImageForEmptyUri(R.drawable.banner_bg)
                .showImageOnFail(R.drawable.banner_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The singleton must be initialized before displayImage is called; this runs with the
        // default configuration on every call.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        imageLoader.displayImage(url, imageView, options);
    }
}
