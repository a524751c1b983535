/*
 * Password-reset screen. It can prefill the email field from an intent extra. On submit,
 * `ForgotPasswordTask` checks that last name, phone and email are all filled in. If any are
 * missing, it builds an HTML list of them and shows it in an error dialog instead of calling the
 * server. Otherwise it logs in with the guest credentials from `Constance` and asks the API to
 * reset the password. On success, a dialog's handler returns to `LoginActivity` with the same
 * email prefilled. A waiting dialog stays up from task start until `onPostExecute`.
 */
package com.belnonex.ru.gdc.notaryact;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.dialog.ErrorDialog;
import com.belnonex.ru.gdc.notaryact.dialog.WaitingDialog;
import com.belnonex.ru.gdc.notaryact.exception.ApplicationException;
import com.belnonex.ru.gdc.notaryact.exception.EmptyFieldException;
import com.belnonex.ru.gdc.notaryact.exception.ErrorApiException;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.util.StringUtils;

public class ForgotPasswordActivity extends BaseActivity {

    /**
     * Key of the intent extra that prefills the email field. It is not final, so it can be
     * reassigned.
     */
    public static String EXTRA_PREFILL_EMAIL = "EXTRA_PREFILL_EMAIL";

    private String prefillEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The field is filled only when the extra is present; otherwise it stays as the layout
        // defines it.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_PREFILL_EMAIL)) {
            prefillEmail = getIntent().getStringExtra(EXTRA_PREFILL_EMAIL);
        }

        if (prefillEmail != null) {
            EditText emailEditText = (EditText) findViewById(R.id.login_editEmail);
            emailEditText.setText(prefillEmail);
        }
    }

    public void forgotPasswordClick(View v) {
        // Each click creates a new task, so `errorfields` and `exception` start empty on every
        // attempt.
        new ForgotPasswordTask().execute(null, null, null);
    }

    private class ForgotPasswordTask extends AsyncTask<Void, Void, Void> {

        /**
         * Kept so the success handler can pass the email on to `LoginActivity`.
         */
        private String email;
        private WaitingDialog newFragment = null;
        private Exception exception = null;
        /**
         * Accumulates one "field is required" message per empty field, separated by `<br/>`.
         */
        private String errorfields = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the background work starts and dismissed as the first step of
            // `onPostExecute`, whatever the outcome.
            newFragment = WaitingDialog.newInstance("");
            newFragment.show(getSupportFragmentManager(), "dialog");
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            newFragment.dismiss();

            if (exception == null) {
                ErrorDialog.newInstance(getString(R.string.forgotPassword_ok_header), getString(R.string.forgotPassword_ok_body), new Handler() {
                    public void handleMessage(Message message) {
                        super.handleMessage(message);
                        Intent intent = new Intent(ForgotPasswordActivity.this, LoginActivity.class);
                        intent.putExtra(LoginActivity.EXTRA_PREFILL_EMAIL, email);
                        // If `LoginActivity` is already in the back stack,
                        // `FLAG_ACTIVITY_CLEAR_TOP` removes the activities above it, this one
                        // included.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }).show(getSupportFragmentManager(), "errorFragment");

            }

            if (exception instanceof NetworkException) {
                Log.e(tag, "" + exception);
                Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.exception_NetworkException), Toast.LENGTH_LONG).show();
            }

            if (exception instanceof ErrorApiException) {
                ErrorApiException errorApiException = (ErrorApiException) exception;

                // Any API error shows this same fixed header and body; the exception's own details
                // are not displayed.
                ErrorDialog.newInstance(getString(R.string.forgotPassword_error_header2), getString(R.string.forgotPassword_error_body2), new Handler() {
                    public void handleMessage(Message message) {
                        super.handleMessage(message);
                    }
                }).show(getSupportFragmentManager(), "errorFragment");
            }

            if (exception instanceof EmptyFieldException) {
                // Example: if last name and email are empty, the body becomes the bold heading,
                // two line breaks, then "<last name hint> <is required><br/><email hint> <is
                // required>".
                String text = "<b>" + getString(R.string.createAccount_error_body) + "</b>" + "<br/>" + "<br/>" + errorfields;
                ErrorDialog.newInstance(getString(R.string.forgotPassword_error_header), text, new Handler() {
                    public void handleMessage(Message message) {
                        super.handleMessage(message);
                    }
                }).show(getSupportFragmentManager(), "errorFragment");
            }

            // These checks are separate `if` statements rather than `else if`. An exception
            // matching several types shows each matching message, and one matching none shows
            // nothing.
            if (exception instanceof ApplicationException) {
                Log.e(tag, "" + exception);
                Toast.makeText(ForgotPasswordActivity.this, getResources().getString(R.string.exception_ApplicationException), Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            EditText editEmail = (EditText) findViewById(R.id.login_editEmail);
            EditText editLastname = (EditText) findViewById(R.id.login_editLastname);
            EditText editPhone = (EditText) findViewById(R.id.login_editphone);

            // Fields are checked in the order last name, phone, email. Each empty one appends its
            // hint text plus the "is required" text, with `<br/>` added only after the first
            // entry.
            String lastName = editLastname.getText().toString();
            if (StringUtils.isEmpty(lastName)) {
                if (errorfields.length() != 0) errorfields += "<br/>";
                errorfields += getString(R.string.createAccount_lastName_hint) + " " + getString(R.string.createAccount_is_required);
            }

            String phone = editPhone.getText().toString();
            if (StringUtils.isEmpty(phone)) {
                if (errorfields.length() != 0) errorfields += "<br/>";
                errorfields += getString(R.string.createAccount_phone_hint) + " " + getString(R.string.createAccount_is_required);
            }

            final String email = editEmail.getText().toString();
            this.email = email;
            if (StringUtils.isEmpty(email)) {
                if (errorfields.length() != 0) errorfields += "<br/>";
                errorfields += getString(R.string.createAccount_email_hint) + " " + getString(R.string.createAccount_is_required);
            }

            // Any missing field ends the task here, so no network call is made.
            if (errorfields.length() > 0) {
                exception = new EmptyFieldException();
                return null;
            }

            NotaryActApi api = getNotaryActApplication().getApi();

            try {
                // The reset is sent after a guest login on the same API object. If the login
                // throws, the reset is never attempted.
                api.doLogin(ForgotPasswordActivity.this, Constance.guest_email, Constance.guest_password);
                api.doResetPassword(email, phone, lastName);
            } catch (Exception e) {
                exception = e;
            }

            return null;
        }
    }
}
