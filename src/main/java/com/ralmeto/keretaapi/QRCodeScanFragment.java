/*
 * Scans a merchant promo QR code with the camera, or takes one typed into a text field, and asks
 * the server what that code grants. Both paths meet in submitQrCode, which starts a
 * QRCodePromoTask. The task fetches and parses the reply off the main thread, then on the main
 * thread adds a promo detail fragment or a redeem message fragment over main_frame_layout, or
 * shows a dialog. The scanEnabled flag is shared by the camera callback and the task: a camera hit
 * clears it, and the task's result handling sets it again two seconds later, so a code held in
 * view is not submitted over and over. Camera capture follows the fragment's resume, pause and
 * destroy callbacks.
 */
package com.ralmeto.keretaapi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.ralmeto.keretaapi.gson.gSonGetMerchantPromo;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;
import com.ralmeto.keretaapi.util.SystemHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QRCodeScanFragment extends BaseFragment {
    private CompoundBarcodeView barcodeView;
    /**
     * Drives the camera and decoding for barcodeView; it is created in onActivityCreated, so the
     * lifecycle methods check it for null before forwarding to it.
     */
    private com.journeyapps.barcodescanner.CaptureManager captureManager;
    /**
     * 0x53 is 83. The permission result handler matches it in its switch.
     */
    final int permissionRequestCode = 0x53;
    private EditText qrCodeInput;
    private Button submitButton;
    private LinearLayout parentLayout;
    /**
     * Created in onActivityCreated and cleared in onDestroy; the runnable only sets scanEnabled
     * back to true and is posted from the task's result handling.
     */
    private Handler handler;
    private Runnable scanResetRunnable;
    /**
     * The latest promo request; each new submit cancels it and builds a new task, since an
     * AsyncTask instance can execute only once.
     */
    private QRCodePromoTask promoTask;
    private QRCodeActivity activity;

    /**
     * The loading dialog currently shown, if any; onPreExecute dismisses the old one before
     * showing a new one, so only one is tracked.
     */
    private AlertDialog loadingDialog = null;

    /**
     * Scanning starts enabled, so the first decoded code is submitted at once.
     */
    public QRCodeScanFragment() {
        scanEnabled = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_scan_qr_promo, container, false);
        bindViews(view);
        setupToolbarTitle(view, getString(R.string.page_scan_qr));
        return view;
    }


    private void bindViews(View view) {
        barcodeView = (CompoundBarcodeView) view.findViewById(R.id.zxing_barcode_scanner);
        qrCodeInput = (EditText) view.findViewById(R.id.editTextQRCode);
        submitButton = (Button) view.findViewById(R.id.buttonSubmitQRCode);
        parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
    }

    /**
     * Gate for camera results: true lets the next decoded code through, false drops results until
     * scanResetRunnable runs. The typed-code button does not look at it.
     */
    boolean scanEnabled;

    // Runs after the view is bound: sets up the scanner, the camera permission and the listeners
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires a QRCodeActivity host; its analytics and language code are used later
        // by submitQrCode and the task.
        activity = (QRCodeActivity) getActivity();
        activity.analytics.trackScreen("/QRCodePromoFragment");
        handler = new Handler();
        scanResetRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    scanEnabled = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        captureManager = new com.journeyapps.barcodescanner.CaptureManager(getActivity(), barcodeView);

        // The beep setting is written into the host activity's own intent, which
        // initializeFromIntent then reads along with the saved state.
        Intent intent = getActivity().getIntent();
        intent.putExtra("BEEP_ENABLED", false);
        captureManager.initializeFromIntent(intent, savedInstanceState);

        // for permission camera
        if (hasCameraPermission()) {
            // decodeContinuous is registered after this call, so its callback replaces the one
            // decode() sets.
            captureManager.decode();
        } else {
            // Both branches make the same request; the answer arrives in
            // onRequestPermissionsResult under permissionRequestCode.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
            }
        }

        barcodeView.decodeContinuous(new com.journeyapps.barcodescanner.BarcodeCallback() {
            @Override
            public void barcodeResult(com.journeyapps.barcodescanner.BarcodeResult result) {
                Logger.debug("zz", "hasil dari QRCODE " + result.getText());
                // Continuous decoding reports a code on every frame in which it is visible;
                // clearing the flag before submitting lets only the first result through until the
                // task re-enables it.
                if (scanEnabled) {
                    scanEnabled = false;
                    submitQrCode(result.getText());
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typed codes bypass scanEnabled, so each tap submits and cancels any request
                // still running.
                submitQrCode(qrCodeInput.getText().toString());
            }
        });

    }

    /**
     * Hides the keyboard, then rejects null or empty input with an OK dialog; otherwise it logs
     * the code to analytics and starts a fresh task. For example, an empty text field shows the
     * fragment_scan_qrcode_empty message and starts no request.
     */
    private void submitQrCode(String qrCode) {
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(parentLayout.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (qrCode != null && !qrCode.isEmpty()) {
            activity.analytics.trackEvent("Click", "Button", "QRCodeSubmit");
            activity.analytics.setParam(AppConfig.AnalyticsParams.QR_CODE, qrCode);
            activity.analytics.trackEvent("QR Code", "QR Code submit", qrCode);

            // cancelTask interrupts the running request, and a cancelled AsyncTask does not call
            // onPostExecute, so only the newest task shows a result.
            if (promoTask != null) promoTask.cancelTask();
            promoTask = new QRCodePromoTask();
            promoTask.execute(qrCode);
        } else {
            AppUtils.showOkDialog(activity, getString(R.string.fragment_scan_qrcode_empty));
        }
    }

    /**
     * Shows the promo detail for this code in main_frame_layout, then makes the same capture call
     * that onPause() makes.
     */
    private void showPromoFragment(String qrCode, gSonGetMerchantPromo response) {
        QRCodePromoDetailFragment fragment = QRCodePromoDetailFragment.newInstance(qrCode, response);
        fragment.setHasOptionsMenu(true);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.main_frame_layout, fragment);
        fragmentTransaction.commit();

        if (captureManager != null)
            captureManager.onPause();
    }

    /**
     * Adds an error-style redeem fragment over main_frame_layout; unlike showPromoFragment, it
     * leaves capture running.
     */
    private void showMessageFragment(String type, String message) {
        QRCodeRedeemFragment fragment = QRCodeRedeemFragment.newErrorInstance(type, message);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.main_frame_layout, fragment);
        fragmentTransaction.commit();
    }

    private void showMessageDialog(String err) {
        AppUtils.showOkDialog(activity, err);
    }

    /**
     * Builds a non-cancelable dialog around the dialog_loading layout with the given text; any
     * inflation or show failure is only printed.
     */
    private void showLoadingDialog(String pesan) {
        try {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View promptView = inflater.inflate(R.layout.dialog_loading, null);

            TextView textView = (TextView) promptView.findViewById(R.id.textview);
            textView.setText(pesan);

            final ProgressBar progressBar = (ProgressBar) promptView.findViewById(R.id.progressBar1);
            progressBar.setVisibility(View.VISIBLE);

            loadingDialog = new AlertDialog.Builder(getContext()).create();
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
            loadingDialog.setView(promptView);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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
     * Runs one promo lookup: doInBackground fetches and parses into the fields below, and
     * onPostExecute reads those fields on the main thread. The String result carries nothing,
     * because requestPromo returns null and handlePromoResult works from promoResponse and qrCode.
     */
    class QRCodePromoTask extends AsyncTask<String, Void, String> {
        /**
         * Replaced by the parsed reply in requestPromo; if the request throws before parsing, this
         * initial object stays.
         */
        gSonGetMerchantPromo promoResponse = new gSonGetMerchantPromo();
        String qrCode;
        String responseBody;

        @Override
        protected String doInBackground(String... params) {
            return requestPromo(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handlePromoResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dismissLoadingDialog();
            showLoadingDialog("Loading....");
        }

        /**
         * Branches on the parsed reply. No reply or no result gives a connection error dialog.
         * Status success with type null or exist opens the promo detail. Types over, overfortoday
         * and claimed, in any letter case, open the message fragment with the server's type and
         * message. Any other type shows nothing, and a status other than success shows the
         * server's message. For example, type Claimed is lowercased to claimed and is passed as
         * Claimed to showMessageFragment.
         */
        protected void handlePromoResult(String result) {
            super.onPostExecute(result);
            dismissLoadingDialog();

            // Fragment transactions and getString need an attached fragment, so nothing is shown
            // if it was detached while the request ran.
            if (isAdded()) {
                try {
                    if (promoResponse == null || promoResponse.result == null) {
                        showMessageDialog(getString(R.string.err_connectionError));
                    } else {
                        if (promoResponse.status.equalsIgnoreCase("success")) {
                            if (promoResponse.result.type == null || promoResponse.result.type.equalsIgnoreCase("exist")) {
                                showPromoFragment(qrCode, promoResponse);
                            } else {
                                switch (promoResponse.result.type.toLowerCase()) {
                                    case "over":
                                        showMessageFragment(promoResponse.result.type, promoResponse.result.message);
                                        break;
                                    case "overfortoday":
                                        showMessageFragment(promoResponse.result.type, promoResponse.result.message);
                                        break;
                                    case "claimed":
                                        showMessageFragment(promoResponse.result.type, promoResponse.result.message);
                                        break;
                                }
                            }
                        } else {
                            // gagal
                            showMessageDialog(promoResponse.message);
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the branches, such as one from a null status, ends in the
                    // same connection error dialog.
                    e.printStackTrace();
                    showMessageDialog(getString(R.string.err_connectionError));
                }

                // This is the only place scanning is re-enabled. When isAdded() is false it is skipped
                // and camera results stay blocked; after onDestroy() the handler is null, so nothing is
                // posted.
                if (handler != null && scanResetRunnable != null)
                    handler.postDelayed(scanResetRunnable, 2000);
            }
        }

        private void cancelTask() {
            this.cancel(true);
        }

        /**
         * Sends device_id, qr_code, platform and device_name with an accept-language header taken
         * from the host activity, keeps the code and the raw body, and parses the body with Gson.
         * Gson returns null for a null body, which handlePromoResult treats as a connection error.
         * Every exception is printed and swallowed.
         */
        protected String requestPromo(String... params) {
            try {
                String url = AppConfig.baseUrl + "/v2/merchant_promo/get";
                String android_id;
                try {
                    android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                    // If the lookup throws, for example when the fragment is detached, device_id
                    // is sent as an empty string.
                    android_id = "";
                }

                HttpRequestClient client = new HttpRequestClient(url, getActivity());
                Map<String, String> payload = new HashMap<String, String>();
                payload.put("device_id", android_id);
                payload.put("qr_code", params[0]);
                payload.put("platform", "android");
                payload.put("device_name", SystemHelper.getDeviceName());

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("accept-language", activity.getLanguageCode());
                client.setHeaders(headers);
                // Stored here because onPostExecute receives no code, and showPromoFragment needs
                // it.
                qrCode = params[0];
                responseBody = client.getUrl("", payload);
                promoResponse = new com.google.gson.Gson().fromJson(responseBody, gSonGetMerchantPromo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    // Result of the camera permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode:
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The fragment's decodeContinuous callback stays; captureManager.decode() would put
                    // the library's one-shot callback (return the code and finish) in its place.
                    Logger.debug("zz", "permission granted");
                } else {
                    Logger.debug("zz", "permission failed");
                    Toast.makeText(getContext(), getString(R.string.fragment_scan_qrcode_permissionfailed), Toast.LENGTH_SHORT).show();
                    // A denial, or an empty result when the permission dialog is interrupted,
                    // shows a toast and closes the whole host activity.
                    activity.finish();
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasCameraPermission() {
        // Below Android 6.0 camera access is granted at install, so only newer versions check at
        // run time; TargetApi keeps lint from flagging checkSelfPermission.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED);
    }

    // Resumes the barcode capture
    @Override
    public void onResume() {
        super.onResume();
        if (captureManager != null)
            captureManager.onResume();
    }

    // Pauses the barcode capture
    @Override
    public void onPause() {
        if (captureManager != null)
            captureManager.onPause();
        super.onPause();
    }

    // Releases the barcode capture and the pending scan reset
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (captureManager != null)
            captureManager.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(scanResetRunnable);
            handler = null;
        }
        if (scanResetRunnable != null)
            scanResetRunnable = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
