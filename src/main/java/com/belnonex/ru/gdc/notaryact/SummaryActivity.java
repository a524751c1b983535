/*
 * Shows a read-only summary of an entry before it is submitted. onCreate reads the department and
 * the entry JSON string from the intent, takes the "act" object from that JSON and rebuilds an
 * Entry from the department's categories. In that Entry each field value is turned into display
 * text, and one CategoryView is built per category in the content layout. The submit button
 * validates the Entry object passed in the intent, stores the JSON string and the image rows in
 * the database, clears the draft and opens the welcome screen. Without a department the screen
 * logs diagnostics and sends the user to log in.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.belnonex.ru.gdc.notaryact.dao.DbAdapter;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.exception.ValidateException;
import com.belnonex.ru.gdc.notaryact.fields.CategoryView;
import com.belnonex.ru.gdc.notaryact.fields.FieldBuilder;
import com.belnonex.ru.gdc.notaryact.fields.FieldTypes;
import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Department;
import com.belnonex.ru.gdc.notaryact.model.Entry;
import com.belnonex.ru.gdc.notaryact.model.EntrySql;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.ImageSql;
import com.belnonex.ru.gdc.notaryact.model.UserOption;
import com.belnonex.ru.gdc.notaryact.util.DraftUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryActivity extends BaseActivity {

    private DbAdapter adapter;

    /**
     * Intent extra key for the Entry object that the submit button validates; this object is read
     * as passed and is not rebuilt from JSON.
     */
    public static final String ORIGINAL_ENTRY_OBJECT = "ADD_ENTRY_OBJECT";
    public static final String DEPARTMENT = "DEPARTMENT";
    /**
     * Intent extra key for the entry JSON; the same string is parsed for display and stored
     * unchanged on submit.
     */
    public static final String ENTRY_JSON_STRING = "ENTRY_JSON_STRING";

    /**
     * Entry rebuilt from the JSON only for display; its field values are rendered text such as
     * "-", and on submit the image rows are generated from it.
     */
    private Entry entry;
    /**
     * Entry taken from the intent; validation is the only place it is used.
     */
    private Entry addEntryObject;
    private Department department;

    private String entryJsonString;
    private JSONObject entryJsonObject;
    /**
     * The "act" object of the entry JSON, keyed by category code; it stays null if parsing fails.
     */
    private JSONObject categoriesJSONObject;

    /**
     * Filled by createWindow with one view per top-level category, in category order.
     */
    private List<CategoryView> categoryViews = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.summary_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = getDbAdapter();
        if (getIntent() != null) {
            if (getIntent().hasExtra(DEPARTMENT)) {
                department = (Department) getIntent().getSerializableExtra(DEPARTMENT);
            }
        }

        // Without a department, onCreate logs context to Crashlytics, reports a NetworkException,
        // shows a toast, forces a login and finishes; the return stops the rest of onCreate from
        // reading extras.
        if (department == null) {
            Crashlytics.setString("activity", "SummaryActivity");
            Crashlytics.setString("method", "onCreate");
            Crashlytics.setString("description", "Department is not defined on SummaryActivity. Redirecting to login to redownload data");
            Crashlytics.log("intent_extras: " + ((getIntent().getExtras() != null) ? getIntent().getExtras().toString() : ""));
            List departments = getDbAdapter().getAllDepartments();
            Crashlytics.log("departments_local: " + ((departments != null) ? departments.toString() : ""));
            Crashlytics.logException(new NetworkException());
            Toast.makeText(this, getResources().getString(R.string.exception_NetworkException), Toast.LENGTH_LONG).show();
            needLogin(true);
            finish();
            return;
        }
        // The extras are non-null here because the department was read from them.
        entryJsonString = getIntent().getExtras().getString(ENTRY_JSON_STRING);
        Log.i("DEBUG", "! " + entryJsonString);

        Button submitButton = (Button) findViewById(R.id.submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Validation runs on the intent's Entry, not on the display entry, whose
                    // values have been replaced with display text.
                    validate(addEntryObject);
                } catch (ValidateException e) {
                    showValidationError(e);
                    return;
                }

                // The raw JSON string from the intent is what gets stored, not a re-serialization
                // of either Entry.
                EntrySql entrySql = new EntrySql();
                entrySql.setValue(entryJsonString);

                final long id = getDbAdapter().save(entrySql);
                // save returns the new row id, and a value below 0 means the insert did not
                // happen; then no image rows are written and the draft is left in place, but the
                // screen still moves on to the welcome screen.
                if (id > -1) {
                    // Image rows are linked to the new entry row through its id.
                    List<ImageSql> imagesSqls = getNotaryActApplication().getApi().generateImagesList(entry, id);
                    for (ImageSql imageSql : imagesSqls) {
                        getDbAdapter().save(imageSql);
                    }

                    // The draft is cleared only after the entry and its images have been stored.
                    DraftUtils.clearDraftEntryFromDatabase(getDbAdapter());
                    DraftUtils.moveDraftImagesToMainFolder(SummaryActivity.this);
                }

                // The welcome screen is started with RESEND_ENTRIES set to true, and this screen
                // finishes so Back does not return to it.
                Intent intent = new Intent(getApplicationContext(),
                        WelcomeActivity.class);
                intent.putExtra("RESEND_ENTRIES", true);
                startActivity(intent);
                finish();

            }
        });

        // This must run before createEntry, which reads categoriesJSONObject; a parse error is
        // only printed.
        try {
            entryJsonObject = new JSONObject(entryJsonString);
            categoriesJSONObject = entryJsonObject.getJSONObject("act");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (entry == null) {
            entry = createEntry(department.getId());
        }
        if (addEntryObject == null) {
            addEntryObject = (Entry) getIntent().getExtras().getSerializable(ORIGINAL_ENTRY_OBJECT);
        }

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentLayout);

        createWindow(linearLayout, entry);
    }

    /**
     * Walks the department's categories in the order the database returns them. A plain category
     * is filled directly from the "act" object. A multiply category is added only when "act" has
     * its code: the parent gets placeholder fields, and each JSON object under that code becomes a
     * child copy filled from that object. For example, "act": {"c": {"0": {...}, "1": {...}}}
     * gives category c two children.
     */
    private Entry createEntry(long departmentId) {
        Entry entry = new Entry();

        for (Category category : adapter.getCategoriesByDepartmentId(departmentId)) {
            if (category.isMultiply()) {
                if (categoriesJSONObject.has(category.getCode())) {

                    try {
                        JSONObject categoryObject = categoriesJSONObject.getJSONObject(category.getCode());
                        entry.getCategories().add(category);
                        // A null JSON object gives the parent's fields the "-" value only.
                        createFieldsInCategory(category, null);
                        Iterator iterator = categoryObject.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();

                            // Values under the category code that are not JSON objects are
                            // skipped.
                            if (categoryObject.get(key) instanceof JSONObject) {
                                // A separate Category object is loaded for each item and flagged
                                // non-multiply, so fields are appended to that copy rather than to
                                // the parent.
                                Category newCategory = adapter.getCategoryById(category.getId());
                                newCategory.setIsMultiply(0);

                                category.getCategories().add(newCategory);
                                createFieldsInCategory(newCategory, categoryObject.getJSONObject(key));
                            }
                        }

                    } catch (JSONException e) {
                        // A JSON error stops the remaining items of this category, but the
                        // category has already been added to the entry.
                        e.printStackTrace();
                    }
                }
            } else {
                entry.getCategories().add(category);
                createFieldsInCategory(category, categoriesJSONObject);
            }
        }

        return entry;
    }


    /**
     * Loads the category's fields, sets each to "-" and then replaces that with text chosen by
     * field type. Every field is appended to category.getFields(). With a null jsonObject every
     * field stays "-".
     */
    private void createFieldsInCategory(Category category, JSONObject jsonObject) {
        List<Field> fields = adapter.getFieldsByCategoryId(category.getId());

        category.getCode();
        for (Field field : fields) {
            field.setValue("-");

            if (jsonObject != null) {
                // ADDRESS shows a fixed "entered" text if any key contains "address" anywhere in
                // its name; the address itself is not shown.
                if (field.getType() == FieldTypes.ADDRESS) {
                    Iterator iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        if (key.contains("address")) {
                            field.setValue(getString(R.string.address_is_entered));
                            break;
                        }
                    }
                } else if (field.getType() == FieldTypes.GPS_LOCATION) {
                    Iterator iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        if (key.contains("location")) {
                            field.setValue(getString(R.string.address_is_entered));
                            break;
                        }
                    }
                } else if (field.getType() == FieldTypes.RADIO_BUTTON) {
                    try {
                        String optionValue = jsonObject.getString(field.getCode());
                        for (String optionDescription : field.getOptions().split("\\r?\\n")) {
                            String optionVal = optionDescription.split("=")[0];
                            String optionName = optionDescription.split("=")[1];
                            if (optionVal.equals(optionValue)) {
                                field.setValue(optionName);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (field.getType() == FieldTypes.DATETIME) {
                    String date = "";
                    String time = "";
                    String key = field.getCode();
                    String keyTime = field.getCode() + "_time";

                    if (jsonObject.has(key)) {
                        try {
                            date = jsonObject.getString(key);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (jsonObject.has(keyTime)) {
                        try {
                            time = jsonObject.getString(keyTime);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    field.setValue(String.format("%s %s", date, time));

                } else if (field.getType() == FieldTypes.TIMESTAMP) {
                    String value = "-";
                    try {
                        value = Constance.DATETIME_12H_FORMAT.format(Constance.DATETIME_24H_FORMAT.parse(jsonObject.getString(field.getCode())));

                    } catch (ParseException | NullPointerException | JSONException e) {
                        e.printStackTrace();
                    }
                    field.setValue(value);
                } else if (jsonObject.has(field.getCode())) {
                    try {
                        if (field.getType() == FieldTypes.SINGLE_SELECT_DROPDOWN) {
                            for (UserOption userOption : field.getUserOptions()) {
                                if (jsonObject.getString(field.getCode()).equals(String.valueOf(userOption.getOptionId()))) {
                                    field.setValue(userOption.getValue());
                                    break;
                                }
                            }
                        } else {
                            field.setValue(jsonObject.getString(field.getCode()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            category.getFields().add(field);
        }
    }


    /**
     * Replaces categoryViews and appends one built view per entry category to the layout, in the
     * same order.
     */
    private void createWindow(View linearLayout, Entry entry) {
        this.categoryViews = new ArrayList<>();

        for (Category category : entry.getCategories()) {
            CategoryView categoryView = FieldBuilder.createCategory(category, this, false, false);
            ((LinearLayout) linearLayout).addView(categoryView.getView());
            categoryViews.add(categoryView);
        }

    }

    /**
     * The toolbar's home arrow acts like Back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only returns to the welcome screen by clearing the activities above it; this method does no
     * database work.
     */
    public void clickOnSaveDraft(View v) {
        clearTopToActivity(WelcomeActivity.class);
    }

    /**
     * Asks for confirmation in a dialog that cannot be cancelled. The positive button deletes the
     * draft through DraftUtils.cancelDraft and returns to the welcome screen; the negative button
     * only closes the dialog.
     */
    public void clickOnCancelDraft(View v) {

        new AlertDialog.Builder(SummaryActivity.this)
                .setTitle(getString(R.string.delete_draft_alert_title))
                .setMessage(getResources().getString(R.string.delete_draft_alert_message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.delete_draft_alert_positive_button_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // delete draft
                        DraftUtils.cancelDraft(getApplicationContext(), getDbAdapter());
                        clearTopToActivity(WelcomeActivity.class);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.delete_draft_alert_negative_button_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

}
