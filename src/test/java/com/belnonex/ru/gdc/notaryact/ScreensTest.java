/*
 * Each test drives the real activities through the base's helpers and reaches the next screen with
 * openNext on the one before it. Server calls end off the main thread, so the tests poll with
 * waitFor before touching a dialog or a screen. The drawer test chains three web screens, each
 * opened from the last. The subscription tests reach WebBrowserActivity from a dialog fragment,
 * once directly and once after the login screen is re-created.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.belnonex.ru.gdc.notaryact.dao.EntriesAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every screen opens the way the app starts it and shows the views its code looks up. The
 * application is made on first use, after the base has pointed the app at this test's server.
 */
public class ScreensTest extends AppTestBase {

	@Test
	public void webJournalReportsAndSettingsFromTheDrawer_linkNoAppOpensIsLeft() throws Exception {
		WelcomeActivity welcome = loggedIn();
		// The welcome screen may already have started screens of its own after login, such as the
		// tutorial; dropping them lets openNext pick up the screen the drawer starts.
		shadowOf(welcome).clearNextStartedActivities();
		Activity from = welcome;
		// The three arrays are read by the same index, so entry i pairs a drawer item with its
		// screen title and the page that screen loads.
		int[] items = {R.id.nav_journal, R.id.nav_reports, R.id.nav_settings};
		int[] titles = {R.string.journal_screen_title, R.string.reports_screen_title, R.string.settings_screen_title};
		String[] pages = {"index.html", "report.html", "settings.html"};
		for (int i = 0; i < items.length; i++) {
			((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(items[i], 0);
			// The next drawer tap goes through this web screen's own drawer, so navigation is
			// tested from WebViewActivity as well as from the welcome screen.
			AppCompatActivity web = (AppCompatActivity) openNext(from);
			assertEquals(WebViewActivity.class, web.getClass());
			assertViews(web, R.id.drawer_layout, R.id.toolbar);
			assertEquals(web.getString(titles[i]), web.getSupportActionBar().getTitle());
			assertTrue(((NavigationView) web.findViewById(R.id.nav_view)).getMenu().findItem(items[i]).isChecked());
			assertTrue(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl().endsWith(pages[i]));
			from = web;
		}
		// A link that no installed app opens leaves the page as it is.
		shadowOf(app()).checkActivities(true);
		WebView page = from.findViewById(R.id.webview);
		// With checkActivities(true) in force, Robolectric throws ActivityNotFoundException for an
		// intent no activity resolves. The mailto link is such a case, yet the client must still
		// return true and leave the screen open.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:office@example.com"));
		assertFalse(from.isFinishing());
	}

	@Test
	public void cardUpdateFromTheSubscriptionDialog() throws Exception {
		final LoginActivity login = loginScreen();
		login(login, "cancelled@example.com", "cancelled123");
		// The dialog is found by its fragment tag, and only once the login reply has come back
		// from the server.
		waitFor(() -> fragment(login, "subscriptionExpired") != null);
		press(((AlertDialog) fragment(login, "subscriptionExpired").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		Activity card = openNext(login);
		assertEquals(WebBrowserActivity.class, card.getClass());
		assertViews(card, R.id.toolbar);
		// The card page URL must begin with carUrl followed directly by the current session data.
		assertTrue(shadowOf((WebView) card.findViewById(R.id.webview)).getLastLoadedUrl()
				.startsWith(app().getApi().carUrl + app().getApi().getSession().getData()));
	}

	@Test
	public void subscriptionDialogRecreatedAfterRotationStillOpensTheCardUpdate() throws Exception {
		// setup() takes the screen to resumed, and keeping the controller lets the test re-create
		// it later.
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		final LoginActivity login = controller.get();
		login(login, "cancelled@example.com", "cancelled123");
		waitFor(() -> fragment(login, "subscriptionExpired") != null);
		// recreate() destroys the activity and builds a new one, as a rotation does. The dialog
		// fragment is restored by its tag on the new instance, and its button must start the card
		// screen from that instance.
		LoginActivity rotated = controller.recreate().get();
		press(((AlertDialog) fragment(rotated, "subscriptionExpired").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(WebBrowserActivity.class.getName(), shadowOf(rotated).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deprecatedEntryListAndNotaryActActivity() throws Exception {
		loggedIn();
		Activity list = open(ListEntriesActivity.class);
		assertTrue(((ListView) list.findViewById(R.id.listView)).getAdapter() instanceof EntriesAdapter);

		Activity main = open(NotaryActActivity.class);
		// The NotaryActActivity screen only forwards; the first screen it starts is LoginActivity.
		assertEquals(LoginActivity.class, openNext(main).getClass());
	}

	private static void assertViews(Activity activity, int... ids) {
		// The decor view holds the whole window, so a view such as the toolbar is found wherever
		// it sits.
		assertViews(activity.getWindow().getDecorView(), ids);
	}

	private static void assertViews(View root, int... ids) {
		for (int id : ids) {
			// The resource entry name is the failure message, so a missing view is named by its
			// id.
			assertNotNull(root.getResources().getResourceEntryName(id), root.findViewById(id));
		}
	}
}
