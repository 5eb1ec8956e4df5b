/*
 * Drives the checkout sign-in step: the user either logs in with email and password or submits
 * contact details to create an account, and a successful reply leads on to the payment screen.
 * Each button checks its form on the UI thread, then starts an AsyncTask that sends the stored
 * token and the form fields to checkoutUri and parses the JSON reply with Gson into a response
 * field, which onPostExecute reads back. On a "200" status with login_status set,
 * saveEmailAndRegister stores the email, forces push registration and starts SubscribeTask, whose
 * completion calls openPaymentPage to write the login flags and hand myOrder to PaymentActivity. A
 * shared non-cancelable loadingDialog covers each request, and a forgot-password dialog sends its
 * own request to the general API.
 */
package com.ralmeto.keretaapi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ralmeto.keretaapi.gcm.RegistrationIntentService;
import com.ralmeto.keretaapi.gson.gSonCheckOutLoginUsed;
import com.ralmeto.keretaapi.gson.gSonForgotPasswordUsed;
import com.ralmeto.keretaapi.gson.gSonMyOrder;
import com.ralmeto.keretaapi.net.HttpRequestClient;
import com.ralmeto.keretaapi.util.AppConfig;
import com.ralmeto.keretaapi.util.AppUtils;
import com.ralmeto.keretaapi.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * analytics, resetTitle and getLanguageCode are not declared here and are inherited from
 * BaseActivity.
 */
public class CheckoutActivity extends BaseActivity
{
    /**
     * Opened in onCreate on the file named by R.string.pref_key; it supplies the saved contact
     * fields and the session token, and receives the login flags written by openPaymentPage.
     */
    private SharedPreferences prefs;
    private EditText loginEmailInput;
    private EditText loginPasswordInput;
    private EditText createFirstNameInput;
    private EditText createLastNameInput;
    private EditText createEmailInput;
    private EditText createPhoneInput;
    private CheckBox registerTermsCheckBox;
    private CheckBox loginTermsCheckBox;
    private Spinner titleSpinner;

    private Button loginButton;
    private Button createAccountButton;

    /**
     * Order taken from the launching Intent under "myorder" and passed on unchanged to
     * PaymentActivity.
     */
    private gSonMyOrder myOrder;

    /**
     * Read once in onCreate and sent as the "token" parameter by LoginTask, CreateAccountTask and
     * ForgotPasswordTask; stays empty when no token was stored.
     */
    private String token = "";

    /**
     * Endpoint for both login and account creation, taken from the launching Intent; the two
     * requests differ only in their parameters, flagLogin versus saveContinue.
     */
    private String checkoutUri;

    /**
     * Shared by all four tasks: each shows it in onPreExecute and hides it once its result is
     * handled. Because it cannot be cancelled, it blocks further taps while a request is running.
     */
    private ProgressDialog loadingDialog;

    private  TextView loginText;
    private TextView registerText;

    private LinearLayout signinLayout;

