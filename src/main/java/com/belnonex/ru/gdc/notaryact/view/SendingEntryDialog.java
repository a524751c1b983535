package com.belnonex.ru.gdc.notaryact.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belnonex.ru.gdc.notaryact.R;

/**
 * Progress dialog of sending the queued entries, one step per image and per entry. Dismissing it,
 * by the cancel button or by back, stops the sending before the next entry.
 */
public class SendingEntryDialog extends ProgressDialog {

	public SendingEntryDialog(Context context) {
		super(context);
		setTitle(R.string.sending_entries_title);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setIndeterminate(false);
		// A dialog button dismisses the dialog after its click, so no listener is needed.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_cancel),
				(DialogInterface.OnClickListener) null);
	}

	public void setMaxProgressValue(int maxProgressValue) {
		setMax(maxProgressValue);
	}
}
