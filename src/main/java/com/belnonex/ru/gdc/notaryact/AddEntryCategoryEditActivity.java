/*
 * Wraps the incoming category in an Entry of its own so the lookups shared with
 * AddEntryBaseActivity work on it, then builds its field views into contentLayout. Save first
 * copies each view's shown value into that view's field and then returns the category. Delete asks
 * for confirmation in a managed dialog before returning it. Field updates arrive by UUID through
 * updateUI, which finds the matching view in the one category view and refreshes it on the UI
 * thread. After onDestroy the category view is null, so saving UI data does nothing.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.belnonex.ru.gdc.notaryact.fields.CategoryView;
import com.belnonex.ru.gdc.notaryact.fields.FieldBuilder;
import com.belnonex.ru.gdc.notaryact.fields.FieldView;
import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Entry;
import com.belnonex.ru.gdc.notaryact.model.Field;

import java.util.UUID;

/**
 * Edits one instance of a repeatable category, passed in the "category" extra. Save returns it with
 * the edited values under RESULT_OK; delete returns it under result 28 so the caller removes it.
 * Both keep its UUID and the order of its fields.
 */
public class AddEntryCategoryEditActivity extends AddEntryBaseActivity {

    private Category category;

    private CategoryView categoryView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_entry_category_edit);

        // Required extra: every later step reads category, including the dialog message and both
        // results.
        category = (Category) getIntent().getSerializableExtra("category");

        // The entry holds only this category, so the field lookups of the base class (photo,
        // address, location and recognition results) find its fields.
        entry = new Entry();
        entry.getCategories().add(category);

        categoryView = FieldBuilder.createCategory(category, this);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        contentLayout.addView(categoryView.getView());

        // The category view shows its delete button only for a deletable instance, as in the form.
        categoryView.setDeleteCategoryListener(new CategoryView.DeleteCategoryListener() {
            @Override
            public void onCategoryDeleted(Category category) {
                // The category passed to the listener is not used; the dialog names and returns
                // the category from the intent, which is the only one this view shows.
                showDialog(Constance.DIALOG_REMOVE_CATEGORY);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so a saveUIDataToModel call after this point skips its loop.
        categoryView = null;
        unbindDrawables(findViewById(R.id.relativeLayout1));
        super.onDestroy();
    }

    public void saveCategoryClick(View view) {
        // Must run before the extra is put, so the fields hold what the views show.
        saveUIDataToModel();
        Intent intent = new Intent();
        intent.putExtra("category", category);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Constance.DIALOG_REMOVE_CATEGORY: // remove category
                return new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.add_entry_delete_category_dialog_message, category.getName()))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.putExtra("category", category);
                                // Result 28 makes AddEntryActivity remove the category.
                                setResult(Constance.RESULT_REMOVE, intent);
                                finish();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // removeDialog drops the managed dialog instead of only hiding it,
                                // so the next showDialog builds it again.
                                removeDialog(Constance.DIALOG_REMOVE_CATEGORY);
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void updateUI(UUID uuid) {
        FieldView fieldView = getFieldViewByUUID(uuid);
        if (fieldView != null) {
            // runOnUiThread runs the update at once on the UI thread and posts it from any other
            // thread, so this method can be called from any thread.
            runOnUiThread(new UpdateFieldViewRunnable(fieldView));
        }
    }

    @Override
    public Category getCategoryByCategoryId(long categoryId) {
        // Only the id of the one category matches, compared as an int: with an id of 7, a
        // categoryId of 7 returns the category and any other value returns null.
        if (categoryId == category.getCategoryId().intValue()) {
            return category;
        }
        return null;
    }

    @Override
    public FieldView getFieldViewByUUID(UUID uuid) {
        return getFieldViewByUUIDFromCategory(uuid, categoryView);
    }

    @Override
    protected void saveUIDataToModel() {
        if (categoryView != null) {
            for (FieldView fieldView : categoryView.getFieldViews()) {
                Field field = fieldView.getField();
                // Category containers inside the view have no field, so they are skipped.
                if (field != null) {
                    field.setValue(fieldView.getValue());
                }
            }
        }
    }
}
