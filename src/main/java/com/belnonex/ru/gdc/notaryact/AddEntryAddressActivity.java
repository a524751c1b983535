/*
 * Edits an address held in a serialized Field that arrives in the "field" intent extra. On create
 * it parses the field's JSON value into the city, street, zip and state widgets, using the state
 * list from the database adapter to show each state by name while storing it by code. A background
 * zip lookup checks the entered city and state against the server's answer, and a dirty flag set
 * by text watchers decides whether that lookup runs at all. Saving checks that all four inputs are
 * filled, serializes them under the derived keys, writes the string back into the field and
 * returns it with RESULT_OK.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.exception.ErrorApiException;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.exception.UnauthorizedException;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.State;
import com.belnonex.ru.gdc.notaryact.model.Zip;
import com.belnonex.ru.gdc.notaryact.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddEntryAddressActivity extends BaseActivity {

	/**
	 * Base JSON keys for each address part; onCreate reassigns them and, when a field is present,
	 * rewrites them with the field's code, so every read and write in this activity uses the
	 * rewritten keys.
	 */
	protected String FIELD_CODE_STATE;
	protected String FIELD_CODE_ZIP;
	protected String FIELD_CODE_ADDRESS;
	protected String FIELD_CODE_CITY;
	protected String FIELD_CODE_longitude;
	protected String FIELD_CODE_latitude;
	protected String FIELD_CODE_radius;

	protected TextView locationStateField;
	protected EditText locationCityField;
	protected EditText locationAddressField;
	protected EditText locationZipField;
	protected List<State> statesArray;

	/**
	 * True once the zip, city or state text changes (the street field has no watcher); it is
	 * cleared only after the fields are confirmed or overwritten from a lookup.
	 */
	private boolean fieldsDirty;
	protected Field field;
	/**
	 * Position in statesArray of the state now shown, or -1 when none is chosen; it is used as the
	 * picker's preselection and as a condition for saving.
	 */
	private int selectedStateIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_entry_address);

		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FIELD_CODE_STATE = "FIELD_CODE_state";
		FIELD_CODE_ZIP = "FIELD_CODE_zip";
		FIELD_CODE_ADDRESS = "FIELD_CODE_address";
		FIELD_CODE_CITY = "FIELD_CODE_city";
		FIELD_CODE_longitude = "FIELD_CODE_longitude";
		FIELD_CODE_latitude = "FIELD_CODE_latitude";
		FIELD_CODE_radius = "FIELD_CODE_radius";

		locationStateField = (TextView) findViewById(R.id.locationStateField);
		locationCityField = (EditText) findViewById(R.id.locationCityField);
		locationAddressField = (EditText) findViewById(R.id.locationAddressField);
		locationZipField = (EditText) findViewById(R.id.locationZipField);

		// The watchers are attached before the stored value is loaded below, so those setText
		// calls also set fieldsDirty to true.
		locationZipField.addTextChangedListener(new FieldsChangeWatcher());
		locationCityField.addTextChangedListener(new FieldsChangeWatcher());
		locationStateField.addTextChangedListener(new FieldsChangeWatcher());

		statesArray = getNotaryActApplication().getDbAdapter().getAllStates();

		if (getIntent() != null && getIntent().hasExtra("field")) {
			field = (Field) getIntent().getSerializableExtra("field");
		}

		String value = "";
		if (field != null) {
			value = field.getValue();
			// Derive the address keys from the field code
			FIELD_CODE_STATE = StringUtils.generateAddressFieldCode(FIELD_CODE_STATE, field.getCode());
			FIELD_CODE_ZIP = StringUtils.generateAddressFieldCode(FIELD_CODE_ZIP, field.getCode());
			FIELD_CODE_ADDRESS = StringUtils.generateAddressFieldCode(FIELD_CODE_ADDRESS, field.getCode());
			FIELD_CODE_CITY = StringUtils.generateAddressFieldCode(FIELD_CODE_CITY, field.getCode());
			FIELD_CODE_longitude = StringUtils.generateAddressFieldCode(FIELD_CODE_longitude, field.getCode());
			FIELD_CODE_latitude = StringUtils.generateAddressFieldCode(FIELD_CODE_latitude, field.getCode());
			FIELD_CODE_radius = StringUtils.generateAddressFieldCode(FIELD_CODE_radius, field.getCode());
		}

		try {
			// An absent or empty value leaves the form blank; a missing key or malformed JSON
			// throws JSONException, which stops filling the remaining widgets at that point.
			if (value != null && value.length() > 0) {
				JSONObject addressJson = new JSONObject(new JSONTokener(value));

				locationCityField.setText(addressJson.getString(FIELD_CODE_CITY));
				locationAddressField.setText(addressJson.getString(FIELD_CODE_ADDRESS));
				locationZipField.setText(addressJson.getString(FIELD_CODE_ZIP));

				String stateCode = addressJson.getString(FIELD_CODE_STATE);
				// Only a state code that is found in the database list fills the state label and
				// index; an unknown code leaves both unset, so the save step will not go through
				// until the user picks a state.
				for (int i = 0; i < statesArray.size(); i++) {
					State state = statesArray.get(i);
					if (state.getStateCode().equals(stateCode)) {
						locationStateField.setText(state.getStateName());
						selectedStateIndex = i;
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		statesArray = null;
		locationStateField = null;
		locationCityField = null;
		locationAddressField = null;
		locationZipField = null;
		field = null;

		// Hands the root layout to unbindDrawables before the base class finishes destruction; the
		// view references above are nulled so the late lookup callback has to check isDestroyed
		// first.
		unbindDrawables(findViewById(R.id.relativeLayout1));
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * With an empty zip only an error dialog appears; otherwise the lookup starts only when the
	 * application reports online status and a network is available, and nothing visible happens in
	 * either offline case.
	 */
	public void checkZip(View v) {
		if (StringUtils.isEmpty(locationZipField.getText().toString())) {
			showMessage(R.string.error_zipcode_empty);
		} else {
			if (getNotaryActApplication().isOnlineStatus()) {
				if (isNetworkAvailable()) {
					new CheckZipAsyncTask().execute();
				}
			}
		}
	}

	private void showMessage(int resid) {
		showMessage(getResources().getString(resid));
	}

	private void showMessage(String text) {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Asks before overwriting city and state with the lookup's values. fieldsDirty is cleared
	 * after setValues because those setText calls fire the watchers and would otherwise mark the
	 * fields dirty again.
	 */
	private void setValuesWithConfirm(Zip zip) {
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.confirm_addressrewrite_title)
				.setMessage(String.format(getResources().getString(R.string.fmt_confirm_addressrewrite_text), zip.getCity(), zip.getState()))
				.setPositiveButton(R.string.confirm_addressrewrite_update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						setValues(zip);
						fieldsDirty = false;
					}
				}).setNegativeButton(R.string.confirm_addressrewrite_cancel, null).show();
	}

	/**
	 * Only city and state are replaced; the zip and street text stay as entered, and a state code
	 * not in the list leaves the state label unchanged.
	 */
	private void setValues(Zip zip) {
		locationCityField.setText(zip.getCity());
		for (int i = 0; i < statesArray.size(); i++) {
			State state = statesArray.get(i);
			if (state.getStateCode().equals(zip.getState())) {
				locationStateField.setText(state.getStateName());
				selectedStateIndex = i;
				break;
			}
		}
	}

	/**
	 * Rethrows the exception to branch on its type; every branch only logs it, and the result is
	 * true for any non-null exception, which makes the caller stop processing the lookup.
	 */
	private boolean handleException(Exception exception) {
		if (exception != null) {
			try {
				throw exception;
			} catch (UnauthorizedException e) {
				Log.e(tag, "" + e);
			} catch (NetworkException e) {
				Log.e(tag, "" + e);
			} catch (Exception e) {
				Log.e(tag, "" + e);
			}
			return true;
		}

		return false;
	}

	public void saveEntryClick(View v) {
		String addressField = locationAddressField.getText().toString();
		String cityField = locationCityField.getText().toString();
		String locationState = locationStateField.getText().toString();
		String zipCodeField = locationZipField.getText().toString();

		// Collects the hint text of each empty input in on-screen order; for example, with city
		// and zip empty, it shows two lines, each formatted by fmt_error_empty_field, joined by
		// the system line separator.
		List<String> emptyFieldsName = new ArrayList<String>();

		if (StringUtils.isEmpty(addressField)) {
			emptyFieldsName.add(getResources().getString(R.string.addEntry_address_hint));
		}

		if (StringUtils.isEmpty(cityField)) {
			emptyFieldsName.add(getResources().getString(R.string.addEntry_city_hint));
		}

		if (StringUtils.isEmpty(locationState)) {
			emptyFieldsName.add(getResources().getString(R.string.addEntry_state_hint));
		}

		if (StringUtils.isEmpty(zipCodeField)) {
			emptyFieldsName.add(getResources().getString(R.string.addEntry_zip_hint));
		}

		int count = emptyFieldsName.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				emptyFieldsName.set(i, getResources().getString(R.string.fmt_error_empty_field, emptyFieldsName.get(i)));
			}

			String infoMessage = StringUtils.Join(emptyFieldsName, System.getProperty("line.separator"));
			showMessage(infoMessage);
			return;
		}

		// Saving goes ahead only when a state has been set from the stored value, a lookup or the
		// picker; otherwise the click does nothing. The displayed name is turned back into its
		// code for storage.
		if (selectedStateIndex > -1) {
			save(addressField, cityField, getStateCodeFromName(locationState), zipCodeField);
		}
	}

	/**
	 * Linear search by exact name, returning the first match's code or null if no state has that
	 * name.
	 */
	private String getStateCodeFromName(String stateName) {
		for (int i = 0; i < statesArray.size(); i++) {
			State state = statesArray.get(i);
			if (state.getStateName().equals(stateName)) {
				return state.getStateCode();
			}
		}

		return null;
	}

	/**
	 * Reverse of getStateCodeFromName: returns the first matching state's name, or null.
	 */
	private String getStateNameFromCode(String stateCode) {
		for (int i = 0; i < statesArray.size(); i++) {
			State state = statesArray.get(i);
			if (state.getStateCode().equals(stateCode)) {
				return state.getStateName();
			}
		}

		return null;
	}

	/**
	 * Any existing field value is replaced with the new serialized address. If no field was passed
	 * in, a null extra is returned, but RESULT_OK is still set.
	 */
	private void save(String addressField, String cityField, String locationState, String zipCodeField) {
		Intent intent = new Intent();

		String result = StringUtils.convertAddressToString(FIELD_CODE_ADDRESS, addressField, FIELD_CODE_CITY, cityField, FIELD_CODE_STATE, locationState,
				FIELD_CODE_ZIP, zipCodeField);

		logi("result address " + result);
		if (field != null) {
			field.setValue(result);
		}

		intent.putExtra("field", field);
		setResult(RESULT_OK, intent);
		finish();

	}

	public void selectState(View v) {
		List<String> nameStatesArray = new ArrayList<String>();

		for (State state : statesArray) {
			nameStatesArray.add(state.getStateName());
		}

		String[] array = nameStatesArray.toArray(new String[0]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.addEntry_selectState));
		// A checked index of -1 opens the list with nothing selected; tapping a state updates both
		// the label and the index, and the label change marks the fields dirty.
		builder.setSingleChoiceItems(array, selectedStateIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
					locationStateField.setText(statesArray.get(item).getStateName());
					selectedStateIndex = item;
					dialog.cancel();
				}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	class FieldsChangeWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			fieldsDirty = true;
		}
	}

	class CheckZipAsyncTask extends AsyncTask<Void, Void, Zip> {

		protected Exception exception;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is shown only when a real lookup will run; clean fields skip the
			// network call and go straight to the "valid" message in onPostExecute.
			if (fieldsDirty) {
				showDialog(Constance.DIALOG_VERIFY_ZIP);
			}
			exception = null;
		}

		@Override
		protected Zip doInBackground(Void... params) {
			if (!fieldsDirty) {
				return null;
			}
			String zipCode = locationZipField.getText().toString();
			if (zipCode == null || zipCode.length() <= 0) { return null; }

			NotaryActApi api = getNotaryActApplication().getApi();
			Zip zip = null;
			try {
				zip = api.doCheckZip(zipCode);
			} catch (NetworkException e) {
				isNetworkAvailable();
				exception = e;
			} catch (ErrorApiException e) {
				exception = e;
			} catch (UnauthorizedException e) {
				exception = e;
			}

			return zip;
		}

		@Override
		protected void onPostExecute(Zip zip) {
			super.onPostExecute(zip);
			// The user left before the lookup returned, and onDestroy has let the views go.
			if (isDestroyed()) {
				return;
			}

			// Clean fields mean they were already confirmed, so the earlier result is reported as
			// valid again without any server call.
			if (!fieldsDirty) {
				showMessage(R.string.msg_zipcode_vaild);
				return;
			}

			if (handleException(exception)) {
				removeDialog(Constance.DIALOG_VERIFY_ZIP);
				return;
			}

			if (zip == null) {
				showMessage(R.string.error_zipcode_invalid);
				removeDialog(Constance.DIALOG_VERIFY_ZIP);
				return;
			}

			String cityField = locationCityField.getText().toString();
			String locationState = locationStateField.getText().toString();
			String zipStateName = null;
			// Maps the server's state code to a display name. If the code is not in the list,
			// zipStateName stays null, equalsIgnoreCase returns false, and the overwrite prompt
			// appears.
			for (int i = 0; i < statesArray.size(); i++) {
				State state = statesArray.get(i);
				if (state.getStateCode().equals(zip.getState())) {
					zipStateName = state.getStateName();
					break;
				}
			}

			// Matching ignores case, so "boston" typed against "Boston" returned by the server
			// counts as valid and clears the dirty flag.
			if (cityField.equalsIgnoreCase(zip.getCity()) && locationState.equalsIgnoreCase(zipStateName)) {
				fieldsDirty = false;
				removeDialog(Constance.DIALOG_VERIFY_ZIP);
				showMessage(R.string.msg_zipcode_vaild);
			} else {
				removeDialog(Constance.DIALOG_VERIFY_ZIP);
				setValuesWithConfirm(zip);
			}
		}

	}

}
