/*
 * Runs the account sign-up screen: on creation it logs in with guest credentials in the
 * background, downloads the state list into the local database and fetches the licence terms, then
 * reads the states back for the picker. The user picks a state from a single-choice dialog and
 * accepts the terms through a licence dialog before submitting. Submission runs a second
 * background task that checks every form field, collecting all problems into one HTML message, and
 * calls the API to create the account only when nothing is missing. On success it starts the login
 * task with the same email and password; on failure it shows a toast or a dialog chosen by the
 * exception type and the first API error.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.dao.DbAdapter;
import com.belnonex.ru.gdc.notaryact.dialog.ErrorDialog;
import com.belnonex.ru.gdc.notaryact.dialog.LicenceDialog;
import com.belnonex.ru.gdc.notaryact.dialog.ReactivateAccountDialog;
import com.belnonex.ru.gdc.notaryact.dialog.ResetPasswordDialog;
import com.belnonex.ru.gdc.notaryact.dialog.WaitingDialog;
import com.belnonex.ru.gdc.notaryact.exception.ApplicationException;
import com.belnonex.ru.gdc.notaryact.exception.EmptyFieldException;
import com.belnonex.ru.gdc.notaryact.exception.ErrorApiException;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.exception.UnauthorizedException;
import com.belnonex.ru.gdc.notaryact.model.Account;
import com.belnonex.ru.gdc.notaryact.model.State;
import com.belnonex.ru.gdc.notaryact.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity implements user registration activity.
 */
public class AccountActivity extends BaseActivity {

    /**
     * Reference to task that loads states list.
     */
    private LoadAccountDataTask loadAccountDataTask;

    /**
     * Shows the chosen state's name; only the picker dialog writes to it.
     */
    private TextView locationStateField = null;
    /**
     * Licence text fetched by the load task; it stays null until doGetEula returns and is handed
     * to the licence dialog as is.
     */
    private String terms = null;
    // checkbox
    private CheckBox licenceCheckBox = null;
    // loaded states
    protected List<State> statesArray;
    // selected state index
    private int selectedStateIndex = -1;

    /**
     * Wires the toolbar with an up arrow, the state field and the terms checkbox, then starts the
     * load task; the checkbox listener forwards every change to clickReviewTerms.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup view
        setContentView(R.layout.account_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // state select
        locationStateField = (TextView) findViewById(R.id.locationStateField);

        // checkbox
        licenceCheckBox = (CheckBox) findViewById(R.id.reviewTermsField);
        licenceCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        clickReviewTerms(buttonView, isChecked);
                    }
                });
        // Load data in background
        loadAccountDataTask = new LoadAccountDataTask();
        // Runs on a background thread, and its onPostExecute is what fills statesArray, so
        // statesArray stays unset until the load succeeds.
        loadAccountDataTask.execute();
    }

    /**
     * Create user.
     */
    public void createAccountClick(View v) {
        // A new task is created per click because an AsyncTask instance can be executed only once;
        // doInBackground ignores the null arguments.
        new CreateAccountTask().execute(null, null, null);
    }