    private TextView forgotPasswordText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);

        analytics.trackScreen("/CheckoutActivity");

        resetTitle();

        // Keeps the keyboard closed on entry, so the prefilled forms stay visible.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Must run before fillSavedFields and the listener setup below, since both use the bound
        // views.
        bindViews();

        // prefs has to be assigned before fillSavedFields runs at the end of onCreate, and token
        // before any task can start.
        prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        token = prefs.getString("Token","");

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("Loading...");
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(false);

        // Both extras are read without a fallback, so myOrder and checkoutUri stay null if the
        // Intent lacks them.
        myOrder = getIntent().getParcelableExtra("myorder");
        checkoutUri = getIntent().getStringExtra("checkoutUri");

        // Android 2.2: hide the sign-in layout
        if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.FROYO)
        {
            signinLayout.setVisibility(View.GONE);
        }

        // Validation runs first, and only a passing form fires the analytics event and starts
        // LoginTask. The String[] given to execute becomes the varargs array itself, which is why
        // the String[] cast in doInBackground succeeds.
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (validateLoginForm())
                {
                    analytics.trackEvent("Click", "Button", "Login");

                    new LoginTask(view.getContext(),
                                  loginEmailInput.getText().toString(),
                                  loginPasswordInput.getText().toString())
                            .execute(new String[]{""});
                }
            }
        });

        forgotPasswordText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                showForgotPasswordDialog();

            }
        });

        // Same pattern as login: validateCreateForm gates the event and CreateAccountTask, which
        // reads the form fields itself at request time.
        createAccountButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (validateCreateForm())
                {
                    analytics.trackEvent("Click", "Button", "Create Account");

                    new CreateAccountTask(view.getContext()).execute(new String[]{""});
                }
            }
        });

        // Runs last, once the views and prefs are both ready.
        fillSavedFields();
    }

    /**
     * Prefills both forms from saved contact data; a missing key gives empty text, or title index
     * 0 for the spinner. The same saved email fills both the login and the create email field.
     */
    private void fillSavedFields()
    {
        loginEmailInput.setText(prefs.getString("conEmailAddress", ""));
        moveCursorToEnd(loginEmailInput);

        createEmailInput.setText(prefs.getString("conEmailAddress", ""));
        moveCursorToEnd(createEmailInput);

        titleSpinner.setSelection(prefs.getInt("ConSalutation", 0));

        createFirstNameInput.setText(prefs.getString("ConFirstName", ""));
        moveCursorToEnd(createFirstNameInput);

        createLastNameInput.setText(prefs.getString("ConLastName", ""));
        moveCursorToEnd(createLastNameInput);

        createPhoneInput.setText(prefs.getString("ConPhone", ""));
        moveCursorToEnd(createPhoneInput);
    }

    /**
     * Moves the caret past the prefilled text; for "abc" the selection index becomes 3.
     */
    private void moveCursorToEnd(EditText input)
    {
        input.setSelection(input.getText().length());
    }

    /**
     * Success path shared by LoginTask and CreateAccountTask: it stores the email, forces push
     * registration and starts SubscribeTask, whose completion opens the payment page. For a null
     * or empty email no subscription runs, so the payment page is not opened from here.
     */
    void saveEmailAndRegister(String email)
    {
        // Simpan email
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("emailLoginAddress", email);
        // commit writes synchronously, so the value is stored before the background work starts.
        editor.commit();

        // true bypasses the sentTokenToServer check in registerGcm, so registration restarts on
        // every successful sign-in.
        registerGcm(true);

        // Subscribe ke server mailist
        if (email!=null && !email.equals("")) {

            SubscribeTask task = new SubscribeTask(getApplicationContext(), email);

            // From API 11 the plain execute runs tasks one at a time on a serial executor; the
            // thread pool lets this request run without queuing behind other AsyncTasks. The three
            // null params are not read by subscribeToSendy.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{null, null, null});
            else
                task.execute(new String[]{null, null, null});
        }

    }

    /**
     * Builds a dialog with one email field prefilled from the saved contact email. Send starts
     * ForgotPasswordTask with whatever text was typed, without the format check the main forms
     * apply.
     */
    void showForgotPasswordDialog()
    {
        // Local reference to the same preferences file as the prefs field.
        final SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);

        final LayoutInflater inflater = LayoutInflater.from(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true);

        builder.setTitle(getString(R.string.Forgot_Password_Title));

        final View view = inflater.inflate(R.layout.dialog_forgot_password, null);

        builder.setIcon(R.drawable.ic_launcher);

        final EditText emailInput = (EditText) view.findViewById(R.id.editTextEmail);
        emailInput.setText(prefs.getString("conEmailAddress",""));
        emailInput.setSelection(emailInput.getText().toString().length());

        builder.setCancelable(true);

        builder.setView(view);

        builder.setPositiveButton(getString(R.string.Forgot_Password_Send), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                String email = emailInput.getText().toString();

                // AlertDialog closes itself after a button click, so while the request runs only
                // loadingDialog remains on screen.
                new ForgotPasswordTask(getApplicationContext(), email).execute(new String[0]);
            }
        });

        builder.setNegativeButton(getString(R.string.Forgot_Password_Cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        builder.show();

    }

    private boolean validateCreateForm()
    {
        try
        {
            if (createEmailInput.getText().toString().equals(""))
            {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_email_empty);
                return false;
            } else if (!Patterns.EMAIL_ADDRESS.matcher(createEmailInput.getText().toString()).matches())
            {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_email_wrong);
                return false;
            } else if (createPhoneInput.getText().toString().equals(""))
            {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_handphone_empty);
                return false;
            } else if (createLastNameInput.getText().toString().equals(""))
            {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_nama_belakang_empty);
                return false;
            } else if (createFirstNameInput.getText().toString().equals(""))
            {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_nama_depan_empty);
                return false;
            }
            else if(!registerTermsCheckBox.isChecked())
            {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_term_and_condition);
                return false;
            }
        }catch (NullPointerException e)
        {
            AppUtils.showLongToast(getApplicationContext(), R.string.err_email_empty);
            return false;
        }

        return true;
    }

    /**
     * Same first-failure order for login: empty email, bad format, empty password, then unchecked
     * terms.
     */
    private boolean validateLoginForm()
    {
        try
        {
            if (loginEmailInput.getText().toString().equals(""))
            {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_email_empty);
                return false;
            } else if (!Patterns.EMAIL_ADDRESS.matcher(loginEmailInput.getText().toString()).matches())
            {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_email_wrong);
                return false;
            } else if (loginPasswordInput.getText().toString().equals(""))
            {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_password_empty);
                return false;
            }
            else if(!loginTermsCheckBox.isChecked())
            {
                AppUtils.showLongToast(getApplicationContext(), R.string.err_term_and_condition);
                return false;
            }
        }catch (NullPointerException e)
        {
            AppUtils.showLongToast(getApplicationContext(), R.string.err_email_empty);
            return false;
        }

        return true;
    }

    /**
     * Looks up every view the activity uses; the terms text setup at the end needs both checkboxes
     * bound first.
     */
    private void bindViews()
    {
        loginEmailInput = (EditText) findViewById(R.id.editTextLoginEmail);
        loginPasswordInput = (EditText) findViewById(R.id.editTextLoginPassword);

        createFirstNameInput = (EditText) findViewById(R.id.editTextCreateNamaDepan);
        createLastNameInput = (EditText) findViewById(R.id.editTextCreateNamaBelakang);
        createEmailInput = (EditText) findViewById(R.id.editTextCreateEmail);
        createPhoneInput = (EditText) findViewById(R.id.editTextCreateHandphone);

        loginButton = (Button) findViewById(R.id.buttonLogin);
        createAccountButton = (Button) findViewById(R.id.buttonCreateSave);

        titleSpinner = (Spinner) findViewById(R.id.spinnerCreateTitle);

        signinLayout = (LinearLayout) findViewById(R.id.LinearLayoutSingin);

        forgotPasswordText = (TextView) findViewById(R.id.textForgetPassword);

        loginText = (TextView) findViewById(R.id.text_view_login);
        loginTermsCheckBox = (CheckBox) findViewById(R.id.checkbox_view_login);

        registerText = (TextView) findViewById(R.id.text_view_register);
        registerTermsCheckBox = (CheckBox) findViewById(R.id.checkbox_view_register);

        setupTermsLinks(loginTermsCheckBox, loginText);
        setupTermsLinks(registerTermsCheckBox, registerText);
    }

    /**
     * Marks the user as logged in and records guest status: flag 0 stores status_guest true, any
     * other value stores false. FLAG_ACTIVITY_NEW_TASK is needed because c can be an application
     * context, which cannot start an activity without it; finish then drops checkout from the back
     * stack.
     */
    public void openPaymentPage(Context c,int flag)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("status_login", true);
        if(flag == 0)
            editor.putBoolean("status_guest",true);
        else
            editor.putBoolean("status_guest",false);
        editor.commit();

        Intent payment = new Intent(c, PaymentActivity.class);
        payment.putExtra("myorder", myOrder);
        payment.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(payment);
        finish();
    }

    /**
     * With force true registration always restarts; with force false it restarts only while
     * sentTokenToServer, read from the default preferences rather than the pref_key file, is still
     * false.
     */
    private void registerGcm(boolean force)
    {
        // Check device for Play Services APK.
        // If check succeeds, proceed with GCM registration.
        if (AppUtils.checkPlayServices(this)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
            if(!force && sentToken)
            {
                Logger.debug("zz", "Sudah Regis GCM");
            }
            else {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }

        } else {
            Logger.debug("zz", "No valid Google Play Services APK found.");

        }
    }

    /**
     * Builds the agreement sentence from spans: the leading agree text toggles the checkbox, and
     * the terms and privacy parts open web pages. Each span is set right after its text is
     * appended, from text.length() minus that piece's length up to text.length(), so it covers
     * exactly the piece just added; a 7-character agree string plus its space gives a first span
     * of 0 to 8.
     */
    private void setupTermsLinks(final CheckBox checkBox, TextView textView)
    {
        SpannableStringBuilder text = new SpannableStringBuilder(getResources().getString(R.string.text_agree) + " " );
        text.setSpan(new ClickableSpan()
                     {
                         // Drawn in the plain text color without underline so the toggle part does
                         // not look like a link; the two page spans keep the default link style.
                         @Override
                         public void updateDrawState(TextPaint ds)
                         {
                             ds.setColor(getResources().getColor(R.color.all_text_color));
                             ds.setUnderlineText(false);
                         }

                         @Override
                         public void onClick(View view)
                         {
                             checkBox.setChecked(!checkBox.isChecked());
                         }
                     }, text.length() - (getResources().getString(R.string.text_agree) + " ").length(), text.length(), 0);

        text.append(getResources().getString(R.string.text_term_of_services));
        text.setSpan(new ClickableSpan() {
                         @Override
                         public void onClick(View view)
                         {
                             Intent termsIntent = new Intent(Intent.ACTION_VIEW, (Uri
                                                                     .parse("http://www.booking-site.example/terms-of-service")));
                             startActivity(termsIntent);

                         }
                     }, text.length() - getResources().getString(R.string.text_term_of_services).length(), text.length(), 0);

        // The joining text gets no span, so taps on it do nothing.
        text.append(" " + getResources().getString(R.string.text_and) + " ");

        text.append(getResources().getString(R.string.text_privacy_policy));
        text.setSpan(new ClickableSpan() {
                         @Override
                         public void onClick(View view)
                         {
                             Intent termsIntent = new Intent(Intent.ACTION_VIEW, (Uri
                                                                     .parse("http://www.booking-site.example/privacy-policy")));
                             startActivity(termsIntent);

                         }
                     }, text.length() - getResources().getString(R.string.text_privacy_policy).length(), text.length(), 0);

        // Without LinkMovementMethod the ClickableSpans would never receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(text, TextView.BufferType.SPANNABLE);
    }

    /**
     * Raw AsyncTask, so params and result are Object. The background step stores the parsed reply
     * in response and returns null, and onPostExecute reads response on the UI thread after
     * doInBackground has finished.
     */
    class LoginTask extends AsyncTask
    {
        Context context;
        String email;
        String password;

        gSonCheckOutLoginUsed response;

        private LoginTask(Context context, String email, String password)
        {
            this.context = context.getApplicationContext();
            this.email = email;
            this.password = password;
        }

        /**
         * Any exception, such as a network failure or malformed JSON, is printed and leaves
         * response null, which onLoginResult reports as a connection error.
         */
        protected String requestLogin(String... uri)
        {
            try
            {
                HttpRequestClient client = new HttpRequestClient(checkoutUri, getApplicationContext());

                Map<String, String> parameter = new HashMap<String, String>();

                parameter.put("token", token);
                parameter.put("email", email);
                parameter.put("password", password);
                // flagLogin set to 1 is what marks this call to checkoutUri as a login.
                parameter.put("flagLogin", "1");
                parameter.put("output", "json");
                parameter.put("lang", getLanguageCode());

                String result = client.getUrl("", parameter);

                Gson gson = new Gson();

                response = gson.fromJson(result, gSonCheckOutLoginUsed.class);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return requestLogin((String[]) params);
        }

        /**
         * Hides the dialog, then a missing response gives a connection-error toast. Otherwise the
         * diagnostic goes to handleTokenResponse, and a confirm with status "200" and login_status
         * true leads to saveEmailAndRegister; a confirm with another status shows a connection
         * error, and login_status false shows nothing more.
         */
        protected void onLoginResult(String result)
        {
            super.onPostExecute(result);
            loadingDialog.hide();

            if (response == null)
            {
                AppUtils.showLongToast(getApplicationContext(),
                               R.string.err_connectionError);
            }
            else
            {
                AppUtils.handleTokenResponse(response.diagnostic, getApplicationContext());

                // Server error messages take precedence over confirm. If both are null, nothing
                // beyond handleTokenResponse is shown.
                if (response.diagnostic.error_msgs != null)
                    AppUtils.showLongToast(getApplicationContext(), response.diagnostic.error_msgs);
                else if (response.diagnostic.confirm != null)
                {
                    if (!response.diagnostic.status.equals("200"))
                    {
                        AppUtils.showLongToast(getApplicationContext(),
                                       R.string.err_connectionError);
                    }
                    else
                    {
                        if (response.login_status)
                        {
                            saveEmailAndRegister(email);
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onLoginResult((String) result);
        }

        @Override
        protected void onPreExecute()
        {
            loadingDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Same request and result pattern as LoginTask, sending the create form to checkoutUri instead
     * of credentials.
     */
    class CreateAccountTask extends AsyncTask
    {
        Context context;

        gSonCheckOutLoginUsed response;

        private CreateAccountTask(Context context)
        {
            this.context = context.getApplicationContext();
        }

        /**
         * The form values are read here on the background thread when the request runs, not when
         * the task was created.
         */
        protected String requestCreateAccount(String... uri)
        {
            try
            {
                HttpRequestClient client = new HttpRequestClient(checkoutUri, getApplicationContext());

                Map<String, String> parameter = new HashMap<String, String>();

                parameter.put("token", token);
                // AppUtils.getSalutation turns the spinner position into the value sent.
                parameter.put("salutation", AppUtils.getSalutation(titleSpinner.getSelectedItemPosition()));
                parameter.put("firstName", createFirstNameInput.getText().toString());
                parameter.put("lastName", createLastNameInput.getText().toString());
                parameter.put("emailAddress", createEmailInput.getText().toString());
                parameter.put("phone", createPhoneInput.getText().toString());
                // saveContinue, sent in place of flagLogin, is what sets this request apart from
                // LoginTask's call to the same URI.
                parameter.put("saveContinue", "2");
                parameter.put("output", "json");
                parameter.put("lang", getLanguageCode());

                String result = client.getUrl("", parameter);

                Gson gson = new Gson();

                response = gson.fromJson(result, gSonCheckOutLoginUsed.class);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return requestCreateAccount((String[]) params);
        }

        /**
         * Unlike onLoginResult, a confirm whose status is not "200" shows nothing here. On success
         * the email is read again from the form rather than from the values sent.
         */
        protected void onCreateAccountResult(String result)
        {
            super.onPostExecute(result);
            loadingDialog.hide();

            if (response == null)
            {
                AppUtils.showLongToast(getApplicationContext(),
                               R.string.err_connectionError);
            }
            else
            {
                AppUtils.handleTokenResponse(response.diagnostic, getApplicationContext());

                if (response.diagnostic.error_msgs != null)
                {
                    AppUtils.showLongToast(getApplicationContext(), response.diagnostic.error_msgs);
                }
                else if (response.diagnostic.confirm != null)
                {
                    if(response.diagnostic.status.equals("200")) {
                        if (response.login_status) {
                            saveEmailAndRegister(createEmailInput.getText().toString());
                        }
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onCreateAccountResult((String) result);
        }

        @Override
        protected void onPreExecute()
        {
            loadingDialog.show();

            super.onPreExecute();
        }
    }
    /**
     * Started from the forgot-password dialog and sent to AppConfig.apiUrl plus
     * /general_api/forget_password instead of checkoutUri.
     */
    class ForgotPasswordTask extends AsyncTask
    {
        Context context;

        String email;

        gSonForgotPasswordUsed response;

        private ForgotPasswordTask(Context context, String email)
        {
            this.context = context.getApplicationContext();
            this.email = email;
        }

        protected String requestForgotPassword(String... uri)
        {
            try
            {
                HttpRequestClient client = new HttpRequestClient(AppConfig.apiUrl + "/general_api/forget_password", getApplicationContext());

                Map<String, String> parameter = new HashMap<String, String>();

                parameter.put("token", token);
                parameter.put("email",email);
                parameter.put("output", "json");
                parameter.put("lang", getLanguageCode());


                String result = client.getUrl("", parameter);

                Gson gson = new Gson();

                response = gson.fromJson(result, gSonForgotPasswordUsed.class);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return requestForgotPassword((String[]) params);
        }

        /**
         * The loading dialog is hidden last here, after the toasts, while the other tasks hide it
         * first.
         */
        protected void onForgotPasswordResult(String result)
        {
            super.onPostExecute(result);

            if (response == null)
            {
                AppUtils.showLongToast(getApplicationContext(),
                               R.string.err_connectionError);
            }
            else
            {
                AppUtils.handleTokenResponse(response.diagnostic, getApplicationContext());

                if (response.diagnostic.error_msgs != null)
                {
                    AppUtils.showLongToast(getApplicationContext(), response.diagnostic.error_msgs);
                }
                else if (response.diagnostic.confirm != null)
                {
                    if(response.diagnostic.status.equals("200"))
                    {
                        // A server-supplied updateStatus text is shown when present; otherwise the
                        // bundled success string is used.
                        if(response.result.updateStatus == null)
                            Toast.makeText(getApplicationContext(),getString(R.string.Forgot_Password_Success), Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(getApplicationContext(), response.result.updateStatus, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        AppUtils.showLongToast(getApplicationContext(),R.string.err_connectionError);
                    }
                }
            }

            loadingDialog.hide();
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onForgotPasswordResult((String) result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            loadingDialog.show();
        }
    }

    /**
     * Started only from saveEmailAndRegister; its completion is what moves the user on to the
     * payment page.
     */
    class SubscribeTask extends AsyncTask
    {

        Context context;
        String email = "";

        private SubscribeTask(Context context, String email)
        {
            this.context = context.getApplicationContext();
            this.email = email;
        }

        /**
         * Exceptions are printed and the method still returns null, so onSubscribeResult opens the
         * payment page whether or not this request succeeded.
         */
        protected String subscribeToSendy(String... uri)
        {
            try
            {
                HttpRequestClient client = new HttpRequestClient(AppConfig.SUBSCRIBE_URL, getApplicationContext());

                Map<String, String> parameter = new HashMap<String, String>();

                // First and last names are joined with no separator, so "First" and "Last" give
                // "FirstLast"; a missing key adds an empty string.
                parameter.put("name", prefs.getString("ConFirstName","") + prefs.getString("ConLastName", ""));
                parameter.put("email", email);
                parameter.put("list", AppConfig.SUBSCRIBE_LIST_ID);
                parameter.put("boolean", "true");


                String result = client.request("", parameter);

                Logger.debug("zz", "result sendy : " + result);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return subscribeToSendy((String[]) params);

        }

        /**
         * context holds the application context, which is why openPaymentPage adds NEW_TASK; flag
         * 0 records the user as a guest.
         */
        protected void onSubscribeResult(String result)
        {
            super.onPostExecute(result);
            loadingDialog.hide();

            openPaymentPage(context,0);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onSubscribeResult((String) result);
        }

        @Override
        protected void onPreExecute()
        {
            // Shows the dialog again, since LoginTask or CreateAccountTask hid it before calling
            // saveEmailAndRegister.
            super.onPreExecute();

            loadingDialog.show();
        }
    }
}
