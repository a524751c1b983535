/*
 * Asks the user to reactivate a disabled account for a given email and runs the reactivation in
 * the background. The Reactivate button starts ReactivateAccountTask, which shows a WaitingDialog
 * and calls the API's doReactivate on a worker thread. When that call returns, the task dismisses
 * the waiting dialog and shows either an error dialog or a success dialog carrying the email. The
 * email moves from the arguments into the userEmail field when the dialog is created, and from
 * there into the task.
 */
package com.belnonex.ru.gdc.notaryact.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.belnonex.ru.gdc.notaryact.BaseActivity;
import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.exception.ErrorApiException;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.exception.UnauthorizedException;

import java.lang.ref.WeakReference;

public class ReactivateAccountDialog extends DialogFragment {
	/**
	 * Stays "" if the fragment has no arguments. A null email in the arguments becomes null here,
	 * since getString is called without a default.
	 */
	public String userEmail = "";

	public static ReactivateAccountDialog newInstance(String userEmail) {
		ReactivateAccountDialog reactivateAccountDialog = new ReactivateAccountDialog();
		Bundle args = new Bundle();

		args.putSerializable("userEmail", userEmail);

		reactivateAccountDialog.setArguments(args);

		return reactivateAccountDialog;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity context = getActivity();

		if (getArguments() != null) {
			userEmail = getArguments().getString("userEmail");
		}

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_menu_agenda);
		builder.setTitle(context
				.getString(R.string.createAccount_error_title_disabled_account_exists));
		builder.setMessage(context
				.getString(R.string.createAccount_error_message_disabled_account_exists));
		builder.setPositiveButton(
				context.getString(R.string.button_reactivate),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// The host activity must be a BaseActivity or this cast throws. The
						// builder closes this dialog after the click, while the task keeps running
						// and reports to the activity.
						new ReactivateAccountTask((BaseActivity) getActivity(),
								userEmail).execute();
					}
				});

		builder.setNeutralButton(context.getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						ReactivateAccountDialog.this.dismiss();
					}
				});

		return builder.create();
	}

	/**
	 * Static, so it holds no reference to the dialog fragment, which may already be gone when the
	 * task finishes; the activity is held weakly.
	 */
	private static class ReactivateAccountTask extends
			AsyncTask<Void, Void, Void> {
		/**
		 * Stays null on success. doInBackground sets it on a worker thread, and onPostExecute, run
		 * later on the UI thread, reads it to pick the result dialog.
		 */
		private Exception exception;
		private WaitingDialog newFragment;
		private String userEmail;

		private final WeakReference<BaseActivity> mActivity;

		public ReactivateAccountTask(BaseActivity activity, String userEmail) {
			super();
			mActivity = new WeakReference<BaseActivity>(activity);
			newFragment = null;
			this.userEmail = "";
			this.userEmail = userEmail;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			BaseActivity activity = mActivity.get();
			// A cleared weak reference never comes back, so doInBackground and onPostExecute also
			// return early and no waiting dialog is left open.
			if (activity == null) {
				return;
			}
			newFragment = WaitingDialog.newInstance("");
			newFragment.show(activity.getSupportFragmentManager(), "dialog");
			exception = null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			BaseActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}

			newFragment.dismiss();

			// Network, API and unauthorized errors show the same error dialog. With no exception,
			// the success dialog receives the email.
			if (exception != null) {
				if (exception instanceof NetworkException) {
					ReactivateAccountErrorDialog
							.newInstance()
							.show(activity.getSupportFragmentManager(),
									"reactivateAccountErrorDialog");
				}
				if (exception instanceof ErrorApiException || exception instanceof UnauthorizedException) {
					ReactivateAccountErrorDialog
							.newInstance()
							.show(activity.getSupportFragmentManager(),
									"reactivateAccountErrorDialog");
				}
			} else {
				ReactivateAccountSuccessDialog
						.newInstance(userEmail)
						.show(activity.getSupportFragmentManager(),
								"reactivateAccountSuccessDialog");
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			BaseActivity activity = mActivity.get();
			if (activity == null) {
				return null;
			}
			NotaryActApi api = activity.getNotaryActApplication().getApi();
			try {
				// Only these three exception types are recorded; any other exception thrown here
				// is not caught in this method.
				api.doReactivate(activity, userEmail);
			} catch (UnauthorizedException e) {
				exception = e;
			} catch (NetworkException e) {
				exception = e;
			} catch (ErrorApiException e) {
				exception = e;
			}
			return null;
		}

	}
}