    /**
     * Handles 'Select state' click event.
     *
     * @param view View
     */
    public void selectState(View view) {
        // Builds the picker labels in the same order as statesArray, so the clicked position can
        // index statesArray directly.
        List<String> items = new ArrayList<String>();
        for (State state : statesArray) {
            items.add(state.getStateName());
        }
        String[] states = items.toArray(new String[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                AccountActivity.this);
        builder.setTitle(getString(R.string.addEntry_selectState));
        // Passing selectedStateIndex preselects the current choice, and its initial -1 marks no
        // item. Example: picking the third entry shows its name in the field and stores 2, which
        // CreateAccountTask later turns into statesArray.get(2).getStateCode().
        builder.setSingleChoiceItems(states, selectedStateIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        locationStateField
                                .setText(statesArray.get(item).getStateName());
                        selectedStateIndex = item;
                        // Closes the dialog right after the choice, so one tap both selects and
                        // dismisses.
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called on every checkbox change but acts only when the box becomes checked: it opens the
     * licence dialog with the loaded terms and lets the dialog's reply decide the final state of
     * the box.
     */
    public void clickReviewTerms(View view, boolean isChecked) {
        CheckBox checkBox = ((CheckBox) view);

        // Is the view now checked?
        boolean checked = checkBox.isChecked();
        // Reads the box itself rather than the isChecked argument; both hold the new state at this
        // point. Unchecking opens nothing.
        if (checked) {
            LicenceDialog dialog = LicenceDialog.newInstance(terms,
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            // The dialog reports acceptance with what == 1 and any other code
                            // clears the box, so the box stays checked only after an accept reply.
                            // Clearing it calls this method again with the box unchecked, which
                            // does nothing.
                            if (msg.what == 1) {
                                licenceCheckBox.setChecked(true);
                            } else {
                                licenceCheckBox.setChecked(false);
                            }
                        }
                    });
            dialog.show(getSupportFragmentManager(), "errorFragment");
        }
    }

    /**
     * Task that logs in as guest, loads states list (stored to database) and licence terms from
     * server.
     */
    private class LoadAccountDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set by doInBackground and read in onPostExecute; a non-null value means the load failed.
         */
        private Exception exception;
        private WaitingDialog newFragment = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The waiting dialog stays up until onPostExecute dismisses it, and exception is reset
            // before the background work starts.
            newFragment = WaitingDialog.newInstance("");
            newFragment.show(getSupportFragmentManager(), "dialog");
            exception = null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            newFragment.dismiss();
            // Check for some exception
            if (exception != null) {
                try {
                    // Rethrows the stored exception only to log it in one place; whatever its
                    // type, the user sees the network error text.
                    throw exception;
                } catch (Exception e) {
                    Log.e(tag, "" + e);
                    ErrorDialog dialog = ErrorDialog.newInstance(
                            getResources().getString(
                                    R.string.exception_NetworkException),
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    // Any message from the error dialog closes the activity,
                                    // leaving the form unusable without states and terms.
                                    finish();
                                }
                            });
                    dialog.show(getSupportFragmentManager(), "errorFragment");
                }
            } else {
                DbAdapter db = getDbAdapter();
                // Reads back the states that doStatesDownload stored, so statesArray holds the
                // server list only after a successful load.
                statesArray = db.getAllStates();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            NotaryActApi api = getNotaryActApplication().getApi();
            DbAdapter dbAdapter = getDbAdapter();

            try {
                // Guest login runs first, then the state download and the EULA call; the first of
                // these to throw skips the rest, so terms can stay null.
                api.doLogin(AccountActivity.this, Constance.guest_email, Constance.guest_password);

                // Load and store states list.
                api.doStatesDownload(dbAdapter);
                // Load and store terms text
                terms = api.doGetEula();
            } catch (UnauthorizedException e) {
                // Only these three exception types are caught and saved for onPostExecute; the
                // Void result is always null.
                this.exception = e;
                Log.e(tag, "" + e);
            } catch (NetworkException e) {
                exception = e;
                Log.e(tag, "" + e);
            } catch (ErrorApiException e) {
                exception = e;
                Log.e(tag, "" + e);
            }
            return null;
        }
    }

    /**
     * Task that actually create account on server.
     */
    private class CreateAccountTask extends AsyncTask<Void, Void, Void> {
        private WaitingDialog newFragment = null;
        private Exception exception = null;
        /**
         * Accumulates one entry per failed check, joined with <br/> so the error dialog renders
         * each on its own line.
         */
        private String errorfields = "";
        /**
         * password and email are captured during validation and reused in onPostExecute for the
         * login task or the reset and reactivate dialogs.
         */
        private String password;
        private String email;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            newFragment = WaitingDialog.newInstance("");
            newFragment.show(getSupportFragmentManager(), "dialog");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            newFragment.dismiss();

            // Do login if all ok
            if (exception == null) {
                // A null exception means the account was created, so login starts with the same
                // credentials; none of the instanceof checks below match null.
                new AccountActivity.OnlineLoginTask(AccountActivity.this,
                        email,
                        password).execute(null, null, null);
            }

            // Check for some exception
            if (exception instanceof NetworkException) {
                Log.e(tag, "" + exception);
                Toast.makeText(
                        AccountActivity.this,
                        getResources().getString(
                                R.string.exception_NetworkException),
                        Toast.LENGTH_LONG).show();
            }
            // Check error api
            if (exception instanceof ErrorApiException) {
                List<String> errors = ((ErrorApiException) exception)
                        .getErrors();

                // Only the first API error is compared with the known texts: an active existing
                // account offers a password reset for the entered email, a disabled one offers
                // reactivation, and both return before the generic handling.
                if ((errors != null)
                        && (errors.size() > 0)
                        && (errors
                        .get(0)
                        .equals(getString(R.string.createAccount_error_api_active_account_exists)))) {
                    ResetPasswordDialog.newInstance(email).show(
                            getSupportFragmentManager(),
                            "resetPasswordFragment");
                    return;
                } else if ((errors != null)
                        && (errors.size() > 0)
                        && (errors
                        .get(0)
                        .equals(getString(R.string.createAccount_error_api_disabled_account_exists)))) {
                    ReactivateAccountDialog.newInstance(email).show(
                            getSupportFragmentManager(),
                            "reactivateAccountFragment");
                    return;
                } else {
                    // Generic API failure: a bold heading followed by every server error on its
                    // own line; a null error list leaves only the heading.
                    String message = "<b>"
                            + getString(R.string.createAccount_error_body) + "</b><br/>"
                            + "<br/>";
                    if (errors != null) {
                        for (String item : errors) {
                            message += item + "<br/>";
                        }
                    }
                    ErrorDialog dialog = ErrorDialog.newInstance(
                            getString(R.string.createAccount_error_header),
                            message,
                            new Handler() {
                                // The callback adds nothing, so closing the dialog leaves the user
                                // on the form to correct it.
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);

                                }
                            });
                    dialog.show(getSupportFragmentManager(), "errorFragment");
                }
            }
            // Validation failure: the dialog lists the entries collected in errorfields.
            if (exception instanceof EmptyFieldException) {
                String message = "<b>"
                        + getString(R.string.createAccount_error_body)
                        + "</b><br/><br/>"
                        + errorfields;
                ErrorDialog dialog = ErrorDialog.newInstance(
                        getString(R.string.createAccount_error_header),
                        message,
                      new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                            }
                        });
                dialog.show(getSupportFragmentManager(),
                        "errorFragment");
            }
            // Each check here is an independent if, so an exception matching several of these
            // types shows each matching message.
            if (exception instanceof ApplicationException) {

                Log.e(tag, "" + exception);
                Toast.makeText(
                        AccountActivity.this,
                        getResources().getString(
                                R.string.exception_ApplicationException),
                        Toast.LENGTH_LONG).show();

            }
        }

        /**
         * Every check runs even after an earlier one fails, so the user sees all problems at once;
         * the API is called only when errorfields stays empty.
         */
        @Override
        protected Void doInBackground(Void... params) {
            EditText firstNameField = (EditText) findViewById(
                    R.id.accountFirstNameField);
            EditText lastNameField = (EditText) findViewById(
                    R.id.accountLastNameField);
            EditText phoneField = (EditText) findViewById(
                    R.id.accountPhoneField);
            EditText emailField = (EditText) findViewById(
                    R.id.accountEmailField);
            EditText passwordField = (EditText) findViewById(
                    R.id.accountPasswordField);
            EditText rePasswordField = (EditText) findViewById(
                    R.id.accountRePasswordField);

            String firstName = "";
            String lastName = "";
            String phone = "";

            firstName = firstNameField.getText().toString();

            // Each empty required field adds its hint followed by the required text. Example: with
            // first name and phone empty, errorfields becomes the first-name entry, then <br/>,
            // then the phone entry.
            if (StringUtils.isEmpty(firstName)) {
                if (errorfields.length() != 0) {
                    errorfields += "<br/>";
                }
                errorfields += getString(R.string.createAccount_firstName_hint)
                        + " "
                        + getString(R.string.createAccount_is_required);
            }
            lastName = lastNameField.getText().toString();
            if (StringUtils.isEmpty(lastName)) {
                if (errorfields.length() != 0) {
                    errorfields += "<br/>";
                }
                errorfields += getString(R.string.createAccount_lastName_hint)
                        + " "
                        + getString(R.string.createAccount_is_required);
            }
            phone = phoneField.getText().toString();
            if (StringUtils.isEmpty(phone)) {
                if (errorfields.length() != 0) {
                    errorfields += "<br/>";
                }
                errorfields += getString(R.string.createAccount_phone_hint)
                        + " "
                        + getString(R.string.createAccount_is_required);
            }

            email = emailField.getText().toString();

            if (StringUtils.isEmpty(email)) {
                if (errorfields.length() != 0) {
                    errorfields += "<br/>";
                }
                errorfields += getString(R.string.createAccount_email_hint)
                        + " "
                        + getString(R.string.createAccount_is_required);

            }

            password = passwordField.getText()
                    .toString();

            if (StringUtils.isEmpty(password)) {
                if (errorfields.length() != 0) {
                    errorfields += "<br/>";
                }
                errorfields += getString(R.string.createAccount_password_hint)
                        + " "
                        + getString(R.string.createAccount_is_required);
            }
            String repassword = rePasswordField.getText()
                    .toString();

            if (StringUtils.isEmpty(repassword)) {
                if (errorfields.length() != 0) {
                    errorfields += "<br/>";
                }
                errorfields += getString(R.string.createAccount_repassword_hint)
                        + " "
                        + getString(R.string.createAccount_is_required);
            }
            // Compared even when either is empty: an empty password with a filled confirmation
            // reports both the missing password and the mismatch, while two empty fields report
            // only the two missing entries.
            if (!password.equals(repassword)) {
                if (errorfields.length() != 0) {
                    errorfields += "<br/>";
                }
                errorfields += getString(R.string.createAccount_repassword_error);
            }
            // The box stays checked only after the licence dialog's accept reply, so this check
            // requires the terms to have been accepted.
            if (!licenceCheckBox
                    .isChecked()) {
                if (errorfields.length() != 0) {
                    errorfields += "<br/>";
                }
                errorfields += getString(
                        R.string.createAccount_accept_error);
            }
            // -1 is the initial index and means no state was picked in the dialog.
            if (selectedStateIndex == -1) {
                if (errorfields.length() != 0) {
                    errorfields += "<br/>";
                }
                errorfields += getString(R.string.createAccount_state_text)
                        + " "
                        + getString(R.string.createAccount_is_required);

            }
            if (errorfields.length() > 0) {
                // The exception only signals the outcome to onPostExecute; the details live in
                // errorfields.
                this.exception = new EmptyFieldException();
                return null;
            }
            Account profile = new Account();
            profile.setFirstName(firstName);
            profile.setLastName(lastName);
            // Stores the state code, not the displayed name; selectedStateIndex indexes the same
            // list the picker showed.
            profile.setState(statesArray.get(selectedStateIndex).getStateCode());
            profile.setPhone(phone);
            NotaryActApi api = getNotaryActApplication().getApi();

            try {
                // Every failure from the create call, of any type, is stored for onPostExecute to
                // sort by type.
                api.doCreateAccount(profile, email, password);
            } catch (Exception e) {
                this.exception = e;
            }
            return null;
        }

    }
}
