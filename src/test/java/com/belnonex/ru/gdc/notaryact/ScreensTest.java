package com.belnonex.ru.gdc.notaryact;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.dao.EntriesAdapter;
import com.belnonex.ru.gdc.notaryact.view.RelativeLayoutWithBackGround;
import com.squareup.picasso.PicassoProvider;

import net.wellenix.android.components.camerareader.ViewFinder;
import net.wellenix.android.pdf417scanner.PDF417ScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every screen opens the way the app starts it and shows the views its code looks up. The
 * application is made on first use, after the base has pointed the app at this test's server.
 */
public class ScreensTest extends AppTestBase {

	@Test
	public void loginRegistrationForgotPasswordAndEula() throws Exception {
		LoginActivity login = loginScreen();
		assertViews(login, R.id.login_editEmail, R.id.login_editLastname, R.id.relativeLayout1);

		click(login, R.string.button_create_account);
		Activity account = openNext(login);
		assertEquals(AccountActivity.class, account.getClass());
		assertViews(account, R.id.toolbar, R.id.locationStateField, R.id.accountFirstNameField, R.id.accountLastNameField,
				R.id.accountPhoneField, R.id.accountEmailField, R.id.accountPasswordField, R.id.accountRePasswordField);
		assertTrue(account.findViewById(R.id.reviewTermsField) instanceof CheckBox);

		click(login, R.string.button_forgot_password);
		Activity forgot = openNext(login);
		assertEquals(ForgotPasswordActivity.class, forgot.getClass());
		assertViews(forgot, R.id.toolbar, R.id.login_editEmail, R.id.login_editLastname, R.id.login_editphone);

		login(login, "neweula@example.com", "neweula123");
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		final Activity eula = openNext(login);
		assertEquals(EulaActivity.class, eula.getClass());
		waitFor(() -> ((TextView) eula.findViewById(R.id.eulaText)).length() > 0);
	}

	@Test
	public void welcomeWithDrawerAndTutorial() throws Exception {
		// Android installs the provider Picasso's manifest declares; Robolectric does not
		Robolectric.setupContentProvider(PicassoProvider.class);
		WelcomeActivity welcome = loggedIn();
		assertViews(welcome, R.id.drawer_layout, R.id.toolbar, R.id.profile_image, R.id.buttonResend, R.id.relativeLayout1);
		assertEquals("Alice Active", textOf(welcome, R.id.welcome_name).replaceAll(" +", " "));
		assertEquals("active@example.com", textOf(welcome, R.id.welcome_login));
		assertEquals(welcome.getString(R.string.account_active), textOf(welcome, R.id.welcome_account));
		assertEquals(welcome.getString(R.string.status_online), textOf(welcome, R.id.welcome_status));
		assertEquals(welcome.getString(R.string.no_pending_entries), textOf(welcome, R.id.welcome_journal));
		NavigationView nav = welcome.findViewById(R.id.nav_view);
		assertTrue(nav.getMenu().findItem(R.id.nav_my_account).isChecked());

		// a first login on this device shows the tutorial
		Activity tutorial = openNext(welcome);
		assertEquals(TutorialActivity.class, tutorial.getClass());
		assertTrue(tutorial.findViewById(R.id.relativeLayout1) instanceof RelativeLayoutWithBackGround);
	}

