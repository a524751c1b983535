/*
 * Each test opens a department's entry form through newEntry() and fills fields through the
 * widgets a user would touch: text boxes, a checkbox, radio options, single and multi select
 * dialogs, date and time pickers, and the address, location, camera and signature screens. The
 * summary() helper presses the last tab's preview button, and most tests read the entry JSON from
 * the summary's intent extra, where a signer instance's values sit under "signer" and then "1".
 * Submitting on the summary or saving from the form stores the entry and its image rows in the app
 * database; one test resends them to the stub server and decodes the photo it received.
 */
package com.belnonex.ru.gdc.notaryact;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.fields.FieldBuilder;
import com.belnonex.ru.gdc.notaryact.fields.FieldTypes;
import com.belnonex.ru.gdc.notaryact.fields.FieldView;
import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.EntrySql;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.ImageSql;
import com.belnonex.ru.gdc.notaryact.model.State;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A department's entry form: its tabs, every field type's value on its way to the entry JSON on the
 * summary, and the summary's submit into the send queue.
 */
// The app reads the server's address when the application is created: not before the server runs.
public class EntryFormTest extends AppTestBase {

	/**
	 * The stub department has five categories with one tab each, and the toolbar title follows the
	 * selected tab: "Signer" on tab 0, "Document" on tab 2.
	 */
	@Test
	public void entryOpensWithOneTabPerCategory() throws Exception {
		AddEntryActivity form = newEntry().get();
		TabLayout tabs = form.findViewById(R.id.tablayout);
		assertEquals(5, tabs.getTabCount());
		TextView title = form.findViewById(R.id.toolbar_title);
		assertEquals("Signer", title.getText().toString());
		tabs.getTabAt(2).select();
		assertEquals("Document", title.getText().toString());
	}

	/**
	 * Sets a field of each in-form type and checks the string each one becomes in the summary's
	 * JSON.
	 */
	@Test
	public void inFormFieldsReachTheEntryJson() throws Exception {
		AddEntryActivity form = newEntry().get();
		// By index, category 0 is the repeatable signer (its first instance taken here), 1 the
		// act, 2 the document, 3 the fee and 4 holds the comments.
		Category signer = form.entry.getCategories().get(0).getCategories().get(0);
		Category act = form.entry.getCategories().get(1);
		Category document = form.entry.getCategories().get(2);
		Category fee = form.entry.getCategories().get(3);
		text(form, document, "document_title").setText("Deed of sale");
		text(form, form.entry.getCategories().get(4), "comments").setText("One\nTwo");
		text(form, document, "document_pages").setText("12");
		text(form, fee, "fee_amount").setText("12.50");
		// A click toggles the checkbox field; its checked state is written as "1".
		view(form, fee, "fee_waived").performClick();
		// The radio options are found by tag; "jur" is both the tag and the value written to the
		// JSON.
		view(form, act, "notarial_act_type").findViewWithTag("jur").performClick();
		// Item 1 of the ID select is written as "102" and shown on the summary as "State ID card".
		choose(form, signer, "signer_id_type", 1);
		view(form, document, "document_kind").findViewById(R.id.spinnerSpinner).performClick();
		AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
		// Items 0 and 2 are both ticked before OK; the value is each picked option's value
		// followed by a semicolon, "deed;aff;".
		shadowOf(kinds).clickOnItem(0);
		shadowOf(kinds).clickOnItem(2);
		press(kinds.getButton(DialogInterface.BUTTON_POSITIVE));
		// DatePickerDialog months count from zero, so 2024, 4, 1 becomes "05/01/2024" and 2023,
		// 11, 31 becomes "12/31/2023".
		date(view(form, act, "notarial_act_date"), 2024, 4, 1);
		// The time part of the same field is written under its code plus "_time": 15:05 becomes
		// "03:05 PM", and 9:30 becomes "09:30 AM".
		time(view(form, act, "notarial_act_date"), 15, 5);
		date(view(form, document, "document_date"), 2023, 11, 31);
		time(view(form, fee, "fee_time"), 9, 30);
		EditText recorded = view(form, act, "naact_recorded").findViewById(R.id.simpleview_data);
		// The recorded field opens already filled; the test overwrites it with 12-hour text, which
		// reaches the JSON as "05/01/2024 15:15:00", next to the device's time zone ID.
		assertTrue(recorded.getText().length() > 0);
		recorded.setText("05/01/2024 03:15 PM");

		SummaryActivity summary = summary(form);
		JSONObject json = new JSONObject(summary.getIntent().getStringExtra(SummaryActivity.ENTRY_JSON_STRING));
		JSONObject values = json.getJSONObject("act");
		assertEquals("Deed of sale", values.getString("document_title"));
		assertEquals("One\nTwo", values.getString("comments"));
		// Comments and the act type appear both inside "act" and at the JSON's top level.
		assertEquals("One\nTwo", json.getString("comments"));
		assertEquals("12", values.getString("document_pages"));
		assertEquals("12.50", values.getString("fee_amount"));
		assertEquals("1", values.getString("fee_waived"));
		assertEquals("jur", values.getString("notarial_act_type"));
		assertEquals("jur", json.getString("notarial_act_type"));
		// Signer values are nested under "signer" and the instance key "1", not placed directly in
		// "act".
		assertEquals("102", values.getJSONObject("signer").getJSONObject("1").getString("signer_id_type"));
		assertEquals("deed;aff;", values.getString("document_kind"));
		assertEquals("05/01/2024", values.getString("notarial_act_date"));
		assertEquals("03:05 PM", values.getString("notarial_act_date_time"));
		assertEquals("12/31/2023", values.getString("document_date"));
		assertEquals("09:30 AM", values.getString("fee_time"));
		assertEquals("05/01/2024 15:15:00", values.getString("naact_recorded"));
		assertEquals(TimeZone.getDefault().getID(), values.getString("naact_timezone"));
		// The summary shows the select's and the radio's titles
		assertNotNull(withText(summary.getWindow().getDecorView(), "State ID card"));
		assertNotNull(withText(summary.getWindow().getDecorView(), "Jurat"));
	}

