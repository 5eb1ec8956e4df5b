/*
 * Shows one merchant promo that arrives as fragment arguments, and lets the user redeem it or
 * share it. The order is fixed: newInstance stores the code and the promo, onCreateView binds the
 * views, and onActivityCreated builds the image options and dialogs, reads the arguments and calls
 * showPromo to fill the screen. Redeeming posts to the promo's url in a background task and then
 * adds a result fragment on top. Sharing loads the promo image off the main thread and hands text
 * plus an image uri to the system chooser. Both tasks read merchantData, imageLoader and the
 * dialogs held in fields.
 */
package com.ralmeto.keretaapi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralmeto.keretaapi.gson.gSonGetMerchantPromo;
import com.ralmeto.keretaapi.gson.gSonPostMerchantPromoRedeem;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.HtmlTagHandler;
import com.ralmeto.keretaapi.util.Logger;
import com.ralmeto.keretaapi.util.SystemHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment to show QR Code promo detail description and product
 */
public class QRCodePromoDetailFragment extends Fragment {
    /**
     * Set in onActivityCreated by casting the host activity, so the host must be a QRCodeActivity;
     * used for analytics, toasts and the request language code.
     */
    private QRCodeActivity qrActivity;

    private ImageView imageView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView termsHeaderView;
    private TextView termsView;
    private TextView howToHeaderView;
    private TextView howToView;
    private Button redeemButton;

    private LinearLayout redeemButtonLayout;
    /**
     * Holds the last redeem task so a new confirmation can cancel the one still running.
     */
    private RedeemPromoTask redeemTask;

    private String qrCode = "";
    private gSonGetMerchantPromo merchantData;
    /**
     * Created fresh by each showLoadingDialog call; dismissLoadingDialog checks it for null, since
     * it stays null until the first redeem.
     */
    private AlertDialog loadingDialog = null;

    private ScrollView scrollView;
    private RelativeLayout parentLayout;