	@Test
	public void webJournalReportsAndSettingsFromTheDrawer() throws Exception {
		WelcomeActivity welcome = loggedIn();
		shadowOf(welcome).clearNextStartedActivities();
		Activity from = welcome;
		int[] items = {R.id.nav_journal, R.id.nav_reports, R.id.nav_settings};
		int[] titles = {R.string.journal_screen_title, R.string.reports_screen_title, R.string.settings_screen_title};
		String[] pages = {"index.html", "report.html", "settings.html"};
		for (int i = 0; i < items.length; i++) {
			((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(items[i], 0);
			AppCompatActivity web = (AppCompatActivity) openNext(from);
			assertEquals(WebViewActivity.class, web.getClass());
			assertViews(web, R.id.drawer_layout, R.id.toolbar);
			assertEquals(web.getString(titles[i]), web.getSupportActionBar().getTitle());
			assertTrue(((NavigationView) web.findViewById(R.id.nav_view)).getMenu().findItem(items[i]).isChecked());
			assertTrue(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl().endsWith(pages[i]));
			from = web;
		}
	}

	@Test
	public void cardUpdateFromTheSubscriptionDialog() throws Exception {
		final LoginActivity login = loginScreen();
		login(login, "cancelled@example.com", "cancelled123");
		waitFor(() -> fragment(login, "subscriptionExpired") != null);
		press(((AlertDialog) fragment(login, "subscriptionExpired").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		Activity card = openNext(login);
		assertEquals(WebBrowserActivity.class, card.getClass());
		assertViews(card, R.id.toolbar);
		assertTrue(shadowOf((WebView) card.findViewById(R.id.webview)).getLastLoadedUrl()
				.startsWith(app().getApi().carUrl + app().getApi().getSession().getData()));
	}

	@Test
	public void newEntryWithEveryFieldTemplateAddressAndSummary() throws Exception {
		AddEntryActivity entry = newEntry().get();
		assertViews(entry, R.id.drawer_layout, R.id.toolbar, R.id.nav_view, R.id.relativeLayout1);
		assertEquals("Signer", textOf(entry, R.id.toolbar_title));
		TabLayout tabs = entry.findViewById(R.id.tablayout);
		assertEquals(5, tabs.getTabCount());
		assertViews(tabs.getTabAt(0).getCustomView(), R.id.imageView, R.id.imageView_left_divider, R.id.imageView_right_divider,
				R.id.leftMarginView, R.id.rightMarginView);
		ViewPager pager = entry.findViewById(R.id.pager);
		assertEquals(5, pager.getChildCount());
		// the pages: multi category (Signer), single categories, and every editable field template
		assertViews(pager, R.id.contentLayout, R.id.multi_caption, R.id.category_multi_body, R.id.category_body_add,
				R.id.category_multi_body_text, R.id.button_next_tab, R.id.category_caption_text_switcher, R.id.category_body,
				R.id.btnScanQrCode, R.id.button_next_tab_duplicate, R.id.imagebutton_collapse_category_duplicate,
				R.id.imagebutton_delete_category, R.id.fieldCaption, R.id.fieldText, R.id.red_asterisk, R.id.spinnerCaption,
				R.id.spinnerSpinner, R.id.radioBody, R.id.radioCaption, R.id.dateTimeCaption, R.id.dateTimeDate,
				R.id.dateTimeTime, R.id.simpleview_caption, R.id.simpleview_data, R.id.address_caption, R.id.address_text,
				R.id.address_edit, R.id.pictureCaption, R.id.picture_text, R.id.pictureView, R.id.layoutRecognize_edit,
				R.id.pictureRecognize_edit, R.id.textRecognize_edit, R.id.pictureView_edit);
		assertNotNull(withText(pager, "Write anything the journal should also keep."));
		assertNotNull(withText(pager, "Fee waived"));

		// the address field opens the address screen with the field
		entry.findViewById(R.id.address_text).performClick();
		Activity address = openNext(entry);
		assertEquals(AddEntryAddressActivity.class, address.getClass());
		assertNotNull(address.getIntent().getSerializableExtra("field"));
		assertViews(address, R.id.toolbar, R.id.locationStateField, R.id.locationCityField, R.id.locationAddressField,
				R.id.locationZipField);

		// the last tab's button (Preview) opens the summary
		tabs.getTabAt(4).select();
		withText(pager, entry.getString(R.string.preview)).performClick();
		Activity summary = openNext(entry);
		assertEquals(SummaryActivity.class, summary.getClass());
		assertViews(summary, R.id.toolbar, R.id.submit, R.id.contentLayout, R.id.fieldCaption, R.id.fieldText,
				R.id.pictureCaption, R.id.picture_text, R.id.pictureView);
		assertNotNull(withText(summary.findViewById(R.id.contentLayout), "ID photo"));
		assertNotNull(withText(summary.findViewById(R.id.contentLayout), "Signature"));
	}

	@Test
	public void photoAndPhotoView() throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		AddEntryActivity entry = newEntry().get();
		// the ID photo field (template_picture) opens the camera
		((View) entry.findViewById(R.id.layoutRecognize_edit).getParent()).findViewById(R.id.picture_text).performClick();
		Activity photo = openNext(entry);
		assertEquals(PhotoActivity.class, photo.getClass());
		assertTrue(((ViewGroup) photo.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
		assertTrue(photo.findViewById(R.id.button_capture).isEnabled());

		// the shot is saved and shown in the photo view
		capture(photo);
		Activity view = openNext(photo);
		assertEquals(PhotoViewActivity.class, view.getClass());
		assertViews(view, R.id.imagePhotoView, R.id.relativeLayout1);
		waitFor(() -> view.findViewById(R.id.button_capture_ok).isEnabled() && view.findViewById(R.id.button_capture_cancel).isEnabled());
	}

	@Test
	public void scannerViewfinder() throws Exception {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		AddEntryActivity entry = newEntry().get();
		entry.findViewById(R.id.btnScanQrCode).performClick();
		Activity scanner = openNext(entry);
		assertEquals(PDF417ScanActivity.class, scanner.getClass());
		assertNotNull(firstOf(scanner.getWindow().getDecorView(), ViewFinder.class));
		// the stand-in decoder refuses every licence key
		assertTrue(scanner.isFinishing());
		assertEquals(PDF417ScanActivity.ERROR_INVALID_LICENSE_KEY, shadowOf(scanner).getResultCode());
	}

	@Test
	public void deprecatedEntryListAndNotaryActActivity() throws Exception {
		loggedIn();
		Activity list = open(ListEntriesActivity.class);
		assertTrue(((ListView) list.findViewById(R.id.listView)).getAdapter() instanceof EntriesAdapter);

		Activity main = open(NotaryActActivity.class);
		assertEquals(LoginActivity.class, openNext(main).getClass());
	}

	private static void assertViews(Activity activity, int... ids) {
		assertViews(activity.getWindow().getDecorView(), ids);
	}

	private static void assertViews(View root, int... ids) {
		for (int id : ids) {
			assertNotNull(root.getResources().getResourceEntryName(id), root.findViewById(id));
		}
	}

	private static View firstOf(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = firstOf(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
