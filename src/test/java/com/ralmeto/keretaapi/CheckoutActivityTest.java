/*
 * Robolectric tests of the sign-in screen that a cart's checkout opens for a session not yet
 * logged in. Each test builds a booked cart on the stub server with BookedCart, opens
 * CheckoutActivity from its checkout intent, fills the login or create-account form, and checks
 * the toast, the stub's session and subscriber state, the saved preferences and the activity
 * started next. The helpers use ShadowToast.reset before each click, so the latest toast is always
 * the one from that action.
 */
package com.ralmeto.keretaapi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmeto.keretaapi.gcm.RegistrationIntentService;
import com.ralmeto.keretaapi.gson.gSonMyOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {

    @After
    public void closeDatabase() {
        // Closes the app's shared database after each test so the next test's application does not
        // reuse its connection.
        SearchTab.closeDatabase();
    }

    /**
     * Set by open(); the tests use it to reach the stub session and token behind the screen.
     */
    private BookedCart cart;

    /** the sign-in screen as the cart's checkout button opens it for a session that is not logged in */
    private CheckoutActivity open() throws Exception {
        cart = new BookedCart().book("Budi Santoso");
        Intent intent = BookedCart.checkout(cart.openCart());
        return Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
    }

    private static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.pref_key), Context.MODE_PRIVATE);
    }

    private static EditText field(CheckoutActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static Intent paymentOpened(CheckoutActivity activity) throws Exception {
        Intent[] next = new Intent[1];
        // A one-element array holds the intent because the lambda can only capture effectively
        // final locals; waitUntil repeats the poll until a start appears.
        AppHost.waitUntil(() -> (next[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        assertEquals(PaymentActivity.class.getName(), next[0].getComponent().getClassName());
        // Opening payment also finishes the sign-in screen, so back does not return to it.
        assertTrue(activity.isFinishing());
        return next[0];
    }

    private static String toastAfterClicking(CheckoutActivity activity, int button) {
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginSubscribesTheEmailAndOpensPayment() throws Exception {
        CheckoutActivity activity = open();
        field(activity, R.id.editTextLoginEmail).setText("sari@example.com");
        field(activity, R.id.editTextLoginPassword).setText("rahasia");
        ((CheckBox) activity.findViewById(R.id.checkbox_view_login)).setChecked(true);
        activity.findViewById(R.id.buttonLogin).performClick();

        Intent payment = paymentOpened(activity);
        // The order handed to payment carries the stub cart's id as a string.
        assertEquals(String.valueOf(cart.session().cart.id), ((gSonMyOrder) payment.getParcelableExtra("myorder")).order_id);
        assertEquals("sari@example.com", cart.session().email);
        assertEquals("sari@example.com", prefs().getString("emailLoginAddress", null));
        assertTrue(prefs().getBoolean("status_login", false));
        assertTrue(cart.server.state.subscribers.get("YOUR_LIST_ID").contains("sari@example.com"));
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void newCustomerGoesOnWithTheBookingContact() throws Exception {
        // as the booking form keeps its contact
        prefs().edit().putInt("ConSalutation", 2).putString("ConFirstName", "Rina").putString("ConLastName", "Wati")
                .putString("ConPhone", "0812555").putString("conEmailAddress", "rina@example.com").commit();
        CheckoutActivity activity = open();
        assertEquals("Rina", field(activity, R.id.editTextCreateNamaDepan).getText().toString());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerCreateTitle)).getSelectedItemPosition());
        ((CheckBox) activity.findViewById(R.id.checkbox_view_register)).setChecked(true);
        activity.findViewById(R.id.buttonCreateSave).performClick();

        paymentOpened(activity);
        assertEquals("rina@example.com", cart.session().email);
        assertTrue(cart.server.state.subscribers.get("YOUR_LIST_ID").contains("rina@example.com"));
    }

    private static String toastAfterAskingReset(CheckoutActivity activity, String email) throws Exception {
        activity.findViewById(R.id.textForgetPassword).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Forgot_Password_Title), shadowOf(dialog).getTitle());
        ((EditText) dialog.findViewById(R.id.editTextEmail)).setText(email);
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the dialog's button run before the wait for its toast
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void forgottenPasswordDialogSendsTheResetMailOrTheServersError() throws Exception {
        CheckoutActivity activity = open();
        assertEquals("A link to set a new password was sent to sari@example.com", toastAfterAskingReset(activity, "sari@example.com"));
        // A malformed address is sent anyway, and the server's error text is shown as the toast.
        assertEquals("wrong e-mail address", toastAfterAskingReset(activity, "sari@example"));
    }

    @Test
    public void agreementTextTicksItsBoxAndLinksToTheTermsAndPrivacyPages() throws Exception {
        CheckoutActivity activity = open();
        TextView text = (TextView) activity.findViewById(R.id.text_view_login);
        ClickableSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(3, spans.length);

        // The first span ticks only the login box; the register box stays unticked.
        spans[0].onClick(text);
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_view_login)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkbox_view_register)).isChecked());
        spans[1].onClick(text);
        assertEquals("http://www.booking-site.example/terms-of-service", shadowOf(activity).getNextStartedActivity().getDataString());
        spans[2].onClick(text);
        assertEquals("http://www.booking-site.example/privacy-policy", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** the error of the empty form, then for each (field, text, error): the error once that field is filled */
    private static void assertChecks(CheckoutActivity activity, int button, int emptyFormError, Object... fillThenError) {
        // Clicks once with the form as it is, then for each triple sets the field, clicks, and
        // compares the toast; three triples mean i takes 0, 3 and 6.
        assertEquals(activity.getString(emptyFormError), toastAfterClicking(activity, button));
        for (int i = 0; i < fillThenError.length; i += 3) {
            field(activity, (Integer) fillThenError[i]).setText((String) fillThenError[i + 1]);
            assertEquals(activity.getString((Integer) fillThenError[i + 2]), toastAfterClicking(activity, button));
        }
    }

    @Test
    public void eachFieldCheckShowsItsError() throws Exception {
        CheckoutActivity activity = open();
        assertChecks(activity, R.id.buttonLogin, R.string.err_email_empty,
                R.id.editTextLoginEmail, "sari.example.com", R.string.err_email_wrong,
                R.id.editTextLoginEmail, "sari@example.com", R.string.err_password_empty,
                R.id.editTextLoginPassword, "rahasia", R.string.err_term_and_condition);
        // The create form checks, in order: empty email, malformed email, handphone, last name,
        // first name, then the agreement box.
        assertChecks(activity, R.id.buttonCreateSave, R.string.err_email_empty,
                R.id.editTextCreateEmail, "rina@", R.string.err_email_wrong,
                R.id.editTextCreateEmail, "rina@example.com", R.string.err_handphone_empty,
                R.id.editTextCreateHandphone, "0812555", R.string.err_nama_belakang_empty,
                R.id.editTextCreateNamaBelakang, "Wati", R.string.err_nama_depan_empty,
                R.id.editTextCreateNamaDepan, "Rina", R.string.err_term_and_condition);
        shadowOf(Looper.getMainLooper()).idle();
        // No click got past the checks, so the stub session never received an email.
        assertNull(cart.session().email);
    }

    @Test
    public void unknownTokenRefusesTheLoginAndRestartsTheApp() throws Exception {
        CheckoutActivity activity = open();
        // Removing the token from the stub's sessions makes the login request fail with "wrong
        // token".
        cart.server.state.sessions.remove(cart.token);
        field(activity, R.id.editTextLoginEmail).setText("sari@example.com");
        field(activity, R.id.editTextLoginPassword).setText("rahasia");
        ((CheckBox) activity.findViewById(R.id.checkbox_view_login)).setChecked(true);
        activity.findViewById(R.id.buttonLogin).performClick();
        AppHost.waitUntil(() -> "wrong token".equals(ShadowToast.getTextOfLatestToast()));

        // After that refusal the saved token is cleared to an empty string and TiketTabActivity is
        // started again.
        assertEquals("", prefs().getString("Token", null));
        assertEquals(TiketTabActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The sign-in screen is not finished by this path, unlike after a successful login.
        assertFalse(activity.isFinishing());
    }
}
