/*
 * Tells the user the subscription has expired and reports the choice through a Messenger stored in
 * the arguments: message 1 for subscribe, message 2 for not now. The dialog has a message and two
 * buttons but no title.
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

import com.belnonex.ru.gdc.notaryact.R;

public class SubscriptionExpired extends DialogFragment
{
	/**
	 * Set by newInstance; the button listeners send through the Messenger in the arguments rather
	 * than through this field.
	 */
	private Handler handler;
	
	public static SubscriptionExpired newInstance( Handler handler )
	{
		SubscriptionExpired list = new SubscriptionExpired();
    	list.setHandler(handler);
        Bundle args = new Bundle();
        // The arguments carry only the handler: the fragment recreated after a rotation gets its
        // arguments back, not its fields.
        args.putParcelable("handler", new Messenger(handler));
        list.setArguments(args);
        return list;
	}

	private void setHandler( Handler handler )
	{
		this.handler = handler;
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
	    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder( getActivity() );
	
	    alertDialogBuilder.setIcon( android.R.drawable.ic_menu_agenda ).setMessage( R.string.subscription_expired_text )
                .setPositiveButton( R.string.subscribe_button, new DialogInterface.OnClickListener()
        	    {
        		    @Override
		            public void onClick( DialogInterface dialog, int which )
		            {
					    // Message.obtain(null, 1) sets only what = 1. A RemoteException is
					    // swallowed, so a failed send leaves the caller without an answer.
					    try {
					    	((Messenger) getArguments().getParcelable( "handler" )).send( Message.obtain( null, 1 ) );
					    } catch ( RemoteException e ) {
					    }
			        }
			    })
			    .setNegativeButton( R.string.not_now_button, new DialogInterface.OnClickListener()
        	    {
			        @Override
			        public void onClick( DialogInterface dialog, int which )
			        {
			        	// Closing the dialog without a button, for example with back, sends
			        	// neither 1 nor 2, because only the two click listeners send.
			        	try {
			        		((Messenger) getArguments().getParcelable( "handler" )).send( Message.obtain( null, 2 ) );
			        	} catch ( RemoteException e ) {
			        	}
			        }
			    });
	
	    Dialog dialog = alertDialogBuilder.create();
	
	    return dialog;
	}
}
