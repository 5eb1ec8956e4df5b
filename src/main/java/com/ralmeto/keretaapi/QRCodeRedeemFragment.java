/*
 * Shows the result of redeeming a scanned QR promotion: either an error screen with an icon and
 * message, or a product screen with an image, a name and a merchant code that the user can copy or
 * save as a screenshot. Two static factories store the mode and its data in the arguments bundle.
 * onCreateView inflates and binds the views, then onActivityCreated reads those arguments and
 * calls showError or showRedeemInfo. Within one fragment instance, the copy and the screenshot
 * each run once, guarded by flags, and end by swapping their icon for a check mark through
 * animateOut and showCheckIcon.
 */
package com.ralmeto.keretaapi;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;
import com.ralmeto.keretaapi.util.SystemHelper;

public class QRCodeRedeemFragment extends BaseFragment {

    /**
     * Argument keys written by the two factories and read back in onActivityCreated; changing a
     * value on only one side makes the lookup return null or the default.
     */
    public static String KEY_ERROR_CODE = "error_code";
    public static String KEY_ERROR_MESSAGE = "error_message";
    public static String KEY_IS_ERROR = "is_error";
    public static String KEY_PRODUCT_NAME = "product_name";
    public static String KEY_PRODUCT_IMAGE = "product_image";
    public static String KEY_MERCHANT_CODE = "merchant_code";

    private ImageView redeemImage, errorImage, copyImage, screenshotImage;
    private LinearLayout copyLayout, screenshotLayout, contentLayout;
    private TextView titleText, redeemCodeText, redeemSuccessText;
    private LinearLayout copyButtonLayout;
    private String productName, productImageUrl, merchantCode;

    /**
     * Set in onActivityCreated by casting the host, so this fragment must be hosted by
     * QRCodeActivity or that cast throws ClassCastException.
     */
    private QRCodeActivity activity;
    private DisplayImageOptions imageOptions;
    private String errorCode, errorMessage;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; being final with a
     * constant initializer lets it serve as a switch case label.
     */
    final int permissionRequestCode = 88;
    /**
     * Replaced from the arguments with a default of true, so a bundle without KEY_IS_ERROR shows
     * the error screen.
     */
    private boolean isError = true;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * One-shot guards for the copy and screenshot actions; nothing resets them, so each action
     * runs at most once per fragment instance.
     */
    private boolean copied = false, saved = false;




    /**
     * Android recreates fragments through this no-argument constructor, so all data travels in the
     * arguments bundle set by the factories.
     */
    public QRCodeRedeemFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both modes use the same layout; the show methods only toggle visibility and content of
        // its views.
        View view = inflater.inflate(R.layout.fragment_scan_qr_promo_error, container, false);

        bindViews(view);
        setupToolbarTitle(view, getString(R.string.page_scan_qr_detail_redeem));

