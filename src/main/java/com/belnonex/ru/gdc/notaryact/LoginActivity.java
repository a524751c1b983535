/*
 * Sign-in screen that fills the email field from the login saved by the application, or from an
 * email passed in the launching intent, and starts an online login task with the typed email and
 * password. Registration and password recovery screens are opened for result. When one of them
 * returns and the application is marked authorized, this screen ends with RESULT_OK and a "type"
 * extra of "online". Pressing back clears the authorized flag.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

public class LoginActivity extends BaseActivity {

    private static final String EMAIL = "demo@mail.example";

    private static final String GUEST_EMAIL = "_guest";

    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    /**
     * Set only from the launching intent; when present it replaces the saved login shown in the
     * email field.
     */
    private String prefillEmail;

    public static String EXTRA_PREFILL_EMAIL = "EXTRA_PREFILL_EMAIL";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        // The saved login is written first so that a prefill email from the intent, applied below,
        // overrides it.
        updateJoinButton();
        if (getIntent() != null && getIntent().hasExtra(EXTRA_PREFILL_EMAIL)) {
            prefillEmail = getIntent().getStringExtra(EXTRA_PREFILL_EMAIL);
        }
        if (prefillEmail != null) {
            EditText login_editEmail = (EditText) findViewById(R.id.login_editEmail);
            login_editEmail.setText(prefillEmail);
        }
    }

    /**
     * Copies the login stored under "login" in the "preferencies" file, read through the
     * application's loadLogin, into the email field.
     */
    private void updateJoinButton() {
        SharedPreferences sp = getSharedPreferences("preferencies", MODE_PRIVATE);
        NotaryActApplication app = getNotaryActApplication();
        String login = app.loadLogin();
        EditText login_editEmail = (EditText) findViewById(R.id.login_editEmail);
        login_editEmail.setText(login);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request code, so either registration or password recovery can end this
        // screen once the session is authorized; otherwise the field is refreshed and the screen
        // stays.
        if (isAuthorized()) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("type", "online");
            setResult(RESULT_OK, returnIntent);
            finish();
        }
        updateJoinButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.relativeLayout1));
    }

    public void loginClick(View view) {
        String email = ((EditText) findViewById(R.id.login_editEmail)).getText().toString();
        String password = ((EditText) findViewById(R.id.login_editLastname)).getText().toString();
        // The task runs asynchronously, so the email is saved and the field refreshed before the
        // login result is known.
        new OnlineLoginTask(this, email, password).execute(new Void[]{null, null, null});
        SharedPreferences sp = getSharedPreferences("preferencies", MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("FIRSTSTART_BUTTON", email);
        ed.commit();
        updateJoinButton();
    }

    public void registerClick(View view) {
        Intent intent = new Intent(LoginActivity.this, AccountActivity.class);
        startActivityForResult(intent, 1);
    }

    public void forgotPasswordClick(View view) {
        Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving by back marks the session unauthorized before the screen closes.
        setAuthorized(false);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return super.onCreateDialog(id);
    }

}
