/*
 * Builds a support-library AlertDialog for a DialogFragment created through newInstance with no
 * arguments. The title and message come from string resources. The positive button hands
 * Constance.WEB_REACTIVATION_ERROR_PAGE to an app that handles ACTION_VIEW, and the neutral button
 * closes the dialog.
 */
package com.belnonex.ru.gdc.notaryact.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.belnonex.ru.gdc.notaryact.Constance;
import com.belnonex.ru.gdc.notaryact.R;

/**
 * The alert dialog shown when an account reactivation fails. Allows either
 * to open the reactivation error page in the browser or to close the dialog.
 */
public class ReactivateAccountErrorDialog extends DialogFragment {

	public static ReactivateAccountErrorDialog newInstance() {
		return new ReactivateAccountErrorDialog();
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The hosting activity supplies the context for the builder and the strings; it is read
		// when the fragment creates its dialog.
		final Activity context = getActivity();

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

		builder.setIcon(android.R.drawable.ic_menu_agenda);
		builder.setTitle(context.getString(R.string.createAccount_reactivation_error_title));
		builder.setMessage(context.getString(R.string.createAccount_reactivation_error_message));
		builder.setPositiveButton(context.getString(R.string.button_more_info), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constance.WEB_REACTIVATION_ERROR_PAGE));
				// Started through the fragment; an AlertDialog button click also closes the dialog
				// on its own.
				ReactivateAccountErrorDialog.this.startActivity(intent);
			}
		});

		builder.setNeutralButton(context.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				ReactivateAccountErrorDialog.this.dismiss();
			}
		});

		return builder.create();
	}
}
