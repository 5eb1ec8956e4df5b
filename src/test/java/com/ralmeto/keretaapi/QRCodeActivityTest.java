/*
 * Tests the QR promo scanner screen against the stub server, keyed by the device's ANDROID_ID,
 * which each test sets so that one device's redemptions are told apart from another's. The helpers
 * type or scan a code, or tap Redeem and confirm. Each waits until the fragment in the main frame
 * changes or a dialog shows a message, and tests then read that top fragment's views. The tests
 * cover the promo page a code opens, redeeming with its copied code and saved screenshot, and the
 * daily and total quota messages. They also cover empty and unknown codes in two languages, camera
 * permission answers, sharing, and recreation keeping one scanner fragment.
 */
package com.ralmeto.keretaapi;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

    private Intent fromDrawer;

    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        // Built here and reused by open(); only scannedCodeShowsItsPromo uses the drawer's own
        // intent instead.
        fromDrawer = new Intent(RuntimeEnvironment.getApplication(), QRCodeActivity.class);
    }

    /** the scanner screen on a device with this ANDROID_ID, which the app sends as device_id */
    private QRCodeActivity open(String deviceId) {
        useDevice(deviceId);
        return Robolectric.buildActivity(QRCodeActivity.class, fromDrawer).setup().get();
    }

    private static void useDevice(String deviceId) {
        // ANDROID_ID is one setting for the whole app, so a test that switches devices must call
        // this again before the next request.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    private static Fragment top(QRCodeActivity activity) {
        // The screen puts its pages in this frame, so the fragment found here is the page the user
        // sees.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** the message of the dialog that is up, or null (the loading dialog has none) */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A missing or hidden dialog counts as no message, so a dismissed dialog is not read
        // again.
        CharSequence message = dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage();
        // An empty message also counts as none, so the loading dialog, which shows no text, does
        // not end a wait.
        return message == null || message.length() == 0 ? null : message.toString();
    }

    /** types the code and waits for the next page or a message */
    private static Fragment type(final QRCodeActivity activity, String code) throws Exception {
        final Fragment before = top(activity);
        ((EditText) activity.findViewById(R.id.editTextQRCode)).setText(code);
        activity.findViewById(R.id.buttonSubmitQRCode).performClick();
        // The page seen before typing is compared by identity: the wait ends when any new page
        // replaces it or an error message appears, whichever comes first.
        AppHost.waitUntil(() -> top(activity) != before || dialogMessage() != null);
        return top(activity);
    }

    /** taps Redeem, confirms, and waits for the result page */
    private static Fragment redeem(final QRCodeActivity activity) throws Exception {
        final Fragment detail = top(activity);
        detail.getView().findViewById(R.id.buttonRedeem).performClick();
        // Redeem asks for confirmation first; the positive button of that latest dialog sends the
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> top(activity) != detail);
        return top(activity);
    }

    /** the camera reads the code: the scanner's callback gets it, and the promo page opens */
    private static void scan(final QRCodeActivity activity, String code) throws Exception {
        CompoundBarcodeView scanner = (CompoundBarcodeView) activity.findViewById(R.id.zxing_barcode_scanner);
        // The barcode view's private callback is taken by reflection and handed a result as the
        // decoder would deliver it, so no camera is needed.
        BarcodeCallback camera = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
        // The result carries only the text and the QR_CODE format; raw bytes, result points and
        // the source image are null.
        camera.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        AppHost.waitUntil(() -> top(activity) instanceof QRCodePromoDetailFragment);
    }

    @Test
    public void scannedCodeShowsItsPromo() throws Exception {
        useDevice("device-scan");
        final QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class, AppHost.drawerIntent(R.id.menu_scanpromo))
                .setup().get();
        scan(activity, "QR-KOPI-01");

        Fragment detail = top(activity);
        assertEquals("Kopi gratis di stasiun", text(detail, R.id.textViewTitle));
        assertEquals("Satu kopi gratis untuk penumpang kereta.", text(detail, R.id.textViewDescription).trim());
        assertTrue(detail.getView().findViewById(R.id.buttonRedeem).isEnabled());
    }

    @Test
    public void redeemedPromoShowsTheProductWhoseCodeIsCopiedAndSavedThenCountsAsClaimed() throws Exception {
        QRCodeActivity activity = open("device-redeem");
        type(activity, "QR-KOPI-01");
        Fragment product = redeem(activity);
        assertEquals("Kopi susu", text(product, R.id.textViewTitle));
        String code = text(product, R.id.textViewRedeemCode);
        // The shown code is a label, " : " and KOPI- with four digits, such as a text ending in "
        // : KOPI-0417"; only the part from KOPI- on is copied.
        assertTrue(code, code.matches(".* : KOPI-\\d{4}"));

        product.getView().findViewById(R.id.LinearLayoutViewCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code.substring(code.indexOf("KOPI-")), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Saving the screenshot needs storage permission; with it, the folder holds one JPEG named
        // by a stamp in the form yyyy-MM-dd_HH-mm-ss.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        product.getView().findViewById(R.id.LinearLayoutViewSS).performClick();
        String[] saved = new File(Environment.getExternalStorageDirectory(), "Indonesia Flight").list();
        assertEquals(1, saved.length);
        assertTrue(saved[0], saved[0].matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));

        // A new screen on the same device with the same code goes straight to the redeem result
        // page with the already-used-today message, not to the promo page.
        Fragment again = type(open("device-redeem"), "QR-KOPI-01");
        assertTrue(again instanceof QRCodeRedeemFragment);
        assertEquals("Kamu sudah memakai promo ini hari ini", text(again, R.id.textViewRedeemSuccess));
    }

    @Test
    public void usedUpPromosTellWhyTheyCantBeUsed() throws Exception {
        // QR-ROTI-02 is used up, so typing it leads straight to the result page with the quota
        // message.
        assertEquals("Kuota promo ini sudah habis", text(type(open("device-a"), "QR-ROTI-02"), R.id.textViewRedeemSuccess));

        // device a looks at today's only free tea; device b redeems it first
        QRCodeActivity first = open("device-a");
        type(first, "QR-TEH-03");
        QRCodeActivity second = open("device-b");
        type(second, "QR-TEH-03");
        Fragment taken = redeem(second);
        assertEquals("Teh manis", text(taken, R.id.textViewTitle));
        // Opening the second screen set ANDROID_ID to device-b; it is set back so that device a's
        // pending redeem is sent with its own id.
        useDevice("device-a");
        // The promo page that device a opened earlier is stale: redeeming from it now gets the
        // day's quota message, and so does a fresh lookup.
        assertEquals("Kuota promo ini untuk hari ini sudah habis", text(redeem(first), R.id.textViewRedeemSuccess));
        assertEquals("Kuota promo ini untuk hari ini sudah habis", text(type(open("device-a"), "QR-TEH-03"), R.id.textViewRedeemSuccess));
    }

    @Test
    public void emptyOrUnknownCodeGetsItsMessage() throws Exception {
        QRCodeActivity activity = open("device-typo");
        type(activity, "");
        assertEquals(activity.getString(R.string.fragment_scan_qrcode_empty), dialogMessage());

        // Dismissed before retyping, or the old message would end the next wait at once.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(activity, "QR-NOPE");
        assertEquals("Kode QR tidak dikenal", dialogMessage());

        // The language preference is read again for the next lookup, so the same unknown code now
        // gets the English message.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("language", "en").commit();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(activity, "QR-NOPE");
        assertEquals("Unknown QR code", dialogMessage());
    }

    @Test
    public void refusedCameraClosesTheScanner() {
        QRCodeActivity activity = open("device-camera");
        // The fragment is handed a denied camera answer directly, as the system would after its
        // request, and the whole screen must close.
        top(activity).onRequestPermissionsResult(0x53, new String[]{android.Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraAllowedAtTheFirstAskScansIntoTheLookup() throws Exception {
        QRCodeActivity activity = open("device-first-scan");
        // Granted in the shadow first so that a later permission check agrees with the answer
        // passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        top(activity).onRequestPermissionsResult(0x53, new String[]{android.Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        scan(activity, "QR-KOPI-01");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sharingThePromoSendsItsTextAndImage() throws Exception {
        AppHost.forgetFileProviderFolders();
        final QRCodeActivity activity = open("device-share");
        type(activity, "QR-KOPI-01");
        Intent share = share(activity);
        // The helper returns the inner ACTION_SEND intent, not the chooser that wraps it.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("KOPI GRATIS DI STASIUN\n\nSatu kopi gratis"));
        // the app that gets the share reads the image through its uri
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.toString(), activity.getContentResolver().openInputStream(image).read() != -1);

        // with the storage permission the image goes to the media store, which gives no uri here: the text still goes
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(share(activity).getStringExtra(Intent.EXTRA_TEXT).startsWith("KOPI GRATIS DI STASIUN"));
    }

    /** taps Share and returns what the chooser offers */
    private static Intent share(final QRCodeActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(99);
        // the scanner's camera request is already among the started activities: wait for the chooser
        AppHost.waitUntil(() -> Intent.ACTION_CHOOSER.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
        // The chooser's EXTRA_INTENT is the send intent that carries the text and image.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void turnedScreenKeepsOneScanner() {
        useDevice("device-turn");
        ActivityController<QRCodeActivity> screen = Robolectric.buildActivity(QRCodeActivity.class, fromDrawer).setup();
        // recreate runs the destroy-and-create path of a configuration change; the restored
        // fragment must not be joined by a second scanner fragment.
        screen.recreate();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
    }
}
