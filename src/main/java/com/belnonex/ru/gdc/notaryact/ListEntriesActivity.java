/*
 * Marked deprecated. It shows entries in a list only after authorization: if the user is not
 * authorized, it starts `LoginActivity` for a result and finishes if that still leaves the user
 * unauthorized. `fillData` always binds an `EntriesAdapter` over an empty array. Pressing back
 * clears the authorized state and closes the screen.
 */
package com.belnonex.ru.gdc.notaryact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.belnonex.ru.gdc.notaryact.dao.EntriesAdapter;
import com.belnonex.ru.gdc.notaryact.model.Entry;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ListEntriesActivity extends BaseActivity {

    private ListView listView = null;
    private EntriesAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_entries);
        listView = (ListView) findViewById(R.id.listView);

        if (!isAuthorized()) {
            startActivityForResult(new Intent(this, LoginActivity.class), Constance.REQUEST_CODE_NEED_LOGIN);
        } else {
            fillData();
        }
    }

    /**
     * A new adapter over an empty list is created on each call, so the list always shows nothing.
     */
    private void fillData() {
        List<Entry> entryList = new ArrayList<Entry>();
        adapter = new EntriesAdapter(this, entryList.toArray(new Entry[] {}));
        listView.setAdapter(adapter);
    }

    @Override
    public void clickAddEntry(View v) {
        startActivityForResult(new Intent(this, AddEntryActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a login round trip that still leaves the user unauthorized, the activity finishes.
        // `fillData` below still runs for every result, including this one.
        if (requestCode == Constance.REQUEST_CODE_NEED_LOGIN) {
            if (!isAuthorized())
                finish();
        }

        fillData();
    }

    /**
     * When back pressed need to set boolean false
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving this screen with back also signs the user out by clearing the authorized flag.
        setAuthorized(false);
        finish();
    }
}
