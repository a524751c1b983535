package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.stubserver.NotaryActServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a stub server on a free port of 127.0.0.1 that the app is pointed at,
 * and helpers to open activities, log in, work the entry form and wait for the app's background
 * tasks. The application is made on first use, after the server's address is set, as a new process
 * would make it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	protected NotaryActServer server;

	/** The intent of the activity opened last by next(), to hand its result back. */
	protected Intent request;

	/** The welcome screen that loggedIn() opened. */
	protected ActivityController<WelcomeActivity> welcomeController;

	@Before
	public void startServer() throws Exception {
		server = NotaryActServer.start(0);
		System.setProperty(NotaryActServer.PROPERTY, server.getUrl());
		// The app keeps its first instance in a static; each test's process starts without one.
		ReflectionHelpers.setStaticField(NotaryActApplication.class, "notaryActApplication", null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected NotaryActApplication app() {
		return (NotaryActApplication) RuntimeEnvironment.getApplication();
	}

	protected <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Opens the activity that the given one started last. */
	protected Activity openNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the activity the given one started last, its intent passed through a parcel as between processes. */
	protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		request = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(type, parcel(request)).setup();
	}

	/** Hands the result of the finished activity back to the one that started it by next(). */
	protected void back(Activity to, Activity from) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), parcel(shadowOf(from).getResultIntent()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent parcel(Intent intent) {
		if (intent == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** The intent the launcher starts the app with. */
	protected Intent launchIntent() {
		return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
	}

	/** The login screen as the launcher opens it. */
	protected LoginActivity loginScreen() {
		return (LoginActivity) openNext(open(WelcomeActivity.class, launchIntent()));
	}

	/** Types the credentials on the login screen and presses its login button. */
	protected static void login(Activity login, String email, String password) {
		((EditText) login.findViewById(R.id.login_editEmail)).setText(email);
		((EditText) login.findViewById(R.id.login_editLastname)).setText(password);
		click(login, R.string.button_login);
	}

	/**
	 * Starts the app, logs in as the active account on the login screen it opens, hands the result
	 * back to the welcome screen as Android does and waits for its first-start download.
	 */
	protected WelcomeActivity loggedIn() throws Exception {
		ActivityController<WelcomeActivity> controller = welcomeController = Robolectric.buildActivity(WelcomeActivity.class, launchIntent()).setup();
		final WelcomeActivity welcome = controller.get();
		final LoginActivity login = next(welcome, LoginActivity.class).get();
		controller.pause().stop();
		login(login, "active@example.com", "active123");
		waitFor(login::isFinishing);
		controller.restart();
		back(welcome, login);
		controller.resume();
		waitFor(() -> welcome.findViewById(R.id.buttonAddEntry).isEnabled() && !app().getDbAdapter().getAllDepartments().isEmpty());
		return welcome;
	}

	/**
	 * Logs in and adds an entry on the welcome screen, which is stopped behind it; what either screen
	 * started on the way is dropped.
	 */
	protected ActivityController<AddEntryActivity> newEntry() throws Exception {
		WelcomeActivity welcome = loggedIn();
		shadowOf(welcome).clearNextStartedActivities();
		welcome.findViewById(R.id.buttonAddEntry).performClick();
		ActivityController<AddEntryActivity> entry = next(welcome, AddEntryActivity.class);
		welcomeController.pause().stop();
		shadowOf(entry.get()).clearNextStartedActivities();
		return entry;
	}

	/**
	 * Fills the registration form with the person's data and password, picks the first state and
	 * accepts the terms in the dialog that their box opens.
	 */
	protected static void register(AccountActivity account, String first, String last, String phone, String email, String password) {
		((EditText) account.findViewById(R.id.accountFirstNameField)).setText(first);
		((EditText) account.findViewById(R.id.accountLastNameField)).setText(last);
		((EditText) account.findViewById(R.id.accountPhoneField)).setText(phone);
		((EditText) account.findViewById(R.id.accountEmailField)).setText(email);
		((EditText) account.findViewById(R.id.accountPasswordField)).setText(password);
		((EditText) account.findViewById(R.id.accountRePasswordField)).setText(password);
		account.findViewById(R.id.locationStateField).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		account.findViewById(R.id.reviewTermsField).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		press(((AlertDialog) fragment(account, "errorFragment").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Fills what the form requires: the first Signer's names and the act type. */
	protected static void fillRequired(AddEntryActivity form) {
		Category signer = form.entry.getCategories().get(0).getCategories().get(0);
		text(form, signer, "signer_first_name").setText("Ann");
		text(form, signer, "signer_last_name").setText("Lee");
		view(form, form.entry.getCategories().get(1), "notarial_act_type").findViewWithTag("ack").performClick();
	}

	/** Clicks the view of the activity that shows the given text. */
	protected static void click(Activity activity, int text) {
		withText(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
	}

	/** The first view in the tree under the given one that shows the text, or null. */
	protected static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The text the activity's text view shows. */
	protected static String textOf(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses a dialog button; the dialog answers through the main looper. */
	protected static void press(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity's dialog fragment with the tag, or null. */
	protected static DialogFragment fragment(FragmentActivity activity, String tag) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The category's field with the code. */
	protected static Field field(Category category, String code) {
		for (Field field : category.getFields()) {
			if (code.equals(field.getCode())) {
				return field;
			}
		}
		throw new AssertionError(code);
	}

	/** The form's view of the category's field with the code. */
	protected static View view(AddEntryBaseActivity form, Category category, String code) {
		return form.getFieldViewByUUID(field(category, code).getUuid()).getView();
	}

	/** The text box of the category's text field with the code. */
	protected static EditText text(AddEntryBaseActivity form, Category category, String code) {
		return view(form, category, code).findViewById(R.id.fieldText);
	}

	/** Picks an option of a select field in its dialog. */
	protected static void choose(AddEntryBaseActivity form, Category category, String code, int item) {
		view(form, category, code).findViewById(R.id.spinnerSpinner).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Presses the camera screen's capture button and lets its camera focus, which takes the shot. */
	protected static void capture(Activity photo) {
		photo.findViewById(R.id.button_capture).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Camera camera = ReflectionHelpers.getField(photo, "mCamera");
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
	}

	/** Connects or disconnects every network the device has. */
	protected void setConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo network : cm.getAllNetworkInfo()) {
			shadowOf(network).setConnectionStatus(connected);
		}
	}
}
