/*
 * Each test opens the entry form through AppTestBase's newEntry(), which logs in against the stub
 * server, waits for the first-start download and presses "add entry". The tests then work the
 * form's repeatable signer category, the validation run by the summary's submit, and the draft
 * made by the cancel dialog, checking both the model Category objects and the views built for
 * them. The edit and draft tests move between screens with next() and back(), so each started
 * screen's intent and each result intent reach the other screen through a parcel.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.fields.CategoryView;
import com.belnonex.ru.gdc.notaryact.fields.FieldBuilder;
import com.belnonex.ru.gdc.notaryact.model.Category;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The entry form's repeatable category, its required fields and its draft, reached as the app
 * reaches them: login, the first-start download on the welcome screen, then "add entry".
 */
// The app reads the server's address when the application is created: not before the server runs.
public class EntryCategoryTest extends AppTestBase {

	/**
	 * Adds a second signer instance, edits it on the separate edit screen, then deletes one
	 * instance from the edit screen and one from the form, checking each time that the model and
	 * the views agree on the count.
	 */
	@Test
	public void repeatableCategoryGetsInstancesEditedAndDeleted() throws Exception {
		AddEntryActivity form = newEntry().get();
		// The category at index 0 is the repeatable one; its child categories are its instances,
		// and newEntry() leaves exactly one.
		Category signer = form.entry.getCategories().get(0);
		// The handler gets the add button's view, as a click would pass it; the instance count
		// goes from 1 to 2.
		form.addCategoryMultiEntry(form.findViewById(R.id.category_body_add));
		assertEquals(2, signer.getCategories().size());
		Category second = signer.getCategories().get(1);
		text(form, second, "signer_first_name").setText("Ann");
		// Item 2 of the ID select's dialog is checked below as the stored value "103" and the
		// shown title "Passport".
		choose(form, second, "signer_id_type", 2);
		// The next-tab press comes between the pick and the check, so the assertion reads the
		// model Field as it stands after the tab changes.
		form.onClickNextCategoryButton(form.findViewById(R.id.button_next_tab));
		assertEquals("103", field(second, "signer_id_type").getValue());

		// The edit screen shows the instance; what is saved there comes back into the form. The
		// form builds its instances expanded, so no view of it carries an instance's UUID as the
		// edit button of category_single_folder does: the handler gets such a view.
		View edit = new View(form);
		edit.setTag(second.getUuid());
		form.editCategoryMultiEntry(edit);
		// next() asserts that the handler started the edit screen and rebuilds that screen's
		// intent from a parcel, as another process would receive it.
		AddEntryCategoryEditActivity editor = next(form, AddEntryCategoryEditActivity.class).get();
		// The editor's views are looked up by the same instance's field UUIDs, so they must be
		// keyed exactly as in the form.
		assertEquals("Ann", text(editor, second, "signer_first_name").getText().toString());
		assertEquals("Passport", spinner(editor, second).getText().toString());
		text(editor, second, "signer_last_name").setText("Lee");
		click(editor, R.string.button_save);
		// back() asserts that the editor is finishing, parcels its result and idles the looper, so
		// the form has applied the result before the checks.
		back(form, editor);
		assertEquals("Lee", field(second, "signer_last_name").getValue());
		assertEquals("Lee", text(form, second, "signer_last_name").getText().toString());
		// The edit must not reset the earlier pick: the form's select still shows "Passport".
		assertEquals("Passport", spinner(form, second).getText().toString());

		// Deleted on the edit screen
		form.editCategoryMultiEntry(edit);
		editor = next(form, AddEntryCategoryEditActivity.class).get();
		editor.findViewById(R.id.imagebutton_delete_category).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// Confirming the delete dialog finishes the editor with result code 28, which back() then
		// hands to the form.
		assertEquals(28, shadowOf(editor).getResultCode());
		back(form, editor);
		// multi holds one field view per instance, so both counts drop from 2 to 1.
		CategoryView multi = form.getCategoryViewByUUID(signer.getUuid());
		assertEquals(1, signer.getCategories().size());
		assertEquals(1, multi.getFieldViews().size());

		// Deleted in the form
		form.addCategoryMultiEntry(form.findViewById(R.id.category_body_add));
		// After the second add there are again two instances; index 1 is the new one, and its own
		// delete button is pressed inside the form.
		multi.getFieldViews().get(1).getView().findViewById(R.id.imagebutton_delete_category).performClick();
		// This confirmation is a support-library AlertDialog, so it is found with ShadowDialog
		// instead of ShadowAlertDialog.
		press(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(1, signer.getCategories().size());
		assertEquals(1, multi.getFieldViews().size());
	}

	/**
	 * Fills the signer's names but leaves the act type empty, walks to the summary and submits.
	 */
	@Test
	public void requiredFieldLeftEmptyStopsTheEntry() throws Exception {
		AddEntryActivity form = newEntry().get();
		Category signer = form.entry.getCategories().get(0).getCategories().get(0);
		text(form, signer, "signer_first_name").setText("Ann");
		text(form, signer, "signer_last_name").setText("Lee");
		// The expected alert begins with the validation text followed by the missing field's
		// category and field titles.
		String message = form.getString(R.string.exception_ValidateException) + "Notarial act Act type";

		// "next" leads through the tabs to the summary, whose submit is stopped
		for (int i = 0; i < form.entry.getCategories().size(); i++) {
			// Starting on the first of five tabs, four presses reach the last tab and the fifth
			// starts the summary, which next() expects.
			form.onClickNextCategoryButton(form.findViewById(R.id.button_next_tab));
		}
		SummaryActivity summary = next(form, SummaryActivity.class).get();
		summary.findViewById(R.id.submit).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(message));
		// The refused submit must leave no stored entry behind.
		assertEquals(0, summary.getDbAdapter().getAllEntries().size());
	}

