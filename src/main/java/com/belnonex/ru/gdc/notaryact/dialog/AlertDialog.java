/*
 * Shows a message dialog whose body is rendered from HTML, and tells the caller when it closes by
 * sending message 1 to the caller's Handler. newInstance puts the title, the body and a Messenger
 * wrapping that Handler into the fragment arguments. onCreateDialog builds the dialog from those
 * arguments, and onDismiss sends the message through the stored Messenger.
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

public class AlertDialog extends DialogFragment{
	private Handler handler;
	
	/**
	 * Uses an empty title, the same value onCreateDialog falls back to when the key is missing.
	 */
	public static AlertDialog newInstance(String body, Handler handler){
		return newInstance("", body, handler);
	}
    
    public static AlertDialog newInstance(String title, String body, Handler handler){
    	AlertDialog alertDialog = new AlertDialog();
    	alertDialog.setHandler(handler);
        Bundle args = new Bundle();
        args.putSerializable("title", title);
        args.putSerializable("body", body);
        // The fragment recreated after a rotation gets its arguments back, not its fields.
        args.putParcelable("handler", new Messenger(handler));
        alertDialog.setArguments(args);
        
        return alertDialog;
    }
	
	private void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The strings were stored with putSerializable but are read with getString, which returns
        // them because the stored values are Strings.
        String title = this.getArguments().getString("title", "");
        String body = this.getArguments().getString("body", "");
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());

        // Html.fromHtml turns markup in the body, such as bold tags, into styled text.
        alertDialogBuilder
        .setIcon(android.R.drawable.ic_menu_agenda)
        .setTitle(title)
        .setMessage(Html.fromHtml(body))
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
              // dismiss() leads to onDismiss below, so pressing OK also sends message 1.
              dismiss();
           }
        });
        return alertDialogBuilder.create();
    }
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Message.obtain(null, 1) carries only what = 1, and the Messenger delivers it to the
		// Handler given to newInstance. A RemoteException is swallowed, so in that case the caller
		// gets no notice.
		try {
			((Messenger) getArguments().getParcelable("handler")).send(Message.obtain(null, 1));
		} catch (RemoteException e) {
		}
	}
}
