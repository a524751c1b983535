/*
 * Shown with the active-account-exists strings, it sends the user on with their email prefilled.
 * Login opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, and Reset password opens
 * ForgotPasswordActivity and finishes the host activity. onCreateDialog copies the email from the
 * arguments into the userEmail field, which both click listeners read when pressed.
 */
package com.belnonex.ru.gdc.notaryact.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.belnonex.ru.gdc.notaryact.ForgotPasswordActivity;
import com.belnonex.ru.gdc.notaryact.LoginActivity;
import com.belnonex.ru.gdc.notaryact.R;

public class ResetPasswordDialog extends DialogFragment {
	/**
	 * Keeps "" when the fragment has no arguments, and the getString default covers a null value,
	 * so the extras never carry null.
	 */
	private String userEmail = "";

	public static ResetPasswordDialog newInstance(String userEmail) {
		ResetPasswordDialog resetPasswordDialog = new ResetPasswordDialog();
		Bundle args = new Bundle();

		args.putSerializable("userEmail", userEmail);

		resetPasswordDialog.setArguments(args);

		return resetPasswordDialog;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity context = getActivity();

		if (getArguments() != null) {
			userEmail = getArguments().getString("userEmail", "");
		}

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

		builder.setIcon(android.R.drawable.ic_menu_agenda);
		builder.setTitle(context
				.getString(R.string.createAccount_error_title_active_account_exists));
		builder.setMessage(context
				.getString(R.string.createAccount_error_message_active_account_exists));
		builder.setPositiveButton(context.getString(R.string.button_login),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(context, LoginActivity.class);
						intent.putExtra(LoginActivity.EXTRA_PREFILL_EMAIL,
								userEmail);
						// With CLEAR_TOP, an existing LoginActivity in the task is brought forward
						// and the activities above it are closed.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ResetPasswordDialog.this.startActivity(intent);
					}
				});

		builder.setNeutralButton(
				context.getString(R.string.button_reset_password),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(context,
								ForgotPasswordActivity.class);
						intent.putExtra(ForgotPasswordActivity.EXTRA_PREFILL_EMAIL, userEmail);
						ResetPasswordDialog.this.startActivity(intent);
						// The host is finished only on this branch, so pressing back on the
						// password screen does not return to it.
						context.finish();
					}
				});

		return builder.create();
	}
}