	/**
	 * Builds a multi select field outside any category with an empty line among its options: the
	 * last option's value must read back unchanged, and with no options the value is the empty
	 * string.
	 */
	@Test
	public void multiChoiceFieldWithOddOptionsKeepsItsValue() throws Exception {
		AddEntryActivity form = newEntry().get();
		Field kinds = new Field();
		kinds.setType(FieldTypes.MULTI_SELECT_DROPDOWN);
		kinds.setOptions("deed=Deed\n\naff=Affidavit");
		FieldView kindsView = FieldBuilder.createField(kinds, form);
		kindsView.setValue("aff;");
		assertEquals("aff;", kindsView.getValue());
		kinds.setOptions(null);
		assertEquals("", FieldBuilder.createField(kinds, form).getValue());
	}

	/**
	 * The address screen fills the signer's address with four parts and a joined label; the
	 * location screen fills the act's location from a simulated GPS fix.
	 */
	@Test
	public void addressAndLocationScreensFillTheirFields() throws Exception {
		AddEntryActivity form = newEntry().get();
		Category signer = form.entry.getCategories().get(0).getCategories().get(0);
		Category act = form.entry.getCategories().get(1);

		view(form, signer, "signer_address").findViewById(R.id.address_text).performClick();
		AddEntryAddressActivity address = next(form, AddEntryAddressActivity.class).get();
		((EditText) address.findViewById(R.id.locationAddressField)).setText("1 Main St");
		((EditText) address.findViewById(R.id.locationCityField)).setText("Springfield");
		((EditText) address.findViewById(R.id.locationZipField)).setText("62701");
		// The state list follows the database's order, so the test looks up IL's index there and
		// clicks that item.
		address.findViewById(R.id.locationStateField).performClick();
		List<State> states = address.getDbAdapter().getAllStates();
		for (int i = 0; i < states.size(); i++) {
			if ("IL".equals(states.get(i).getStateCode())) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			}
		}
		click(address, R.string.button_save);
		back(form, address);
		TextView shown = view(form, signer, "signer_address").findViewById(R.id.address_text);
		// Back on the form, the label joins address, city, zip and state with commas.
		assertEquals("1 Main St, Springfield, 62701, IL", shown.getText().toString());