        return view;
    }
    public static QRCodeRedeemFragment newErrorInstance (String errorCode, String errorMessage){
        QRCodeRedeemFragment fragment = new QRCodeRedeemFragment();
        Bundle args = new Bundle(1);
        args.putString(KEY_ERROR_CODE, errorCode);
        args.putString(KEY_ERROR_MESSAGE, errorMessage);
        args.putBoolean(KEY_IS_ERROR, true);

        fragment.setArguments(args);
        return fragment;
    }

    public static QRCodeRedeemFragment newProductInstance (String productName, String productImageUrl, String merchantCode){
        QRCodeRedeemFragment qrCodeRedeemFragment = new QRCodeRedeemFragment();
        Bundle args = new Bundle(1);
        args.putBoolean(KEY_IS_ERROR, false);
        args.putString(KEY_PRODUCT_NAME, productName);
        args.putString(KEY_PRODUCT_IMAGE, productImageUrl);
        args.putString(KEY_MERCHANT_CODE, merchantCode);

        qrCodeRedeemFragment.setArguments(args);

        return qrCodeRedeemFragment;
    }

    /**
     * Must run before onActivityCreated, because every show and animate method dereferences these
     * fields.
     */
    private void bindViews (View view){
        redeemImage = (ImageView) view.findViewById(R.id.imgViewRedeem);
        errorImage = (ImageView) view.findViewById(R.id.imgViewError);
        titleText = (TextView) view.findViewById(R.id.textViewTitle);
        redeemCodeText = (TextView) view.findViewById(R.id.textViewRedeemCode);
        redeemSuccessText = (TextView) view.findViewById(R.id.textViewRedeemSuccess);
        copyButtonLayout = (LinearLayout) view.findViewById(R.id.linearLayoutButtonCopySS);

        copyImage = (ImageView) view.findViewById(R.id.imageViewCopy);
        screenshotImage = (ImageView) view.findViewById(R.id.imageViewSS);

        copyLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutViewCopy);
        screenshotLayout = (LinearLayout) view.findViewById(R.id.LinearLayoutViewSS);
        contentLayout = (LinearLayout) view.findViewById(R.id.linearLayoutContent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (QRCodeActivity) getActivity();
        activity.analytics.trackScreen("/QRCodeErrorRedeemFragment");

        errorCode = getArguments().getString(KEY_ERROR_CODE);
        errorMessage = getArguments().getString(KEY_ERROR_MESSAGE);
        isError = getArguments().getBoolean(KEY_IS_ERROR, true);

        // Hidden before branching; showRedeemInfo shows the code again only when there is a
        // merchant code, and both branches make the success or message text visible.
        redeemCodeText.setVisibility(View.GONE);
        redeemSuccessText.setVisibility(View.GONE);

        	// Placeholder banner_bg appears while loading, for a null URL and on failure; RGB_565
        	// uses 2 bytes per pixel instead of 4 for ARGB_8888.
        	imageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.banner_bg)
            .showImageForEmptyUri(R.drawable.banner_bg)
            .showImageOnFail(R.drawable.banner_bg)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

        	// The loader is initialized here, before showRedeemInfo calls displayImage on it, so
        	// this step must stay ahead of the branch below.
        	imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

        if (isError) {
            showError(errorCode, errorMessage);
        } else {
            productName = getArguments().getString(KEY_PRODUCT_NAME);
            productImageUrl = getArguments().getString(KEY_PRODUCT_IMAGE);
            merchantCode = getArguments().getString(KEY_MERCHANT_CODE);
            showRedeemInfo();
        }



    }

    /**
     * Fills the product view from the fields read in onActivityCreated and wires the copy and
     * screenshot buttons only when a merchant code exists.
     */
    private void showRedeemInfo (){
        redeemImage.setVisibility(View.VISIBLE);
        errorImage.setVisibility(View.GONE);
        titleText.setText(productName);

        // With a null URL no load is started and redeemImage keeps whatever drawable the layout
        // gives it.
        if (productImageUrl != null) {
            imageLoader.displayImage(productImageUrl, redeemImage, imageOptions);
        }

        if (productName != null && !productName.isEmpty()) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(productName);
        } else titleText.setVisibility(View.GONE);

        // For merchantCode "ABC123" the text becomes the code label, then " : ", then "ABC123".
        // With a null or empty code no click listeners are attached and copyButtonLayout keeps its
        // layout visibility.
        if (merchantCode != null && !merchantCode.isEmpty()) {
            redeemCodeText.setVisibility(View.VISIBLE);
            redeemCodeText.setText(getString(R.string.fragment_scan_qrcode_code) + " : " + merchantCode);
            copyButtonLayout.setVisibility(View.VISIBLE);

            copyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A second tap after the first copy does nothing, so the dialog and the icon
                    // animation happen once.
                    if (!copied) {
                        copied = true;
                        SystemHelper.copyToClipboard(getContext(), merchantCode);
                        AppUtils.showOkDialog(activity, getString(R.string.fragment_scan_qrcode_copy_save));
                        animateOut(copyImage);
                    }
                }
            });

            screenshotLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When access is already granted the screenshot is taken at once; otherwise
                    // the system dialog is shown and the outcome arrives in
                    // onRequestPermissionsResult, which calls takeScreenshot on success.
                    if (hasStoragePermission()) {
                        takeScreenshot();
                    } else {
                        if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                }
            });
        } else {
            redeemCodeText.setVisibility(View.GONE);
        }
        redeemSuccessText.setVisibility(View.VISIBLE);
    }

    /**
     * On Lollipop and later, shrinks the icon with a circular reveal centred on the view, with the
     * radius going from its width to 0. For a 48 px icon the centre is (24, 24) and the radius
     * runs 48 to 0. The view is swapped for the check mark only when the animation ends; older
     * versions swap it immediately.
     */
    private void animateOut (final ImageView imageView){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim = ViewAnimationUtils.createCircularReveal(imageView, imageView.getWidth() / 2,
                    imageView.getHeight() / 2, imageView.getWidth(), 0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // GONE must be set before showCheckIcon, because that method only acts on a
                    // view that is not VISIBLE.
                    imageView.setVisibility(View.GONE);
                    showCheckIcon(imageView);
                }
            });
            anim.start();
        } else {
            imageView.setVisibility(View.GONE);
            showCheckIcon(imageView);
        }
    }

    /**
     * Replaces the icon with a white check and grows it back with a reveal whose radius runs from
     * 0 to the larger of width and height. Visibility is set before start so the reveal is drawn.
     */
    private void showCheckIcon (ImageView imageView){
        if (imageView.getVisibility() != View.VISIBLE) {
            imageView.setImageResource(R.drawable.ic_check_white);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator visibleAnimator = ViewAnimationUtils.createCircularReveal(
                        imageView, imageView.getWidth() / 2, imageView.getHeight() / 2,
                        0, Math.max(imageView.getWidth(), imageView.getHeight()));
                imageView.setVisibility(View.VISIBLE);
                visibleAnimator.start();
            } else {
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Switches to the error look: product image and title hidden, error icon shown, and the
     * supplied message placed in redeemSuccessText. A null message leaves the text empty.
     */
    private void showError (String errorCode, String errorMessage){
        redeemImage.setVisibility(View.GONE);
        errorImage.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.GONE);
        redeemSuccessText.setVisibility(View.VISIBLE);

        // A null code is handled apart because toLowerCase on null throws. Matching is
        // case-insensitive, so "OverForToday" reaches the "overfortoday" case. Every branch sets
        // the same icon and message.
        if (errorCode != null) {
            switch (errorCode.toLowerCase()) {
                case "over":
                    errorImage.setImageResource(R.drawable.ic_error_qrcode);
                    redeemSuccessText.setText(errorMessage);
                    break;
                case "overfortoday":
                    errorImage.setImageResource(R.drawable.ic_error_qrcode);
                    redeemSuccessText.setText(errorMessage);
                    break;
                case "claim":
                    errorImage.setImageResource(R.drawable.ic_error_qrcode);
                    redeemSuccessText.setText(errorMessage);
                    break;
                default:
                    errorImage.setImageResource(R.drawable.ic_error_qrcode);
                    redeemSuccessText.setText(errorMessage);
                    break;
            }
        } else {
            errorImage.setImageResource(R.drawable.ic_error_qrcode);
            redeemSuccessText.setText(errorMessage);
        }
    }

    /**
     * Before API 23 storage permission is granted at install time, so the check returns true
     * without querying.
     */
    public boolean hasStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode: {
                // grantResults can be empty when the request is interrupted, so only an array of
                // exactly one granted result counts as success; anything else shows the failure
                // dialog.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeScreenshot();
                } else {
                    Logger.debug("zz", "permission failed");
                    AppUtils.showOkDialog(activity, getString(R.string.fragment_scan_qrcode_permissionStorageFailed));
                }
            }
        }
    }

    /**
     * The saved flag is set after the capture, so later taps or a repeated permission grant do not
     * take a second screenshot or replay the animation.
     */
    private void takeScreenshot (){
        if (!saved) {
            Logger.debug("zz", "permission granted");
            AppUtils.takeScreenshot(getActivity(), contentLayout);
            animateOut(screenshotImage);
            saved = true;
        }
    }


}