    /**
     * Indeterminate and not cancelable; the share task shows it in onPreExecute and dismisses it
     * when the share text is ready.
     */
    private ProgressDialog progressDialog;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in onActivityCreated, so showPromo and the share task only work after that point;
     * every loading, empty and failed state falls back to the banner drawable.
     */
    private DisplayImageOptions imageOptions;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scan_qr_promo_detail, container, false);

        bindViews(rootView);

        // Keep the scroll content clear of the redeem button bar once its height is known
        rootView.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug("zz", "Tinggi layout : " + redeemButtonLayout.getHeight());
                scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop(), scrollView.getPaddingRight(), AppUtils.dpToPx(getContext(), 20) + redeemButtonLayout.getHeight());
            }
        });

        return rootView;
    }

    /**
     * The keys "codeQR" and "merchantData" must match the ones onActivityCreated reads back. The
     * promo is stored as a Parcelable, so it survives re-creation of the fragment.
     */
    public static QRCodePromoDetailFragment newInstance(String code, gSonGetMerchantPromo promoData) {
        QRCodePromoDetailFragment fragment = new QRCodePromoDetailFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("codeQR", code);
        bundle.putParcelable("merchantData", promoData);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Must run before showPromo and the posted padding runnable, which use these fields without
     * null checks.
     */
    private void bindViews(View layoutView) {
        imageView = (ImageView) layoutView.findViewById(R.id.imgView);
        titleView = (TextView) layoutView.findViewById(R.id.textViewTitle);
        descriptionView = (TextView) layoutView.findViewById(R.id.textViewDescription);
        termsHeaderView = (TextView) layoutView.findViewById(R.id.textViewSKHeader);
        termsView = (TextView) layoutView.findViewById(R.id.textViewSK);
        howToHeaderView = (TextView) layoutView.findViewById(R.id.textViewHWHeader);
        howToView = (TextView) layoutView.findViewById(R.id.textViewHW);
        redeemButton = (Button) layoutView.findViewById(R.id.buttonRedeem);
        redeemButtonLayout = (LinearLayout) layoutView.findViewById(R.id.linearLayoutButtonRedeem);
        parentLayout = (RelativeLayout) layoutView.findViewById(R.id.parentLayout);
        scrollView = (ScrollView) layoutView.findViewById(R.id.scrollViewItem);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.qrActivity = (QRCodeActivity) getActivity();
        qrActivity.analytics.trackScreen("/QRCodePromoDetailFragment");

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Loading...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // RGB_565 stores two bytes per pixel instead of four, which halves the memory for the
        // cached banners. Both memory and disk caching let the share task's loadImageSync reuse
        // the image already shown.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.banner_bg)
                .showImageForEmptyUri(R.drawable.banner_bg)
                .showImageOnFail(R.drawable.banner_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

        // Arguments are read here and not in onCreate, so the views bound in onCreateView already
        // exist when showPromo fills them.
        Bundle args = getArguments();
        qrCode = args.getString("codeQR");
        merchantData = args.getParcelable("merchantData");

        showPromo(merchantData);
    }

    /**
     * Each text section hides itself when its field is null. The terms and how-to sections also
     * hide their headers, so no empty heading is left on screen.
     */
    private void showPromo(gSonGetMerchantPromo merchantData) {
        // With no promo there is nothing to show: the fragment pops the back stack when it has an
        // entry. With an empty back stack the screen stays unfilled.
        if (merchantData == null || merchantData.result == null) {
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
        } else {
            final gSonGetMerchantPromo.Result result = merchantData.result;
            if (result.image != null) {
                imageLoader.displayImage(result.image, imageView, imageOptions);
            }

            if (result.promo_name != null) {
                titleView.setText(result.promo_name);
            }

            if (result.description != null) {
                // The description, terms and how-to texts are HTML, rendered with the app's tag
                // handler for tags that Html.fromHtml does not handle itself.
                descriptionView.setText(Html.fromHtml(result.description, null, new HtmlTagHandler()));
            } else {
                descriptionView.setVisibility(View.GONE);
            }

            if (result.terms_condition != null) {
                termsHeaderView.setVisibility(View.VISIBLE);
                termsView.setText(Html.fromHtml(result.terms_condition, null, new HtmlTagHandler()));
            } else {
                termsHeaderView.setVisibility(View.GONE);
                termsView.setVisibility(View.GONE);
            }

            if (result.how_to_use != null) {
                howToHeaderView.setVisibility(View.VISIBLE);
                howToView.setText(Html.fromHtml(result.how_to_use, null, new HtmlTagHandler()));
            } else {
                howToHeaderView.setVisibility(View.GONE);
                howToView.setVisibility(View.GONE);
            }

            // Only type "exist" (any case) with isAvailable == 1 gets a working button, and the
            // return skips the disabling below. A null type counts as "exist", as it does in the
            // scan screen that opened this one.
            if ((merchantData.result.type == null || merchantData.result.type.equalsIgnoreCase("exist")) && merchantData.result.isAvailable == 1) {
                redeemButtonLayout.setVisibility(View.VISIBLE);
                redeemButton.setEnabled(true);
                redeemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        qrActivity.analytics.trackEvent("Click", "Button", "QRCodeRedeem");

                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle(R.string.fragment_scan_qrcode_detail_warning_dialog_header)
                                .setMessage(R.string.fragment_scan_qrcode_detail_warning_dialog)
                                .setPositiveButton(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_YES, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // A cancelled AsyncTask gets onCancelled instead of
                                        // onPostExecute, so only the newest request shows a result
                                        // or dismisses the dialog.
                                        if (redeemTask != null) { redeemTask.cancel(true); }
                                        redeemTask = new RedeemPromoTask();
                                        // The url and the public id become param[0] and param[1]
                                        // in redeemPromo, so their order matters.
                                        redeemTask.execute(new String[]{result.url, result.promo_public_id});
                                        qrActivity.analytics.trackEvent("Click", "Button", "QRCodeRedeemYes");
                                    }
                                }).setNegativeButton(R.string.Tiket_DETAIL_ORDER_DIALOG_CONFIRM_DELETE_NO, null).show();
                    }
                });
                return;
            }

            // When the promo is not redeemable, the bar stays visible but its button is disabled
            // and has no listener, so a listener left from an earlier call cannot fire.
            redeemButtonLayout.setVisibility(View.VISIBLE);
            redeemButton.setEnabled(false);
            redeemButton.setOnClickListener(null);


            if ("overfortoday".equalsIgnoreCase(merchantData.result.type)) {

            } else if ("over".equalsIgnoreCase(merchantData.result.type)) {

            }
        }
    }


    private void showToast(String message) {
        AppUtils.showLongToast(qrActivity, message);
    }


    /**
     * This transaction is not put on the back stack, unlike showMessageFragment's, so Back does
     * not step off the product fragment through the stack.
     */
    private void showProductFragment(gSonPostMerchantPromoRedeem.Result result) {
        QRCodeRedeemFragment productPromoFragment = QRCodeRedeemFragment.newProductInstance(result.product_name, result.product_image, result.merchant_code);
        FragmentTransaction transac = getActivity().getSupportFragmentManager().beginTransaction();
        transac.add(R.id.main_frame_layout, productPromoFragment);
        transac.commit();
    }

    /**
     * On the back stack under its class name, so Back removes the message and shows this detail
     * screen again.
     */
    private void showMessageFragment(String msgTitle, String message) {
        QRCodeRedeemFragment messageFragment = QRCodeRedeemFragment.newErrorInstance(msgTitle, message);
        FragmentTransaction transac = getActivity().getSupportFragmentManager().beginTransaction();
        transac.add(R.id.main_frame_layout, messageFragment);
        transac.addToBackStack(messageFragment.getClass().getName());
        transac.commit();
    }


    /**
     * Uses the custom loading layout and blocks both outside touches and Back, so only
     * dismissLoadingDialog closes it. Any inflate or show failure is only logged, and
     * loadingDialog may then stay null.
     */
    private void showLoadingDialog(String message) {
        try {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View myView = inflater
                    .inflate(R.layout.dialog_loading, null);

            TextView textView = (TextView) myView.findViewById(R.id.textview);
            textView.setText(message);

            ProgressBar progressbar = (ProgressBar) myView.findViewById(R.id.progressBar1);
            progressbar.setVisibility(View.VISIBLE);

            loadingDialog = new AlertDialog.Builder(getContext()).create();
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
            loadingDialog.setView(myView);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Dismiss Loading Dialog;
    private void dismissLoadingDialog() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * With no bitmap the intent is plain text. With one, the saved image uri goes in EXTRA_STREAM,
     * and the read-grant flag lets the chosen app open a file provider uri.
     */
    public void shareContent(String shareText, Bitmap shareBitmap) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        if (shareBitmap == null) {
            shareIntent.setType("text/plain");
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, saveBitmap(getContext(), shareBitmap));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("*/*");
        }

        startActivity(Intent.createChooser(shareIntent, "Share With"));
    }

    /**
     * With storage permission the image goes into the media store. Without it, the image is
     * written under the app's own external DCIM folder and given as the file provider's content
     * uri, which the receiving app may read. The current time in milliseconds names the file so
     * repeated shares don't collide. Any exception is only logged; when nothing was saved, or the
     * media store gave no uri, null is returned and the share carries the text alone.
     */
    private Uri saveBitmap(Context mContext, Bitmap mBitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = null;
        try {
            if(hasStoragePermission()) {
                path = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), mBitmap, "" + System.currentTimeMillis(), null);
            } else {
                File photo = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DCIM), System.currentTimeMillis()+".png");
                OutputStream os = new BufferedOutputStream(new FileOutputStream(photo));
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
                path = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", photo).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.debug("zz", "Image store in : " + path);
        return path == null ? null : Uri.parse(path);
    }


    /**
     * Below Android M, permissions are granted at install time, so the answer is always true
     * there.
     */
    public boolean hasStoragePermission(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            MenuItem shareItem = menu.addSubMenu(0, 99, 1, "Refresh").setIcon(R.drawable.ic_share).getItem();
        } else {
            MenuItem shareItem = menu.addSubMenu(0, 99, 1, "Refresh").setIcon(R.drawable.ic_share).getItem();
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 99:
                qrActivity.analytics.trackEvent("Click", "Button", "SharePromoQR");
                // A new task is made on each click because an AsyncTask runs only once, and a
                // fresh task also starts with an empty promoText.
                new SharePromoTask().execute(new String[0]);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Raw AsyncTask; the String array passed to execute arrives as Object[] and is cast back. The
     * result returned is always null, and shareResult works from the promoText and promoImage
     * fields.
     */
    class SharePromoTask extends AsyncTask {
        String promoText = "";
        Bitmap promoImage = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(Object o) {
            shareResult((String)o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return buildShareText((String[]) params);
        }

        /**
         * The text is built as the upper-cased name, then the description with its HTML tags
         * removed, each followed by a blank line, then a fixed availability line. For example, a
         * promo named "Diskon" with description "<b>50%</b>" gives "DISKON", a blank line, "50%",
         * a blank line, then that line.
         */
        protected String buildShareText(String ... param) {
            try {
                if (merchantData == null) {
                    return null;
                }

                gSonGetMerchantPromo.Result promoItem = merchantData.result;
                // A null result throws here before anything is appended; the outer catch logs it
                // and the share goes out with empty text.
                if(promoItem.promo_name != null && !promoItem.promo_name.isEmpty()) {
                    promoText += promoItem.promo_name.toUpperCase() + "\n\n";
                }

                if(promoItem.description != null && !promoItem.description.isEmpty()) {
                    promoText += Html.fromHtml(promoItem.description).toString() + "\n\n";
                }

                promoText += "Available On Sample Travel : http://download.sampletravel.example";

                try {
                    // A null or empty image url ends the method early, so promoImage stays null
                    // and shareContent sends plain text.
                    if(promoItem.image == null) {
                        return null;
                    } else {
                        if(promoItem.image.isEmpty()) {
                            return null;
                        }
                    }

                    // Loads synchronously, which is allowed only because this runs on the
                    // background thread; a failed load is only logged and leaves promoImage null.
                    promoImage = imageLoader.loadImageSync(promoItem.image, imageOptions);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread from onPostExecute, so it can dismiss the dialog and start the
         * chooser activity.
         */
        protected void shareResult(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            shareContent(promoText, promoImage);
        }
    }

    /**
     * Keeps the parsed response in a field, and showRedeemResult reads it; the value
     * doInBackground returns is always null.
     */
    class RedeemPromoTask extends AsyncTask {
        /**
         * Starts as an empty instance, so when the request throws before parsing, showRedeemResult
         * still gets a non-null object to check.
         */
        gSonPostMerchantPromoRedeem redeemResponse = new gSonPostMerchantPromoRedeem();
        String responseBody;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingDialog("Loading....");
        }

        @Override
        protected void onPostExecute(Object o) {
            showRedeemResult((String)o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return redeemPromo((String[]) params);
        }

        protected String redeemPromo(String ...param)  {
            try {
                String url = param[0];
                HttpRequestClient httpClient = new HttpRequestClient(param[0], getActivity());
                Map<String, String> params = new HashMap<>();
                String uuid = "";
                try{
                    // If reading ANDROID_ID throws, uuid keeps its initial value and the request
                    // is still sent.
                    uuid = Settings.Secure.getString(getActivity().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                } catch (Exception e) {  }

                // The body is built by string concatenation with device_id, promo_id, a fixed
                // android platform and the device name.
                String jsonBody = "{\"device_id\":\""+uuid+"\",\"promo_id\":\""+param[1]+"\", \"platform\":\"android\", \"device_name\" : \""+ SystemHelper.getDeviceName() +"\"   }";

                Map<String,String> aHeaders = new HashMap<>();
                // The server receives the activity's language code, so the messages it returns fit
                // the user's language.
                aHeaders.put("accept-language", qrActivity.getLanguageCode());
                httpClient.setHeaders(aHeaders);
                responseBody = httpClient.postBody("", jsonBody, true);
                // Gson returns null for a null response body, which showRedeemResult reports as a
                // connection error.
                redeemResponse = new com.google.gson.Gson().fromJson(responseBody, gSonPostMerchantPromoRedeem.class );
            } catch (Exception e ) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * On success, a type that is null or "exist" opens the product fragment, and "claimed",
         * "overfortoday" and "over" open a message fragment titled with the type; any other type
         * shows nothing. Any non-success status shows the top-level message with no title. A null
         * status throws, and the catch shows the connection error toast.
         */
        protected void showRedeemResult(String o) {
            super.onPostExecute(o);
            // The dialog is dismissed before any branch, so no outcome, including an exception,
            // leaves the screen blocked.
            dismissLoadingDialog();

            try {
                if(redeemResponse == null || redeemResponse.result == null) {
                    showToast(QRCodePromoDetailFragment.this.getString(R.string.err_connectionError));
                } else {
                    if(redeemResponse.status.equalsIgnoreCase("success")) {
                        if(redeemResponse.result.type != null && !redeemResponse.result.type.equalsIgnoreCase("exist")){
                            switch (redeemResponse.result.type.toLowerCase()) {
                                case "claimed":
                                    showMessageFragment(redeemResponse.result.type, redeemResponse.result.message);
                                    break;
                                case "overfortoday":
                                    showMessageFragment(redeemResponse.result.type, redeemResponse.result.message);
                                    break;
                                case "over" :
                                    showMessageFragment(redeemResponse.result.type, redeemResponse.result.message);
                                    break;
                            }
                        } else {
                            showProductFragment(redeemResponse.result);
                        }
                    } else {
                        showMessageFragment(null, redeemResponse.message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast(QRCodePromoDetailFragment.this.getString(R.string.err_connectionError));
            }
        }
    }
}
