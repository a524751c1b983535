/*
 * Offers two ways on after a reactivation, and both pass the user's email so the next screen can
 * be prefilled. Login opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP; Reset password opens
 * ForgotPasswordActivity and finishes the host activity. onCreateDialog reads the email from the
 * arguments into a field, and both click listeners read that field.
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

/**
 * The alert dialog shown after a successful account reactivation. Allows either
 * go to ForgotPasswordActivity or to LoginActivity.
 */
public class ReactivateAccountSuccessDialog extends DialogFragment {
	private String userEmail = "";
	
	public static ReactivateAccountSuccessDialog newInstance(String userEmail) {
		ReactivateAccountSuccessDialog successDialog = new ReactivateAccountSuccessDialog();
		Bundle args = new Bundle();
		
		args.putSerializable("userEmail", userEmail);
		
		successDialog.setArguments(args);
		
		return successDialog;
    }
    
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity context = getActivity();
        
        if (getArguments() != null) {
        	// The default covers both a missing key and a null value, so a null email passed to
        	// newInstance arrives here as "".
        	userEmail = getArguments().getString("userEmail", "");
		}
        
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        
        builder.setIcon(android.R.drawable.ic_menu_agenda);
        builder.setTitle(context.getString(R.string.createAccount_reactivation_success_title));
        builder.setMessage(context.getString(R.string.createAccount_reactivation_success_message));
        builder.setPositiveButton(context.getString(R.string.button_login), new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface arg0, int arg1) {
    			Intent intent = new Intent(context, LoginActivity.class);
    			intent.putExtra(LoginActivity.EXTRA_PREFILL_EMAIL, userEmail);
    			// If a LoginActivity is already in the task, the activities above it are closed
    			// instead of a second login screen being stacked on top.
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			ReactivateAccountSuccessDialog.this.startActivity(intent);
    		}
    	});

    	builder.setNeutralButton(context.getString(R.string.button_reset_password), new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface arg0, int arg1) {
    			Intent intent = new Intent(context, ForgotPasswordActivity.class );
    			intent.putExtra(ForgotPasswordActivity.EXTRA_PREFILL_EMAIL, userEmail);
    			ReactivateAccountSuccessDialog.this.startActivity(intent);
    			// Finishing the host means pressing back on the password screen skips it; the
    			// Login branch does not finish it explicitly.
    			context.finish();
    		}
    	});
    	
        return builder.create();
    }
}
