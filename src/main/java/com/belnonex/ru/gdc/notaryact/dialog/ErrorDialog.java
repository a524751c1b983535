/*
 * Shows an HTML-formatted error message with a single OK button. The click sends message 1 to the
 * caller's Handler through a Messenger kept in the fragment arguments, which newInstance fills and
 * onCreateDialog reads back.
 */
package com.belnonex.ru.gdc.notaryact.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.text.Html;

public class ErrorDialog extends DialogFragment {
	private Handler handler;

	public static ErrorDialog newInstance(String body, Handler handler) {
		// Passes a null title, which getString returns as null when the dialog is built.
		return newInstance(null, body, handler);
	}

	public static ErrorDialog newInstance(String title, String body,
			Handler handler) {
		ErrorDialog errorDialog = new ErrorDialog();
		errorDialog.setHandler(handler);
		Bundle args = new Bundle();
		args.putSerializable("title", title);
		args.putSerializable("body", body);
		// The fragment recreated after a rotation gets its arguments back, not its fields.
		args.putParcelable("handler", new Messenger(handler));
		errorDialog.setArguments(args);

		return errorDialog;
	}

	private void setHandler(Handler handler) {

		this.handler = handler;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = this.getArguments().getString("title");
		String body = this.getArguments().getString("body");
		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());

		alertDialogBuilder
				.setIcon(android.R.drawable.ic_menu_agenda)
				.setTitle(title)
				.setMessage(Html.fromHtml(body))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the OK click notifies the caller. Closing the dialog
								// another way, such as with the back button, sends nothing,
								// because there is no onDismiss override. A failed send is
								// ignored.
								try {
									((Messenger) getArguments().getParcelable("handler")).send(Message.obtain(null, 1));
								} catch (RemoteException e) {
								}
							}
						});
		return alertDialogBuilder.create();
	}

}
