/*
 * Entry screen that shows the main layout and at once starts the login screen on top of itself.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotaryActActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Intent intent = new Intent(NotaryActActivity.this, LoginActivity.class);
        startActivity(intent);
    }
}
