/*
 * Drives several screens in a row under Robolectric, with AppTestBase's helpers such as openNext,
 * next, back, press and waitFor following each started activity. ActivityController lifecycle
 * calls stand in for what Android does while another screen covers an activity. Dialogs shown
 * through fragments are found by their tags, errorFragment and alertFragment. server.answer
 * replaces one reply of the stub server for a single test.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account's own flows from the login screen and the drawer: password reset, registration and
 * logging out. The application is made on first use, after the base has pointed the app at this
 * test's server.
 */
public class AccountFlowsTest extends AppTestBase {

	@Test
	public void forgotPasswordMailsANewPasswordThatReplacesTheOld() throws Exception {
		// The reset form is filled with the email, last name and phone of the active account.
		LoginActivity login = loginScreen();
		click(login, R.string.button_forgot_password);
		final ForgotPasswordActivity forgot = (ForgotPasswordActivity) openNext(login);
		((EditText) forgot.findViewById(R.id.login_editEmail)).setText("active@example.com");
		((EditText) forgot.findViewById(R.id.login_editLastname)).setText("Active");
		((EditText) forgot.findViewById(R.id.login_editphone)).setText("555-0101");
		// The stub server has no accessor for its mail: it prints it.
		PrintStream out = System.out;
		// printed collects what the server prints while the reset runs; finally puts the original
		// stream back, so a failure does not leave the output captured.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			click(forgot, R.string.button_reset_password);
			waitFor(() -> fragment(forgot, "errorFragment") != null);
		} finally {
			System.setOut(out);
		}
		// Group 1 holds the new password word from the mail, used for the later login.
		Matcher mail = Pattern.compile("mail to active@example.com: your new password is (\\w+)").matcher(printed.toString());
		assertTrue(mail.find());
		press(((AlertDialog) fragment(forgot, "errorFragment").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		final LoginActivity again = next(forgot, LoginActivity.class).get();

		// The old password must now be refused, which shows that the reset replaced it.
		login(again, "active@example.com", "active123");
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(again.getString(R.string.exception_UnauthorizedException), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

		// Logging in with the mailed password finishes the login screen with RESULT_OK.
		login(again, "active@example.com", mail.group(1));
		waitFor(again::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertTrue(app().isAuthorized());
	}

	@Test
	public void dialogsRecreatedAfterRotationStillAnswerTheirScreen() throws Exception {
		ActivityController<ForgotPasswordActivity> controller = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
		final ForgotPasswordActivity forgot = controller.get();
		((EditText) forgot.findViewById(R.id.login_editEmail)).setText("active@example.com");
		((EditText) forgot.findViewById(R.id.login_editLastname)).setText("Active");
		((EditText) forgot.findViewById(R.id.login_editphone)).setText("555-0101");
		click(forgot, R.string.button_reset_password);
		waitFor(() -> fragment(forgot, "errorFragment") != null);
		// A one-element array lets the anonymous Handler record the message code it receives.
		final int[] closed = {0};
		// The handler goes into the app's own AlertDialog fragment; after recreate, pressing the
		// new fragment's button must still send message 1 to it.
		com.belnonex.ru.gdc.notaryact.dialog.AlertDialog.newInstance("Note", new Handler() {
			@Override
			public void handleMessage(Message msg) {
				closed[0] = msg.what;
			}
		}).show(forgot.getSupportFragmentManager(), "alertFragment");
		// Idles the main looper so the fragment's dialog is shown before the activity is
		// recreated.
		shadowOf(Looper.getMainLooper()).idle();

		// recreate destroys the activity and builds a new one from its saved state, so both dialog
		// fragments must be found again on rotated.
		ForgotPasswordActivity rotated = controller.recreate().get();
		press(((AlertDialog) fragment(rotated, "alertFragment").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(1, closed[0]);
		press(((AlertDialog) fragment(rotated, "errorFragment").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		// The reset confirmation on the recreated screen must still open LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(rotated).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registeredAccountIsWelcomedAndLogsInAgain() throws Exception {
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, launchIntent()).setup();
		final WelcomeActivity welcome = controller.get();
		LoginActivity login = next(welcome, LoginActivity.class).get();
		// Welcome's request is kept from the base's request field, which later screens overwrite,
		// and is put back before welcome receives the login result.
		Intent toLogin = request;
		controller.pause().stop();
		click(login, R.string.button_create_account);
		final AccountActivity account = next(login, AccountActivity.class).get();
		// statesArray is filled in the background, so registration waits until the states have
		// loaded.
		waitFor(() -> account.statesArray != null);
		register(account, "Zoe", "Newman", "555-0199", "zoe@example.com", "zoe12345");

		click(account, R.string.button_create_account);
		waitFor(account::isFinishing);
		// Results go down the stack: account's to login, then, with welcome's request restored,
		// login's to welcome between restart and resume.
		back(login, account);
		request = toLogin;
		controller.restart();
		back(welcome, login);
		controller.resume();
		// The spaces are collapsed, so the check does not depend on how many the name view puts
		// between the names.
		assertEquals("Zoe Newman", textOf(welcome, R.id.welcome_name).replaceAll(" +", " "));
		waitFor(() -> welcome.findViewById(R.id.buttonAddEntry).isEnabled());

		// The positive button of dialog 38 leads to a new LoginActivity, where the new account
		// must log in again.
		welcome.showDialog(38);
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		final LoginActivity again = next(welcome, LoginActivity.class).get();
		login(again, "zoe@example.com", "zoe12345");
		waitFor(again::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertTrue(app().isAuthorized());
	}

	@Test
	public void accountTheServerCannotReadGetsAnErrorOnLogin() throws Exception {
		// With GetAccount answering FAILED, the login ends in the API error and the login screen
		// stays open.
		server.answer("GetAccount", new JSONObject().put("status", "FAILED"));
		final LoginActivity login = loginScreen();
		login(login, "active@example.com", "active123");
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		assertEquals(login.getString(R.string.exception_ErrorApiException), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(login.isFinishing());
	}

	@Test
	public void drawerLogOutOpensTheLoginScreen() throws Exception {
		// Logging out from the drawer asks for confirmation; its positive button opens
		// LoginActivity and clears the authorized flag.
		WelcomeActivity welcome = loggedIn();
		((NavigationView) welcome.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		next(welcome, LoginActivity.class);
		assertFalse(app().isAuthorized());
	}
}
