/*
 * Exercises the app under Robolectric against the stub server that AppTestBase runs. Some tests
 * drive activities through ActivityController and the base's open, click, login and waitFor
 * helpers, and others call NotaryActApi and DbAdapter directly. server.answer replaces the reply
 * of one server method, and answering null again lets the next download succeed, so a test that
 * breaks one call resets it before a download it expects to pass. downloadForms is the shared
 * setup: it logs in as the active account, runs the first-start download and returns the one
 * stored department. The private helpers find fields inside entries and build categories and
 * intents for the tests.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.dao.DbAdapter;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.exception.ValidateException;
import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Department;
import com.belnonex.ru.gdc.notaryact.model.Entry;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.State;
import com.belnonex.ru.gdc.notaryact.util.LocationProperties;
import com.belnonex.ru.gdc.notaryact.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login, the stored account and session, the downloaded forms, validation and drafts. The
 * application is made after the server starts, so the app's API reaches it.
 */
public class AccountDataTest extends AppTestBase {

	/**
	 * The account the stub server accepts with password active123; its stored first name is Alice.
	 */
	private static final String EMAIL = "active@example.com";

	@Test
	public void onlineLoginSavesSessionAndAccountAndWelcomeShowsName() throws Exception {
		// peekNextStartedActivity leaves the intent queued, so openNext still finds it; the intent
		// is kept to send the login result back to welcome.
		ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, launchIntent()).setup();
		Intent toLogin = shadowOf(welcome.get()).peekNextStartedActivity();
		final Activity login = openNext(welcome.get());
		// Welcome is paused and stopped, as Android does while the login screen covers it, and is
		// restarted only after login finishes.
		welcome.pause().stop();
		login(login, EMAIL, "active123");
		waitFor(() -> login.isFinishing());