	/**
	 * Two filled instances are cancelled into a draft, reopened from the welcome screen with their
	 * values, then discarded.
	 */
	@Test
	public void cancelSavesDraftThatReopensWithItsValues() throws Exception {
		ActivityController<AddEntryActivity> controller = newEntry();
		AddEntryActivity form = controller.get();
		Category signer = form.entry.getCategories().get(0);
		form.addCategoryMultiEntry(form.findViewById(R.id.category_body_add));
		text(form, signer.getCategories().get(0), "signer_first_name").setText("Ann");
		text(form, signer.getCategories().get(1), "signer_first_name").setText("Bob");
		choose(form, signer.getCategories().get(1), "signer_id_type", 2);

		click(form, R.string.cancel_button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button is the save-as-draft choice; the assertion guards that the right
		// button is pressed.
		assertEquals(form.getString(R.string.save_as_draft), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// The form is paused before the welcome screen is opened and destroyed only after it, the
		// order in which one activity replaces another.
		controller.pause();
		WelcomeActivity welcome = next(form, WelcomeActivity.class).get();
		controller.stop().destroy();
		TextView addEntry = welcome.findViewById(R.id.buttonAddEntry);
		// With a draft stored, the welcome screen's add button reads as "edit draft".
		assertEquals(welcome.getString(R.string.edit_draft_entry), addEntry.getText().toString());

		welcome.clickAddEntry(addEntry);
		controller = next(welcome, AddEntryActivity.class);
		form = controller.get();
		signer = form.entry.getCategories().get(0);
		// The draft restores both instances in order, their first names and the second one's
		// select title.
		assertEquals(2, signer.getCategories().size());
		assertEquals("Ann", text(form, signer.getCategories().get(0), "signer_first_name").getText().toString());
		assertEquals("Bob", text(form, signer.getCategories().get(1), "signer_first_name").getText().toString());
		assertEquals("Passport", spinner(form, signer.getCategories().get(1)).getText().toString());

		// Discarding leaves no draft behind
		click(form, R.string.cancel_button);
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		controller.pause().stop().destroy();
		// The negative button discards; once the form is destroyed no draft may remain in the
		// database.
		assertNull(form.getDbAdapter().getLastDraftEntry());
	}

	/**
	 * A folded category built from an empty Category has no fields; updateUI must run on it and
	 * leave its field views empty.
	 */
	@Test
	public void foldedCategoryWithoutFieldsBuildsAndUpdates() throws Exception {
		AddEntryActivity form = newEntry().get();
		CategoryView folded = FieldBuilder.createCategoryFolded(new Category(), form);
		folded.updateUI();
		assertTrue(folded.getFieldViews().isEmpty());
	}

	/**
	 * The select's shown title, which differs from the stored value the model Field holds.
	 */
	private static TextView spinner(AddEntryBaseActivity form, Category category) {
		return view(form, category, "signer_id_type").findViewById(R.id.spinnerSpinner);
	}
}
