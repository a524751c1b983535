package com.belnonex.ru.gdc.notaryact;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects the location for a GPS field and returns the field with the first fix as its value
 * (latitude, longitude and radius keyed by the field code) in the "field" extra under RESULT_OK.
 * While it waits, dialog 30 is shown; cancelling it stops listening and leaves the address form of
 * AddEntryAddressActivity, whose save returns the field with an address value instead.
 */
public class AddEntryLocationActivity extends AddEntryAddressActivity {

	private LocationManager locationManager;

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			saveLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			startListening();
		} else {
			// Request code 43 is matched in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constance.PERMISSION_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Denied, the address form stays for manual input.
		if (requestCode == Constance.PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startListening();
		}
	}

	@Override
	protected void onDestroy() {
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	/**
	 * Listens to the enabled GPS and network providers; the first fix from either is used. With
	 * neither enabled, no dialog is shown and only the address form is left.
	 */
	private void startListening() {
		boolean listening = false;
		for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (locationManager.isProviderEnabled(provider)) {
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
				listening = true;
			}
		}
		if (listening) {
			showDialog(Constance.DIALOG_LOCATION_LISTENING);
		}
	}

	private void saveLocation(Location location) {
		locationManager.removeUpdates(locationListener);
		removeDialog(Constance.DIALOG_LOCATION_LISTENING);

		// The radius is the accuracy of the fix in metres.
		JSONObject locationJson = new JSONObject();
		try {
			locationJson.put(FIELD_CODE_latitude, String.valueOf(location.getLatitude()));
			locationJson.put(FIELD_CODE_longitude, String.valueOf(location.getLongitude()));
			locationJson.put(FIELD_CODE_radius, String.valueOf(location.getAccuracy()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		logi("result location " + locationJson);
		field.setValue(locationJson.toString());

		Intent intent = new Intent();
		intent.putExtra("field", field);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == Constance.DIALOG_LOCATION_LISTENING) { // location listening
			return ProgressDialog.show(this, "", getResources().getString(R.string.dialog_location_listening), true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							locationManager.removeUpdates(locationListener);
						}
					});
		}
		return super.onCreateDialog(id);
	}

}