		// The session the API holds after login must match the one Utils saved in the shared
		// preferences.
		assertEquals(app().getApi().getSession().getData(), Utils.getSavedSessionId(app()));
		assertEquals("Alice", app().getDbAdapter().getAccount(app()).getFirstName());
		// Restart, then the result, then resume: Android delivers onActivityResult before onResume
		// when returning to an activity.
		welcome.restart();
		shadowOf(welcome.get()).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		welcome.resume();
		final View addEntry = welcome.get().findViewById(R.id.buttonAddEntry);
		// The stored departments are counted only once the add-entry button is enabled, which the
		// test takes as the end of the work after login.
		waitFor(() -> addEntry.isEnabled());
		// Matched verbatim, double space included; AccountFlowsTest collapses the spaces instead.
		assertEquals("Alice  Active", textOf(welcome.get(), R.id.welcome_name));
		assertEquals(1, app().getDbAdapter().getAllDepartments().size());
	}

	@Test
	public void offlineLoginChecksTheStoredHash() throws Exception {
		// With no connection and no account stored yet, an offline login has nothing to check
		// against and is refused with the missing-preferences error.
		setConnected(false);
		LoginActivity login = open(LoginActivity.class);
		assertRefused(login, "active123", R.string.exception_NoSharedPreferencesException);

		// An online login first stores the account and its session, which gives the offline path a
		// hash to compare.
		setConnected(true);
		login(login, EMAIL, "active123");
		waitFor(() -> login.isFinishing());
		String sessionId = app().getApi().getSession().getData();

		setConnected(false);
		// Clears the authorized flag, so the final assertion shows that the offline login set it
		// again.
		app().setAuthorized(false);
		final LoginActivity offline = open(LoginActivity.class);
		// A wrong password checked against the stored hash is refused as unauthorized and leaves
		// the login screen open.
		assertRefused(offline, "wrong", R.string.exception_UnauthorizedException);
		login(offline, EMAIL, "active123");
		waitFor(() -> offline.isFinishing());
		// The result marks the login as offline, and the session id from the earlier online login
		// is reused, not replaced.
		assertEquals("offline", shadowOf(offline).getResultIntent().getStringExtra("type"));
		assertTrue(app().isAuthorized());
		assertEquals(sessionId, app().getApi().getSession().getData());
	}

	@Test
	public void firstStartDownloadStoresFormsAndDropsWhatTheServerDropped() throws Exception {
		NotaryActApi api = app().getApi();
		DbAdapter db = app().getDbAdapter();
		// Department 99 is not in the server's reply, so the download must delete it.
		Department closed = new Department();
		closed.setDepartmentId(99);
		db.save(closed);
		Department main = new Department();
		main.setDepartmentId(1);
		// The row id returned by save is kept to check that the download updates this row in place
		// instead of inserting a new one.
		main.setId(db.save(main));
		// Category 2 exists on the server and keeps its row id; category 77 does not and is
		// removed.
		Category kept = category(db, main, 2);
		category(db, main, 77);
		// Field 777 sits under a kept category but is absent from the server's fields, so it goes
		// while its category stays.
		Field stale = new Field();
		stale.setFieldId(777);
		stale.setCategoryId(kept.getId());
		db.save(stale);
		// State XX is not among the downloaded states; after the download the 51 states start at
		// AK and XX is gone.
		db.save(new State("XX", "Nowhere"));

		api.doLogin(app(), EMAIL, "active123");
		api.doFirstStartDownload(app(), db);
		api.doStatesDownload(db);

		assertEquals(1, db.getAllDepartments().size());
		assertEquals("Main office", db.getAllDepartments().get(0).getName());
		assertEquals(main.getId(), db.getAllDepartments().get(0).getId());
		assertEquals(5, db.getCategoriesByDepartmentId(main.getId()).size());
		assertEquals("Notarial act", db.getCategoryById(kept.getId()).getName());
		assertEquals(5, db.getFieldsByCategoryId(kept.getId()).size());
		assertEquals(23, db.getAllFields().size());
		assertEquals(51, db.getAllStates().size());
		assertEquals("AK", db.getAllStates().get(0).getStateCode());
	}

	@Test
	public void firstStartDownloadThatFailsKeepsTheOptionsAndIsDoneAgainNextTime() throws Exception {
		DbAdapter db = app().getDbAdapter();
		Department main = downloadForms();
		// The server's forms changed since, and the replies of the sync's later calls cannot be read.
		main.setLastModified("2024-01-01 00:00:00");
		// The changed date is saved so the next download treats the department as outdated and
		// fetches its forms again.
		db.save(main);
		// A failed options call must leave the stored ID type options as they were, three of them.
		server.answer("GetUserOptions", new JSONObject().put("status", "SESSIONFAILED"));
		assertDownloadFails();
		assertEquals(3, idTypeOptions(main));
		// Category 77 is added between the failures and is removed only if a later download still
		// treats the department as changed, which shows that a failed sync does not store the new
		// date.
		category(db, main, 77);
		server.answer("GetUserOptions", null);
		// The options call now succeeds and the fields call fails, so the sync breaks one step
		// later.
		server.answer("GetFieldsEx", new JSONObject().put("status", "SESSIONFAILED"));
		assertDownloadFails();
		server.answer("GetFieldsEx", null);
		app().getApi().doFirstStartDownload(app(), db);
		assertEquals(5, db.getCategoriesByDepartmentId(main.getId()).size());

		// A forced update refreshes every department, also those that did not change.
		Department branch = new Department();
		// The branch's date equals the one the answered reply gives it, so without the force flag
		// it would count as unchanged.
		branch.setDepartmentId(2);
		branch.setLastModified("2024-05-01 10:00:00");
		branch.setId(db.save(branch));
		category(db, branch, 78);
		// Categories 78 and 79 are not on the server; both must be gone after the forced download.
		category(db, main, 79);
		server.answer("GetNotaryEnterprise", new JSONObject("{status: 'OK', data: {'1': 'Main office', '2': 'Branch'},"
				+ " lastModified: {'1': '2024-05-01 10:00:00', '2': '2024-05-01 10:00:00'}}"));
		// The force flag must be set before this download; it makes the unchanged branch refresh
		// as well.
		app().getSharedPreferences("preferencies", Context.MODE_PRIVATE).edit().putBoolean(Constance.PREF_FORCE_CATEGORIES_UPDATE, true).commit();
		app().getApi().doFirstStartDownload(app(), db);
		assertEquals(5, db.getCategoriesByDepartmentId(main.getId()).size());
		// Nothing is stored for the branch after the forced refresh, so category 78 is not kept.
		assertEquals(0, db.getCategoriesByDepartmentId(branch.getId()).size());
	}

	@Test
	public void departmentRepliesWithoutDatesOrDepartmentsEndTheDownloadCleanly() throws Exception {
		DbAdapter db = app().getDbAdapter();
		downloadForms();
		// A department missing from lastModified is stored with an empty date, and the download
		// does not fail.
		server.answer("GetNotaryEnterprise", new JSONObject("{status: 'OK', data: {'1': 'Main office'}, lastModified: {}}"));
		app().getApi().doFirstStartDownload(app(), db);
		assertEquals("", db.getAllDepartments().get(0).getLastModified());
		// A reply with no status, or with status but no data, fails the download with a
		// NetworkException and must not delete the stored department.
		for (String reply : new String[]{"{}", "{status: 'OK'}"}) {
			server.answer("GetNotaryEnterprise", new JSONObject(reply));
			assertDownloadFails();
			assertEquals(1, db.getAllDepartments().size());
		}
		// INDIVIDUAL is accepted as a normal reply with no departments, so the stored one is
		// removed.
		server.answer("GetNotaryEnterprise", new JSONObject().put("status", "INDIVIDUAL"));
		app().getApi().doFirstStartDownload(app(), db);
		assertEquals(0, db.getAllDepartments().size());
	}

	@Test
	public void locationWithoutZipReadsBack() {
		// Only city is set; getString and the String constructor must round-trip it with no zip.
		LocationProperties location = new LocationProperties();
		location.city = "New York";
		assertEquals("New York", new LocationProperties(location.getString()).city);
	}

	@Test
	public void requiredFieldLeftEmptyIsListedInTheValidationMessage() throws Exception {
		AddEntryActivity add = openEntry(downloadForms());
		click(add, R.string.button_save);
		// Each empty required field is listed as its category name and then its label, joined by
		// ", " after the validation text.
		assertEquals(add.getString(R.string.exception_ValidateException)
						+ "Signer First name, Signer Last name, Notarial act Act type",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void draftIsSavedOnPauseAndFoundAgain() throws Exception {
		Department department = downloadForms();
		ActivityController<AddEntryActivity> add = Robolectric.buildActivity(AddEntryActivity.class, entryIntent(department)).setup();
		fill(add.get(), "document_title", "Deed of gift");
		// signer_photo holds a file path; a path the server never received is stored both as the
		// field value and as a draft image.
		fill(add.get(), "signer_photo", "not_uploaded_draft.jpg");
		// Pausing twice, with a resume between, must still leave one draft and one draft image, so
		// a later pause updates the draft and adds none.
		add.pause().resume().pause();

		DbAdapter db = app().getDbAdapter();
		assertEquals(1, db.getAllDraftEntries().size());
		long draftId = db.getLastDraftEntry().getId();
		assertEquals("not_uploaded_draft.jpg", db.getAllDraftImagesByDraftEntrySqlId(draftId).get(0).getPath());
		assertEquals(1, db.getAllDraftImages().size());
		// Opening a new entry for the same department loads the last draft back into the form.
		Entry found = openEntry(department).entry;
		assertEquals("Deed of gift", field(found, "document_title").getValue());
		assertEquals("not_uploaded_draft.jpg", field(found, "signer_photo").getValue());
	}

	@Test
	public void optionalGroupIsCheckedOnceAnyOfItsFieldsIsFilled() throws Exception {
		DbAdapter db = app().getDbAdapter();
		Category fee = db.getCategoriesByDepartmentId(downloadForms().getId()).get(3);
		// The category's fields are added from the database so that isValid has them to check.
		fee.getFields().addAll(db.getFieldsByCategoryId(fee.getId()));
		Field amount = fee.getFields().get(0);
		Field waived = fee.getFields().get(1);
		// A waived value of 0 counts as not filled, so the optional group is skipped and stays
		// valid.
		waived.setValue("0");
		assertTrue(fee.isValid());
		waived.setValue("1");
		// A blank amount counts as empty; with waived at 1 the group is checked and only amount is
		// reported.
		amount.setValue(" ");
		try {
			fee.isValid();
			fail();
		} catch (ValidateException e) {
			assertEquals(Arrays.asList(amount), e.getFields());
		}
		amount.setValue("12.50");
		assertTrue(fee.isValid());
	}

	@Test
	public void subscriptionStatusShowsOnWelcomeAndCancelledBlocksNewEntries() throws Exception {
		String[] accounts = {"trial", "cancelled", "pastdue"};
		int[] texts = {R.string.account_trial, R.string.account_cancelled, R.string.account_past_due};
		downloadForms();
		for (int i = 0; i < accounts.length; i++) {
			NotaryActApi api = app().getApi();
			// Each account logs in, stores its own account data and is marked authorized, so
			// WelcomeActivity shows that account.
			api.doLogin(app(), accounts[i] + "@example.com", accounts[i] + "123");
			app().getDbAdapter().save(api.doGetAccount(), app());
			app().setAuthorized(true);
			WelcomeActivity welcome = open(WelcomeActivity.class);
			assertEquals(welcome.getString(texts[i]), textOf(welcome, R.id.welcome_account));
			welcome.findViewById(R.id.buttonAddEntry).performClick();
			// Idling the main looper lets the click's dialog fragment be added before it is looked
			// up.
			shadowOf(Looper.getMainLooper()).idle();
			// Only the cancelled account gets the subscriptionExpired dialog; the others start the
			// next activity instead.
			boolean blocked = fragment(welcome, "subscriptionExpired") != null;
			assertEquals(accounts[i], i == 1, blocked);
			assertEquals(accounts[i], !blocked, shadowOf(welcome).getNextStartedActivity() != null);
		}
	}

	// Logs in and downloads the forms the way WelcomeActivity's FirstStartDownloadTask does.
	private Department downloadForms() throws Exception {
		app().getApi().doLogin(app(), EMAIL, "active123");
		app().getApi().doFirstStartDownload(app(), app().getDbAdapter());
		return app().getDbAdapter().getAllDepartments().get(0);
	}

	// Runs the first-start download and expects it to end in a NetworkException.
	private void assertDownloadFails() throws Exception {
		try {
			app().getApi().doFirstStartDownload(app(), app().getDbAdapter());
			fail();
		} catch (NetworkException expected) {
		}
	}

	// The enabled options of the department's "ID type" field.
	private int idTypeOptions(Department department) {
		DbAdapter db = app().getDbAdapter();
		// Takes the third field of the department's first category, where a download leaves three
		// options.
		return db.getFieldsByCategoryId(db.getCategoriesByDepartmentId(department.getId()).get(0).getId()).get(2).getUserOptions().size();
	}

	// The intent BaseActivity.startAddEntry sends.
	private Intent entryIntent(Department department) {
		return new Intent(app(), AddEntryActivity.class).putExtra("department", department);
	}

	private AddEntryActivity openEntry(Department department) {
		return open(AddEntryActivity.class, entryIntent(department));
	}

	// The field with the code, also inside the instances of a repeatable category.
	private static Field field(Entry entry, String code) {
		for (Category category : entry.getCategories()) {
			// A repeatable category keeps its fields in its instances, so those are searched in
			// its place.
			List<Category> instances = category.isMultiply() ? category.getCategories() : Arrays.asList(category);
			for (Category instance : instances) {
				for (Field field : instance.getFields()) {
					if (code.equals(field.getCode())) {
						return field;
					}
				}
			}
		}
		// An unknown code fails the calling test and names the code.
		throw new AssertionError(code);
	}

	// Puts the value into the field's view, as the app's pickers and the licence scan do.
	private static void fill(AddEntryActivity add, String code, String value) {
		// The view is looked up through the field's uuid, not its code.
		add.getFieldViewByUUID(field(add.entry, code).getUuid()).setValue(value);
	}

	// Logs in with the password and expects the error, which is then closed with OK.
	private void assertRefused(final Activity login, String password, int message) throws Exception {
		login(login, EMAIL, password);
		// ProgressDialog extends AlertDialog, so it is excluded: the login's progress dialog shows
		// first and the error only after it.
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(message), shadowOf(error).getMessage().toString());
		// The error is closed through its neutral button, and the login screen must stay open for
		// another try.
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertFalse(login.isFinishing());
	}

	private static Category category(DbAdapter db, Department department, int categoryId) {
		// Stores a bare category under the department's row id and keeps the returned row id, so a
		// test can check later whether a download kept or removed it.
		Category category = new Category();
		category.setCategoryId(categoryId);
		category.setDepartmentId(department.getId());
		category.setId(db.save(category));
		return category;
	}
}
