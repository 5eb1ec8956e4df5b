/*
 * Shows one promo, received as the Parcelable "detail_promo" extra, and lets the user copy its
 * code and share it. onCreate binds the views, builds the image options, initialises the shared
 * ImageLoader and prepares a progress dialog before bindPromo fills the screen. A promo whose
 * product list holds anything other than "train" gets the flight colours and a store link, with
 * its code and terms hidden. Copying the code stores it under "PromoCode", which PromoActivity
 * keeps only while a current banner carries it. The Share menu item runs ShareImageTask, which
 * builds the text and loads the image off the UI thread, then shareContent sends them through an
 * ACTION_SEND chooser.
 */
package com.ralmeto.keretaapi;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralmeto.keretaapi.gson.gSonBannerData;
import com.ralmeto.keretaapi.util.CustomImageViewFillWidth;
import com.ralmeto.keretaapi.util.HtmlTagHandler;
import com.ralmeto.keretaapi.util.SystemHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PromoDetailActivity extends BaseActivity {
    TextView titleText;
    TextView termsText;
    TextView nonTrainTermsText;
    TextView promoCodeText;
    TextView descriptionText;
    TextView promoCodeHeader;
    TextView termsHeader;
    TextView nonTrainButton;
    View divider;
    CustomImageViewFillWidth bannerImage;
    LinearLayout promoCodeLayout;
    LinearLayout titleLayout;
    LinearLayout copyIconLayout;
    CardView cardView;
    ImageView checkImage;
    public static String imagesTag = "PromoDetailActivity:Images";
    /**
     * Null when the intent has no "detail_promo" extra; bindPromo and ShareImageTask both check
     * for this.
     */
    gSonBannerData.Datum promo;
    /**
     * url, title and description are set in bindPromo only when the promo has a non-empty url.
     */
    private String url;
    private String description;
    private String title;
    /**
     * Used both for the on-screen banner and for the share image, so both loads go through the
     * same memory and disk cache settings.
     */
    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics.trackScreen("/PromoDetailActivity");
        setContentView(R.layout.activity_promo_detail);
        resetTitle();

        promo = getIntent().getParcelableExtra("detail_promo");
        bindViews();

        // banner_bg is shown while loading, for an empty uri and on failure; RGB_565 stores two
        // bytes per pixel with no alpha channel.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.banner_bg)
                .showImageForEmptyUri(R.drawable.banner_bg).showImageOnFail(R.drawable.banner_bg)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // ImageLoader must be initialised before bindPromo calls displayImage.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.setIndeterminate(true);
        // Not cancelable, so it stays up while the share task runs until handleShareResult
        // dismisses it.
        progressDialog.setCancelable(false);
        bindPromo(promo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // setShowAsAction is used only from Honeycomb onward; older versions just add the item.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Item id 99 is the one onOptionsItemSelected handles as Share.
            menu.addSubMenu(Menu.NONE, 99, Menu.NONE, "Share").setIcon(R.drawable.ic_share).getItem();
        } else {
            MenuItem item = menu.addSubMenu(Menu.NONE, 99, Menu.NONE, "Share").setIcon(R.drawable.ic_share).getItem();
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Only id 99 is handled here; every other item falls through to the superclass.
        switch (item.getItemId()) {
            case 99:
                analytics.trackEvent("Click", "Button", "SharePromoDetail");
                // A new task is created for each click, so each share starts with empty text and
                // no bitmap.
                new ShareImageTask().execute();
                handled = true;
                break;
        }
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void shareContent(String shareText, Bitmap bitmap) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, shareText);
        if (bitmap == null) {
            share.setType("text/plain");
        } else {
            // saveBitmap may return null, in which case the stream extra is null.
            share.putExtra(Intent.EXTRA_STREAM, saveBitmap(getApplicationContext(), bitmap));
            // Lets the receiving app read a content uri that it does not own.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("*/*");
        }
        startActivity(Intent.createChooser(share, "Share With"));
    }

    /**
     * Saves to the media store when the write permission is held. Otherwise it writes to the app's
     * DCIM files dir, named by the current millis, and gives the file provider's content uri for
     * it, which the receiving app may read. If saving fails, null is returned and the share
     * carries the text alone.
     */
    private Uri saveBitmap(Context context, Bitmap image) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = null;
        try {
            if (hasStoragePermission()) {
                // insertImage returns the new image's content uri as a string, or null if the
                // insert fails; the title is the current time in milliseconds.
                path = MediaStore.Images.Media.insertImage(context.getContentResolver(), image, System.currentTimeMillis() + "", null);
            } else {
                File externalDir = getExternalFilesDir(Environment.DIRECTORY_DCIM);
                File file = new File(externalDir, System.currentTimeMillis() + (".png"));
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                // The stream is closed before the uri is built so the data is flushed to the file
                // first.
                outputStream.close();
                // The authority is the package name plus ".fileprovider"; getUriForFile throws if
                // no provider with that authority covers the file, and the catch then leaves path
                // null.
                path = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path == null ? null : Uri.parse(path);
    }

    public boolean hasStoragePermission() {
        // Before Marshmallow, permissions are granted at install time, so no runtime check is
        // made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private void bindPromo(final gSonBannerData.Datum promo) {
        if (promo != null) {
            // Promo details are shown only when every listed product is "train"
            boolean promoIsViewable = true;
            // A null or empty product list leaves the promo viewable.
            if ((promo.product != null) && (promo.product.size() > 0)) {
                for (String product : promo.product) {
                    // The comparison ignores case, and the first product that is not "train" ends
                    // the loop.
                    if (!product.equalsIgnoreCase("train")) {
                        promoIsViewable = false;
                        break;
                    }
                }
            }

            if ((promo.url != null) && (!promo.url.isEmpty())) {
                url = promo.url;
                title = promo.judul;
                description = promo.description_mobile;
            }

            // A null image hides the banner view; an empty string skips loading and leaves the
            // view as laid out.
            if (promo.image == null) {
                bannerImage.setVisibility(View.GONE);
            } else if (!promo.image.isEmpty()) {

                imageLoader.displayImage(promo.image, bannerImage, imageOptions);

            }

            if ((promo.judul == null) || (promo.judul.isEmpty())) {
                titleLayout.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setText(promo.judul.toUpperCase());
            }

            if ((promo.description_mobile == null) || (promo.description_mobile.isEmpty())) {
                descriptionText.setVisibility(View.GONE);
            } else {
                // Html.fromHtml passes tags it does not handle to HtmlTagHandler.
                descriptionText.setText(Html.fromHtml(promo.description_mobile, null, new HtmlTagHandler()));
            }

            // The code is hidden when it is missing or empty, or when the promo is not limited to
            // train.
            if ((promo.promo_code == null) || (promo.promo_code.isEmpty()) || (!promoIsViewable)) {
                promoCodeText.setVisibility(View.GONE);
                promoCodeHeader.setVisibility(View.GONE);
                promoCodeLayout.setVisibility(View.GONE);
            } else {
                promoCodeText.setText(promo.promo_code);
                promoCodeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The code is copied and also saved as "PromoCode", which PromoActivity
                        // checks against the banner list on its next load.
                        SystemHelper.copyToClipboard(getApplicationContext(), promo.promo_code);

                        SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("PromoCode", promo.promo_code);
                        editor.commit();
                        // Starts the swap from the copy icon to the check mark.
                        hideCopyIcon();
                        analytics.trackEvent("Click",
                                "Button", "CopyPromoCode");
                    }
                });
            }

            if ((promo.tanpa_syarat == null) || (promo.tanpa_syarat.isEmpty()) || (!promoIsViewable)) {
                nonTrainTermsText.setVisibility(View.GONE);
            } else {
                nonTrainTermsText.setText(promo.tanpa_syarat);
            }

            if ((promo.syarat_ketentuan == null) || (promo.syarat_ketentuan.isEmpty()) || (!promoIsViewable)) {
                termsText.setVisibility(View.GONE);
                termsHeader.setVisibility(View.GONE);
            } else {
                try {
                    // Parsing is guarded, so a failure leaves the terms view with its layout text.
                    termsText.setText(Html.fromHtml(promo.syarat_ketentuan, null, new HtmlTagHandler()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Non-train promos get the flight colour and a visible button that opens a store
            // listing; train-only promos use orange and hide the button.
            if (!promoIsViewable) {
                nonTrainButton.setVisibility(View.VISIBLE);
                titleText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.flight_primary));
                divider.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.flight_primary));
                nonTrainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market scheme is resolved by whatever app on the device handles
                        // store links.
                        intent.setData(Uri.parse("market://details?id=indonesia.flight"));
                        startActivity(intent);
                    }
                });
            } else {
                nonTrainButton.setVisibility(View.GONE);
                titleText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.android_orange));
                divider.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.android_orange));
            }

        }
    }

    private void showCheckIcon() {
        // The guard keeps the reveal from replaying when the check mark is already shown.
        if (checkImage.getVisibility() != View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int cx = (checkImage.getWidth()) / 2;
                int cy = (checkImage.getHeight()) / 2;
                // The radius is the larger side, which covers the corners from the centre: for a
                // 48x48 view the centre is (24, 24), the corners are about 34 away, and the radius
                // is 48.
                int finalRadius = Math.max(checkImage.getWidth(), checkImage.getHeight());
                Animator anim =
                    ViewAnimationUtils.createCircularReveal(checkImage, cx, cy, 0, finalRadius);
                // The view is made visible just before the animation starts, so the reveal grows
                // from the centre.
                checkImage.setVisibility(View.VISIBLE);
                anim.start();
            } else {
                checkImage.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideCopyIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int cx = (copyIconLayout.getWidth()) / 2;
            int cy = (copyIconLayout.getHeight()) / 2;
            // The circle shrinks from the full width to zero around the centre: for a 40-wide
            // layout it goes from 40 to 0.
            int initialRadius = copyIconLayout.getWidth();
            Animator anim =
                ViewAnimationUtils.createCircularReveal(copyIconLayout, cx, cy, initialRadius, 0);
            // The layout is set to GONE only at the end so the shrink stays visible, and the check
            // mark appears after it.
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    copyIconLayout.setVisibility(View.GONE);
                    showCheckIcon();
                }
            });
            anim.start();
        } else {
            copyIconLayout.setVisibility(View.GONE);
            showCheckIcon();
        }
    }

    private void bindViews() {
        termsText = (TextView) findViewById(R.id.textViewSK);
        nonTrainTermsText = (TextView) findViewById(R.id.textViewTanpaSyarat);
        promoCodeText = (TextView) findViewById(R.id.textViewPromoCode);
        descriptionText = (TextView) findViewById(R.id.textViewDescription);
        titleText = (TextView) findViewById(R.id.textViewTitle);
        bannerImage = (CustomImageViewFillWidth) findViewById(R.id.imgView);
        promoCodeHeader = (TextView) findViewById(R.id.textViewPromoCodeHeader);
        termsHeader = (TextView) findViewById(R.id.textViewSKHeader);
        promoCodeLayout = (LinearLayout) findViewById(R.id.linearLayoutPromoCode);
        titleLayout = (LinearLayout) findViewById(R.id.linearLayoutTitle);
        copyIconLayout = (LinearLayout) findViewById(R.id.layoutIconCopy);
        checkImage = (ImageView) findViewById(R.id.imageViewCheck);
        cardView = (CardView) findViewById(R.id.card_view);
        nonTrainButton = (TextView) findViewById(R.id.textViewNonTrainProduct);
        divider = findViewById(R.id.viewLine);
    }

    /**
     * Builds the share text and image on a background thread, and hands them to shareContent on
     * the UI thread.
     */
    class ShareImageTask extends AsyncTask<String, Void, String> {

        String shareText = "";
        Bitmap shareBitmap = null;

        @Override
        protected String doInBackground(String... params) {
            return loadShareImage(params);
        }

        @Override
        protected void onPostExecute(String feed) {
            handleShareResult(feed);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        protected String loadShareImage(String... params) {
            try {
                // With no promo the task ends here, and shareContent still runs with empty text
                // and no bitmap.
                if (promo == null) {
                    return null;
                }
                // Each present section is followed by a blank line: title, description, code, then
                // link.
                if ((promo.judul != null) && (!promo.judul.isEmpty())) {
                    shareText += promo.judul.toUpperCase() + "\n\n";
                }

                if ((promo.description_mobile != null) && (!promo.description_mobile.isEmpty())) {
                    // Html.fromHtml turns the HTML description into plain text for the share body.
                    shareText += Html.fromHtml(promo.description_mobile).toString() + "\n\n";
                }

                if ((promo.promo_code != null) && (!promo.promo_code.isEmpty())) {
                    // The promo code fills the format argument of the string resource.
                    shareText += getString(R.string.Tiket_PAYMENT_PROMO_USE, promo.promo_code) + "\n\n";
                }

                if ((promo.url != null) && (!promo.url.isEmpty())) {
                    shareText += getString(R.string.Tiket_PAYMENT_PROMO_MORE_INFO, promo.url) + "\n\n";
                }

                // This footer is always added last, even when every section above is empty.
                shareText += "Available On Indonesia Flight : http://download.app.example";

                try {
                    // image is used when it is non-null; image_small is tried only when image is
                    // null, so an empty image gives no bitmap.
                    if (promo.image != null) {
                        if (!promo.image.isEmpty()) {
                            try {
                                // loadImageSync blocks, which this background thread allows; if
                                // the load fails, shareBitmap stays null and the share carries
                                // text only.
                                shareBitmap = imageLoader.loadImageSync(promo.image, imageOptions);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if ((promo.image_small != null) &&
                            (!promo.image_small.isEmpty())) {
                        try {
                            shareBitmap = imageLoader.loadImageSync(promo.image_small, imageOptions);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void handleShareResult(String feed) {
            super.onPostExecute(feed);
            // The dialog is dismissed before the chooser opens.
            progressDialog.dismiss();
            shareContent(shareText, shareBitmap);
        }
    }

}
