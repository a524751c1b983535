/*
 * Shows the server's end-user licence agreement and records the user's acceptance. `onCreate`
 * starts `LoadEulaTask`, which fetches the agreement as HTML in the background and renders it into
 * the `eulaText` view. The accept button handler starts `AcceptEulaTask`, which reports acceptance
 * to the API. Only if that call succeeds does it set the session's EULA flag to 1 and open
 * `WelcomeActivity` as an online login. Both tasks catch network, API and unauthorized errors and
 * report them on the UI thread as toasts. An unauthorized error also triggers `needLogin(true)`.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.belnonex.ru.gdc.notaryact.exception.ErrorApiException;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.exception.UnauthorizedException;

public class EulaActivity extends BaseActivity {

    private static final int PROGRESS_DIALOG_LOAD_EULA    = 201;
    private static final int PROGRESS_DIALOG_ACCEPT_EULA  = 202;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // `requestWindowFeature` must run before any content is added, which is why it comes ahead
        // of `setContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula);
        // The load runs on every `onCreate`, so recreating the activity fetches the agreement
        // again.
        new LoadEulaTask().execute(null, null, null);
    }

    /**
     * Builds a non-cancelable spinner dialog for either of the two EULA dialog IDs and returns
     * null for any other ID.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROGRESS_DIALOG_LOAD_EULA: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage(getString(R.string.eula_load_dialog_text));
                dialog.setCancelable(false);
                return dialog;
            }
            case PROGRESS_DIALOG_ACCEPT_EULA: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setMessage(getString(R.string.eula_accept_dialog_text));
                dialog.setCancelable(false);
                return dialog;
            }
        }
        return null;
    }

    /**
     * Each call starts a fresh task, so repeated taps send repeated accept requests.
     */
    public void acceptEulaClick(View v) {
        new AcceptEulaTask().execute(null, null, null);
    }

    /**
     * Fetches the agreement HTML. On a caught error it returns an empty string and keeps the
     * exception for `onPostExecute` to report.
     */
    private class LoadEulaTask extends AsyncTask<Void, Void, String> {

        /**
         * Written in `doInBackground` and read in `onPostExecute`. `AsyncTask` makes the write
         * visible to the UI thread.
         */
        private Exception exception;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Only these three exception types are caught. Any other exception is not stored
                // and is not turned into a toast.
                return getNotaryActApplication().getApi().doGetEula();
            } catch (NetworkException e) {
                exception = e;
                Log.e(tag, "" + e);
            } catch (ErrorApiException e) {
                exception = e;
                Log.e(tag, "" + e);
            } catch (UnauthorizedException e) {
                exception = e;
                Log.e(tag, "" + e);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String htmlText) {
            TextView tv = (TextView) findViewById(R.id.eulaText);
            // The text is set before the error checks, so a failed load leaves an empty view
            // underneath the toast.
            tv.setText(Html.fromHtml(htmlText));

            if (exception instanceof NetworkException) {
                Log.e(tag, "" + exception);
                Toast.makeText(EulaActivity.this, getResources().getString(R.string.exception_NetworkException), Toast.LENGTH_LONG).show();
            }
            if (exception instanceof UnauthorizedException) {
                Log.e(tag, "" + exception);
                Toast.makeText(EulaActivity.this, getResources().getString(R.string.exception_UnauthorizedException), Toast.LENGTH_LONG).show();
                needLogin(true);
            }
            if (exception instanceof ErrorApiException) {
                Log.e(tag, "" + exception);
                Toast.makeText(EulaActivity.this, getResources().getString(R.string.exception_ErrorApiException), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reports acceptance to the server. Unlike `LoadEulaTask`, it returns no data, so success is
     * signalled only by `exception` still being null.
     */
    private class AcceptEulaTask extends AsyncTask<Void, Void, Void> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getNotaryActApplication().getApi().doAcceptEula();
            } catch (NetworkException e) {
                exception = e;
                Log.e(tag, "" + e);
            } catch (ErrorApiException e) {
                exception = e;
                Log.e(tag, "" + e);
            } catch (UnauthorizedException e) {
                exception = e;
                Log.e(tag, "" + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // The local session flag is set only after the server call returned without a caught
            // exception. This activity is not finished, so it stays on the back stack beneath
            // `WelcomeActivity`.
            if (exception == null) {
                getNotaryActApplication().getApi().getSession().setEula(1);
                Intent intent = new Intent(EulaActivity.this, WelcomeActivity.class);
                intent.putExtra(Constance.LOGIN_TYPE, Constance.LOGIN_ONLINE);
                startActivity(intent);
            }

            if (exception instanceof NetworkException) {
                Log.e(tag, "" + exception);
                Toast.makeText(EulaActivity.this, getResources().getString(R.string.exception_NetworkException), Toast.LENGTH_LONG).show();
            }
            if (exception instanceof UnauthorizedException) {
                Log.e(tag, "" + exception);
                Toast.makeText(EulaActivity.this, getResources().getString(R.string.exception_UnauthorizedException), Toast.LENGTH_LONG).show();
                // Shows the unauthorized message first and then calls `needLogin(true)`.
                needLogin(true);
            }
            if (exception instanceof ErrorApiException) {
                Log.e(tag, "" + exception);
                Toast.makeText(EulaActivity.this, getResources().getString(R.string.exception_ErrorApiException), Toast.LENGTH_LONG).show();
            }
        }
    }
}
