/*
 * Shows a progress dialog titled with a fixed loading string. The title passed to newInstance is
 * stored in the arguments, but the shown title comes from resources.
 */
package com.belnonex.ru.gdc.notaryact.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.belnonex.ru.gdc.notaryact.R;

public class WaitingDialog extends DialogFragment{
	private ProgressDialog progressDialog;
    
    public static WaitingDialog newInstance(String title){
        WaitingDialog waitingDialog = new WaitingDialog();
        Bundle args = new Bundle();
        args.putSerializable("title", title);
        waitingDialog.setArguments(args);
        
        return waitingDialog;
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    getArguments().getString("title");
	    progressDialog = new ProgressDialog(getActivity());
	    progressDialog.setTitle(R.string.dialog_loading);
	    progressDialog.setIndeterminate(false);
        
        return progressDialog;
    }
	
	/**
	 * Call only after onCreateDialog has run; before that progressDialog is null and this throws a
	 * NullPointerException.
	 */
	public void setProgress(int i) {
		progressDialog.setProgress(i);
	}
}
