/*
 * Started service that holds no work of its own: it offers a check for any connected network and
 * access to the application object, and it refuses binding by returning null from onBind.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

public class SendDataService extends Service {

	protected String tag = "notaryAct";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns true as soon as one network reports connected, and false when none does.
	 */
	protected boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] ni = cm.getAllNetworkInfo();
		for (NetworkInfo nis : ni) {
			if (nis.isConnected()) {
				return true;
			}
		}
		return false;
	}

	protected NotaryActApplication getNotaryActApplication() {
		return (NotaryActApplication) getApplication();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
