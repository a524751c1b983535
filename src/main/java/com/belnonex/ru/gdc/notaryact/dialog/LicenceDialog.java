/*
 * Shows licence terms as HTML in a WebView inside an alert dialog and reports the user's choice to
 * a Handler: message 1 for accept, message 2 for decline. The HTML travels in the arguments under
 * the key "title", while the Handler is kept only in a field set by newInstance.
 */
package com.belnonex.ru.gdc.notaryact.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.belnonex.ru.gdc.notaryact.R;

public class LicenceDialog extends DialogFragment {
	private Handler handler;
	String title = null;
	WebView message = null;

	public static LicenceDialog newInstance(String licence_html, Handler handler) {
		LicenceDialog licenceDialog = new LicenceDialog();
		licenceDialog.setHandler(handler);
		Bundle args = new Bundle();
		args.putSerializable("title", licence_html);
		licenceDialog.setArguments(args);
		return licenceDialog;
	}

	private void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The key "title" holds the licence HTML, not a dialog title; the title shown comes from a
		// string resource.
		title = this.getArguments().getString("title");

		message = new WebView(getActivity());

		message.getSettings().setDefaultTextEncodingName("utf-8");
		// The MIME type declares UTF-8, matching the default set just above, so non-ASCII licence
		// text is decoded as UTF-8.
		message.loadData(title, "text/html; charset=utf-8", "utf-8");

		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
		
		alertDialogBuilder
				.setIcon(android.R.drawable.ic_menu_agenda)
				.setTitle(R.string.createAccount_review_terms)
				.setView(message)
				.setPositiveButton(R.string.licence_accept,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Builder buttons also close the dialog after their click. The
								// Handler processes the message on its own looper thread.
								handler.sendEmptyMessage(1);
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								handler.sendEmptyMessage(2);
							}
						});

		Dialog dialog = alertDialogBuilder.create();
		return dialog;
	}

	public void showText() {
	}

}
