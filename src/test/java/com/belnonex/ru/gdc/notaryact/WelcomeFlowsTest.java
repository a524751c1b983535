/*
 * The tests share the base's server, which they read to check uploaded images and stored rows, and
 * which one test stops to force failures. welcomeController moves the welcome screen through stop,
 * restart and resume around other screens, as Android would. pickAvatar and queueEntry prepare
 * files and database rows the way the app's own screens would, and then hand them to the flow
 * under test. Because server replies arrive off the main thread, each check waits with waitFor,
 * sometimes while advancing the main looper's clock.
 */
package com.belnonex.ru.gdc.notaryact;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.dao.DbAdapter;
import com.belnonex.ru.gdc.notaryact.dialog.ReactivateAccountDialog;
import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Entry;
import com.belnonex.ru.gdc.notaryact.model.EntrySql;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.ImageSql;
import com.belnonex.ru.gdc.notaryact.view.SendingEntryDialog;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The welcome screen's flows after login: tutorial, avatar, resending queued entries, and the
 * reactivation offered on registering. The application is made on first use, after the base has
 * pointed the app at this test's server.
 */
public class WelcomeFlowsTest extends AppTestBase {

	@Test
	public void firstOnlineLoginShowsTutorialImagesOneByOne() throws Exception {
		// Android installs the provider Picasso's manifest declares, which gives Picasso.get() its
		// context; Robolectric installs none.
		Robolectric.setupContentProvider(PicassoProvider.class);
		// This is the account's first online login, so the first screen the welcome screen starts
		// is the tutorial.
		WelcomeActivity welcome = loggedIn();
		final TutorialActivity tutorial = (TutorialActivity) openNext(welcome);
		final View layout = tutorial.findViewById(R.id.relativeLayout1);
		// A one-element array lets the lambda read a value the loop replaces, since a lambda can
		// only capture effectively final locals.
		final Drawable[] shown = {null};
		// Each of the ten images is shown and then tapped away; the tap after the tenth must
		// finish the tutorial.
		for (int image = 0; image < 10; image++) {
			// Picasso's dispatcher hands results over in batches after a delay, which runs only
			// as the clock moves on.
			waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// A background only counts once it differs from the last one seen, so a pass never
				// takes the previous image for the next one.
				return layout.getBackground() instanceof BitmapDrawable && layout.getBackground() != shown[0];
			});
			shown[0] = layout.getBackground();
			assertFalse(tutorial.isFinishing());
			long now = SystemClock.uptimeMillis();
			// A single ACTION_DOWN at the current uptime is the whole tap.
			layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		}
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void chosenAvatarIsUploadedAndStaysShown_offlineTapIsRefused_nextLoginShowsItsOwn() throws Exception {
		// The permissions are granted up front, so the avatar dialog reaches the gallery without a
		// permission prompt.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final WelcomeActivity welcome = loggedIn();
		ImageView avatar = (ImageView) welcome.findViewById(R.id.profile_image);
		pickAvatar(welcome, Color.RED);

		// 1300 px is read at half size: the app shrinks by whole steps towards 600 px.
		String path = welcome.getDbAdapter().getAccount(welcome).getProfilePicture();
		// The account keeps the upload as "uploads/" plus the file name, but the server stores the
		// image under the bare name, so the prefix is cut. As a worked number, 1300 / 2 = 650
		// stays at or above 600, while 1300 / 4 = 325 would not.
		assertEquals(650, decode(server.getImage(path.substring("uploads/".length()))).getWidth());
		// The cached copy sits in the private "avatars" directory, in a folder named after the
		// account's e-mail, under the last segment of the upload path.
		File cached = new File(new File(welcome.getDir("avatars", Context.MODE_PRIVATE), "active@example.com"),
				path.substring(path.lastIndexOf('/') + 1));
		assertEquals(Color.RED, BitmapFactory.decodeFile(cached.getPath()).getPixel(0, 0));
		// shownPixel samples (325, 325), the centre of the 650 px picture.
		assertEquals(Color.RED, shownPixel(avatar));

		// Back on the welcome screen later, then another picture: the old one loads as it opens.
		welcomeController.pause().stop().restart().resume();
		pickAvatar(welcome, Color.BLUE);
		// Running the queued main-thread work lets the older red picture finish loading. The check
		// then proves the newer blue one is what stays shown.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Color.BLUE, shownPixel(avatar));

		// While offline, a tap on the avatar must be refused with a message rather than open the
		// picker.
		setConnected(false);
		avatar.performClick();
		assertEquals(welcome.getString(R.string.exception_Avatar_update_not_available_in_offline),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The connection is restored so that the logout and the next login reach the server.
		setConnected(true);

		// The next login shows that account's picture: none, the default.
		((NavigationView) welcome.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		LoginActivity login = next(welcome, LoginActivity.class).get();
		// The welcome screen is stopped, as Android stops it while the login screen covers it.
		welcomeController.pause().stop();
		login(login, "trial@example.com", "trial123");
		waitFor(login::isFinishing);
		welcomeController.restart();
		back(welcome, login);
		// The screen resumes only after the login screen returns to it, so the avatar reload on
		// resume sees the new account.
		welcomeController.resume();
		// sameAs compares pixels, so the shown bitmap must match the default drawable decoded
		// again.
		assertTrue(((BitmapDrawable) avatar.getDrawable()).getBitmap().sameAs(
				BitmapFactory.decodeResource(welcome.getResources(), R.drawable.default_profile_picture)));
	}

	@Test
	public void resendSendsImagesThenRows_serverErrorKeepsTheRest() throws Exception {
		final WelcomeActivity welcome = loggedIn();
		final DbAdapter db = welcome.getDbAdapter();
		queueEntry(welcome, "not_uploaded_1.jpg");
		queueEntry(welcome, "not_uploaded_2.jpg");
		final View resend = welcome.findViewById(R.id.buttonResend);
		final TextView pending = (TextView) welcome.findViewById(R.id.welcome_journal);

		resend.performClick();
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof SendingEntryDialog);
		// Two queued entries make four steps: one image each and one row each.
		assertEquals(4, progress.getMax());
		waitFor(() -> !progress.isShowing());
		assertEquals(4, progress.getProgress());
		assertEquals(welcome.getString(R.string.no_pending_entries), pending.getText().toString());
		List<JSONObject> rows = server.getRows();
		assertEquals(2, rows.size());
		for (JSONObject row : rows) {
			// Each stored row's act.photo must name an image the server really holds; decode gives
			// null for bytes that are not an image.
			assertNotNull(decode(server.getImage(row.getJSONObject("act").getString("photo"))));
		}
		assertEquals(0, db.getAllImages().size());
		// After a full success, both photo directories are emptied along with the image rows.
		assertEquals(0, photos(welcome, "photo") + photos(welcome, "small_photo"));

		queueEntry(welcome, "not_uploaded_3.jpg");
		queueEntry(welcome, "not_uploaded_4.jpg");
		// With the server stopped, every request of this resend fails.
		server.stop();
		resend.performClick();
		final Dialog failing = ShadowDialog.getLatestDialog();
		waitFor(() -> !failing.isShowing());
		assertEquals(welcome.getString(R.string.exception_Problems_sending_entry),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The first two entries were removed earlier, so these counts cover only the two new
		// entries. Nothing is removed: two entries and two image rows remain, with four files, one
		// per entry in each of the two directories.
		assertEquals(2, db.getAllEntries().size());
		assertEquals(2, db.getAllImages().size());
		assertEquals(4, photos(welcome, "photo") + photos(welcome, "small_photo"));
		assertTrue(pending.getText().toString().startsWith("2 "));
	}

	@Test
	public void registeringDisabledEmailOffersReactivation() throws Exception {
		Activity login = loginScreen();
		click(login, R.string.button_create_account);
		final AccountActivity account = (AccountActivity) openNext(login);
		// The state list is filled from the server before the form can be completed, and register
		// relies on it.
		waitFor(() -> account.statesArray != null);
		register(account, "Dan", "Disabled", "555-0106", "disabled@example.com", "secret1");

		// Registering twice gives two offers; the second reactivation finds the account active.
		click(account, R.string.button_create_account);
		// Waiting for the first offer before the second click keeps the two registrations, and
		// their two dialogs, apart.
		waitFor(() -> reactivateOffers(account).size() == 1);
		click(account, R.string.button_create_account);
		waitFor(() -> reactivateOffers(account).size() == 2);
		List<DialogFragment> offers = reactivateOffers(account);

		// The first offer reactivates the account; its success dialog then opens login with the
		// e-mail already filled in.
		clickButton(offers.get(0), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> fragment(account, "reactivateAccountSuccessDialog") != null);
		clickButton(fragment(account, "reactivateAccountSuccessDialog"), DialogInterface.BUTTON_POSITIVE);
		Activity next = openNext(account);
		assertEquals(LoginActivity.class, next.getClass());
		assertEquals("disabled@example.com",
				((EditText) next.findViewById(R.id.login_editEmail)).getText().toString());

		// The account is active again by now, so the server refuses the second reactivation and an
		// error dialog is shown.
		clickButton(offers.get(1), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> fragment(account, "reactivateAccountErrorDialog") != null);
		assertTrue(fragment(account, "reactivateAccountErrorDialog").getDialog().isShowing());
	}

	@Test
	public void acceptedEulaOpensWelcomeThatDownloadsTheForms() throws Exception {
		final LoginActivity login = loginScreen();
		login(login, "neweula@example.com", "neweula123");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		final EulaActivity eula = next(login, EulaActivity.class).get();
		// The EULA text loads from the server; accepting only makes sense once it is shown.
		waitFor(() -> ((TextView) eula.findViewById(R.id.eulaText)).length() > 0);
		click(eula, R.string.licence_accept);
		waitFor(() -> shadowOf(eula).peekNextStartedActivity() != null);
		final WelcomeActivity welcome = next(eula, WelcomeActivity.class).get();
		// The forms count as downloaded once the add button is enabled and the departments are
		// stored.
		waitFor(() -> welcome.findViewById(R.id.buttonAddEntry).isEnabled() && !app().getDbAdapter().getAllDepartments().isEmpty());
		// After a first login the welcome screen also starts the tutorial.
		assertEquals(TutorialActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		welcome.findViewById(R.id.buttonAddEntry).performClick();
		next(welcome, AddEntryActivity.class);
	}

	/**
	 * Picks a picture of the colour in the avatar dialog's gallery, the welcome screen stopped
	 * meanwhile and handed the result as Android does, and waits for its upload.
	 */
	private void pickAvatar(final WelcomeActivity welcome, int colour) throws Exception {
		// The stored picture path before the pick is kept, so the wait below can tell when the
		// upload has replaced it.
		final String before = welcome.getDbAdapter().getAccount(welcome).getProfilePicture();
		welcome.findViewById(R.id.profile_image).performClick();
		Dialog select = ShadowDialog.getLatestDialog();
		select.findViewById(R.id.select_avatar_gallery).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(welcome).getNextStartedActivityForResult();
		// The gallery pick must be started with request code 42.
		assertEquals(42, pick.requestCode);
		File picked = new File(app().getCacheDir(), "picked.png");
		// A 1300 x 1300 picture of one colour makes both the scaled width and any sampled pixel
		// predictable.
		Bitmap original = Bitmap.createBitmap(1300, 1300, Bitmap.Config.ARGB_8888);
		original.eraseColor(colour);
		FileOutputStream out = new FileOutputStream(picked);
		original.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		welcomeController.pause().stop();
		welcomeController.restart();
		// The result arrives after restart and before resume, the same order in which Android
		// delivers an activity result.
		shadowOf(welcome).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		welcomeController.resume();
		waitFor(() -> !before.equals(welcome.getDbAdapter().getAccount(welcome).getProfilePicture()));
		// After the pick, the selection dialog must be closed.
		assertFalse(select.isShowing());
	}

	private static int shownPixel(ImageView avatar) {
		return ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(325, 325);
	}

	/** Queues an entry with one photo as SummaryActivity does, its photo files in place. */
	private void queueEntry(WelcomeActivity welcome, String photo) throws Exception {
		Field field = new Field();
		field.setType(70);
		field.setCode("photo");
		field.setValue(photo);
		Category category = new Category();
		category.setCategoryId(1);
		category.getFields().add(field);
		Entry entry = new Entry();
		entry.getCategories().add(category);
		NotaryActApi api = welcome.getNotaryActApplication().getApi();
		EntrySql entrySql = new EntrySql();
		// The entry row is saved first, because its id ties the image rows made from the same
		// entry to it.
		entrySql.setValue(api.generateResultJSON(entry, 1).toString());
		long id = welcome.getDbAdapter().save(entrySql);
		for (ImageSql imageSql : api.generateImagesList(entry, id)) {
			welcome.getDbAdapter().save(imageSql);
		}
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		for (String dir : new String[]{"photo", "small_photo"}) {
			// The same small JPEG goes into both the photo and the small_photo directories under
			// the photo's name, so the resend finds the files it uploads.
			FileOutputStream out = new FileOutputStream(new File(welcome.getExternalFilesDir(dir), photo));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
	}

	private int photos(Context context, String dir) {
		// A .nomedia file, if present, is not counted as a photo.
		return context.getExternalFilesDir(dir).list((d, name) -> !name.equals(".nomedia")).length;
	}

	private static Bitmap decode(byte[] image) {
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	private List<DialogFragment> reactivateOffers(AccountActivity account) {
		List<DialogFragment> offers = new ArrayList<DialogFragment>();
		// Every ReactivateAccountDialog fragment still attached counts as an offer, in the
		// manager's order.
		for (Fragment fragment : account.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ReactivateAccountDialog) {
				offers.add((DialogFragment) fragment);
			}
		}
		return offers;
	}

	/** Clicks a button of the fragment's alert dialog; the dialog answers through the main looper. */
	private void clickButton(DialogFragment fragment, int which) {
		Dialog dialog = fragment.getDialog();
		// The fragment's dialog may be a platform AlertDialog or a support one, and the button is
		// taken from whichever it is.
		press(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
				: ((android.support.v7.app.AlertDialog) dialog).getButton(which));
	}
}