		// The location screen gets the fine location permission and an enabled GPS provider before
		// any fix is sent.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		view(form, act, "naact_location").findViewById(R.id.address_text).performClick();
		AddEntryLocationActivity location = next(form, AddEntryLocationActivity.class).get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.78);
		fix.setLongitude(-89.65);
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		// The fix is stamped with the current wall time and elapsed realtime.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(fix);
		// Idling runs what the fix posted on the main looper; back() then asserts that the
		// location screen finished on its own.
		shadowOf(Looper.getMainLooper()).idle();
		back(form, location);
		shown = view(form, act, "naact_location").findViewById(R.id.address_text);
		// The form shows a fixed "location detected" string, not the coordinates.
		assertEquals(form.getString(R.string.locationIsDetected), shown.getText().toString());

		JSONObject values = new JSONObject(summary(form).getIntent().getStringExtra(SummaryActivity.ENTRY_JSON_STRING)).getJSONObject("act");
		JSONObject first = values.getJSONObject("signer").getJSONObject("1");
		assertEquals("1 Main St", first.getString("signer_address_address"));
		assertEquals("Springfield", first.getString("signer_address_city"));
		assertEquals("IL", first.getString("signer_address_state"));
		assertEquals("62701", first.getString("signer_address_zip"));
		assertEquals("39.78", values.getString("naact_location_latitude"));
		assertEquals("-89.65", values.getString("naact_location_longitude"));
		// The fix arrives as strings: latitude and longitude as set, and accuracy 12 as "12.0"
		// under the radius key.
		assertEquals("12.0", values.getString("naact_location_radius"));
	}

	/**
	 * Captures on the camera screen, passes the file through the preview screen and back, and
	 * checks that the picture field holds the file's name.
	 */
	@Test
	public void photoScreensFillThePictureField() throws Exception {
		AddEntryActivity form = newEntry().get();
		Category signer = form.entry.getCategories().get(0).getCategories().get(0);
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		view(form, signer, "signer_photo").findViewById(R.id.picture_text).performClick();
		PhotoActivity photo = next(form, PhotoActivity.class).get();
		// capture() presses the button, advances the main looper by 200 ms, then fires the shadow
		// camera's autofocus callback with success.
		capture(photo);
		// Robolectric's camera hands over no bytes where a real one gives a JPEG
		String path = photo.getIntent().getStringExtra("output");
		// A 40 by 30 JPEG is written to the output path from the camera screen's intent, so the
		// preview has an image to decode.
		FileOutputStream jpeg = new FileOutputStream(path);
		Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		jpeg.close();
		// next() overwrites request with the preview's intent, so the form's request is kept here
		// for handing the camera screen's result back later.
		Intent fromForm = request;
		PhotoViewActivity view = next(photo, PhotoViewActivity.class).get();
		View ok = view.findViewById(R.id.button_capture_ok);
		// waitFor idles the main looper and polls for up to 20 seconds until the preview enables
		// OK.
		waitFor(() -> ok.isEnabled());
		ok.performClick();
		back(photo, view);
		request = fromForm;
		// With the form's intent restored, the camera screen's result goes to the form, ending the
		// chain preview, camera, form.
		back(form, photo);
		final Field picture = field(signer, "signer_photo");
		// The field's value is polled because it is set only some time after the result arrives.
		waitFor(() -> picture.getValue() != null);
		assertEquals(new File(path).getName(), picture.getValue());
		// With a picture set, the placeholder text is hidden.
		assertEquals(View.GONE, view(form, signer, "signer_photo").findViewById(R.id.picture_text).getVisibility());

		JSONObject values = new JSONObject(summary(form).getIntent().getStringExtra(SummaryActivity.ENTRY_JSON_STRING)).getJSONObject("act");
		assertEquals(picture.getValue(), values.getJSONObject("signer").getJSONObject("1").getString("signer_photo"));
	}

	/**
	 * Signs on the pad, submits the summary, and checks the queue: one entry holding the exact
	 * JSON shown, one image row linked to it, and a restart of the welcome screen that asks to
	 * resend.
	 */
	@Test
	public void signedEntrySubmitsToTheSendQueue() throws Exception {
		AddEntryActivity form = newEntry().get();
		Category signer = form.entry.getCategories().get(0).getCategories().get(0);
		// fillRequired supplies what validation needs, so the submit goes through.
		fillRequired(form);
		text(form, form.entry.getCategories().get(3), "fee_amount").setText("5");

		view(form, signer, "signer_signature").findViewById(R.id.picture_text).performClick();
		SignatureActivity pad = next(form, SignatureActivity.class).get();
		View drawing = pad.findViewById(R.id.signature_pad);
		long now = SystemClock.uptimeMillis();
		// A stroke of down, move and up over three points, all with one timestamp, gives the pad a
		// drawing to save.
		drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
		drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 20, 0));
		pad.findViewById(R.id.button_signature_save).performClick();
		File png = new File(pad.getIntent().getStringExtra("output"));
		// The saved PNG is as wide as the pad view.
		assertEquals(drawing.getWidth(), BitmapFactory.decodeFile(png.getPath()).getWidth());
		back(form, pad);
		final Field signature = field(signer, "signer_signature");
		waitFor(() -> signature.getValue() != null);
		assertEquals(png.getName(), signature.getValue());

		SummaryActivity summary = summary(form);
		String json = summary.getIntent().getStringExtra(SummaryActivity.ENTRY_JSON_STRING);
		assertEquals(png.getName(), new JSONObject(json).getJSONObject("act").getJSONObject("signer").getJSONObject("1").getString("signer_signature"));
		summary.findViewById(R.id.submit).performClick();
		List<EntrySql> queued = summary.getDbAdapter().getAllEntries();
		assertEquals(1, queued.size());
		// The queued value equals the summary's JSON string character for character.
		assertEquals(json, queued.get(0).getValue());
		List<ImageSql> images = summary.getDbAdapter().getAllImages();
		assertEquals(1, images.size());
		assertEquals(png.getName(), images.get(0).getPath());
		assertEquals(queued.get(0).getId(), images.get(0).getEntrySqlId());
		// The signature file is found by its name under the app's external "photo" directory.
		assertTrue(new File(summary.getExternalFilesDir("photo"), png.getName()).exists());
		Intent welcome = shadowOf(summary).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// The welcome screen is started with RESEND_ENTRIES set to true.
		assertTrue(welcome.getBooleanExtra(WelcomeActivity.RESEND_ENTRIES, false));
	}

	/**
	 * Answers the form's camera request directly instead of opening the camera screen, saves from
	 * the form, then resends from the welcome screen to the stub server.
	 */
	@Test
	public void entrySavedWithTheFormsSaveIsSentWithItsPhotoAndLeavesNoDraft() throws Exception {
		ActivityController<AddEntryActivity> controller = newEntry();
		AddEntryActivity form = controller.get();
		Category signer = form.entry.getCategories().get(0).getCategories().get(0);
		fillRequired(form);
		view(form, signer, "signer_photo").findViewById(R.id.picture_text).performClick();
		Intent camera = shadowOf(form).getNextStartedActivity();
		String path = camera.getStringExtra("output");
		FileOutputStream jpeg = new FileOutputStream(path);
		Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		jpeg.close();
		// The result carries RESULT_OK and the same output path the form asked for, as the camera
		// screen would return.
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("output", path));
		final Field photo = field(signer, "signer_photo");
		waitFor(() -> photo.getValue() != null);

		click(form, R.string.button_save);
		// Saving from the form asks for confirmation; the positive button saves and finishes the
		// form.
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(form.isFinishing());
		controller.pause().stop().destroy();
		// A saved entry leaves no draft once the form is destroyed.
		assertNull(form.getDbAdapter().getLastDraftEntry());
		// newEntry() stopped the welcome screen, so it is restarted and resumed before its resend
		// button is pressed.
		welcomeController.restart().resume();
		welcomeController.get().findViewById(R.id.buttonResend).performClick();
		final Dialog sending = ShadowDialog.getLatestDialog();
		// The resend shows a dialog while it runs; once it closes the stub server holds the row
		// and the image.
		waitFor(() -> !sending.isShowing());
		JSONObject row = server.getRows().get(0).getJSONObject("act").getJSONObject("signer").getJSONObject("1");
		byte[] image = server.getImage(row.getString("signer_photo"));
		// The photo's name in the sent row is the key to the uploaded bytes, which must decode as
		// a bitmap.
		assertNotNull(BitmapFactory.decodeByteArray(image, 0, image.length));
	}

	/**
	 * The home (up) item with no field focused opens the dialog titled like the cancel dialog.
	 */
	@Test
	public void upWithNoFocusAsksAboutTheDraft() throws Exception {
		AddEntryActivity form = newEntry().get();
		shadowOf(form).clickMenuItem(android.R.id.home);
		assertEquals(form.getString(R.string.addEntry_cancel_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * Two cases: the ZIP lookup's answer arrives after the address screen is destroyed, and
	 * capture is pressed with the camera permission denied, which must leave the camera screen
	 * open.
	 */
	@Test
	public void addressLeftBeforeItsZipLookupReturns_captureWithTheCameraDenied() throws Exception {
		AddEntryActivity form = newEntry().get();
		Category signer = form.entry.getCategories().get(0).getCategories().get(0);
		view(form, signer, "signer_address").findViewById(R.id.address_text).performClick();
		ActivityController<AddEntryAddressActivity> address = next(form, AddEntryAddressActivity.class);
		((EditText) address.get().findViewById(R.id.locationZipField)).setText("60601");
		// The lookup runs to its end before the user leaves; its answer waits on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		click(address.get(), R.string.button_check_zip);
		// The screen is left, paused, stopped and destroyed before the looper is idled, so the
		// lookup's queued answer is delivered only afterwards.
		address.get().onBackPressed();
		address.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();

		shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
		view(form, signer, "signer_photo").findViewById(R.id.picture_text).performClick();
		PhotoActivity photo = next(form, PhotoActivity.class).get();
		photo.findViewById(R.id.button_capture).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// With the permission denied, the capture press and 200 ms of looper time must not finish
		// the camera screen.
		assertFalse(photo.isFinishing());
	}

	/** Opens the last tab and its preview button: the summary. */
	private SummaryActivity summary(AddEntryActivity form) {
		TabLayout tabs = form.findViewById(R.id.tablayout);
		// There is one tab per category, so the last tab's index, the tab count minus one, is also
		// the last category's index.
		tabs.getTabAt(tabs.getTabCount() - 1).select();
		Category last = form.entry.getCategories().get(tabs.getTabCount() - 1);
		// The preview button sits inside the last category's view, which is shown once the last
		// tab is selected.
		form.getCategoryViewByUUID(last.getUuid()).getView().findViewById(R.id.button_next_tab_duplicate).performClick();
		return next(form, SummaryActivity.class).get();
	}

	/** Picks a date in the picker the field's date opens. */
	private static void date(View field, int year, int month, int day) {
		field.findViewById(R.id.dateTimeDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate sets the picker without touching its widgets; the positive button commits it,
		// and press() idles the looper for the answer.
		picker.updateDate(year, month, day);
		press(picker.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Picks a time in the picker the field's time opens. */
	private static void time(View field, int hour, int minute) {
		field.findViewById(R.id.dateTimeTime).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// Hours are given in 24-hour form; the field itself writes 12-hour text, as the JSON
		// checks show.
		picker.updateTime(hour, minute);
		press(picker.getButton(DialogInterface.BUTTON_POSITIVE));
	}
}
