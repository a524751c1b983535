/*
 * Checks the first step of the app: the launch intent names WelcomeActivity, and opening that
 * screen with it goes on to LoginActivity, which shows its e-mail field.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class LaunchTest extends AppTestBase {

	@Test
	public void launcherLeadsToLogin() {
		Intent launch = launchIntent();
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		Activity welcome = open(WelcomeActivity.class, launch);
		Activity login = openNext(welcome);
		assertEquals(LoginActivity.class, login.getClass());
		assertNotNull((EditText) login.findViewById(R.id.login_editEmail));
	}
}
