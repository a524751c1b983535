/*
 * Wraps a DatabaseHelper to read and write field, user option, category, department, state, entry,
 * image and draft records, and stores an Account in private shared preferences through reflection.
 * open() creates the helper and must be called before any data method; close() releases it. List
 * and single-row readers take a Cursor from the helper, turn each row into a model object with the
 * helper's matching cursorTo method, and close the cursor. Single-row lookups return null when no
 * row matches. Save, remove and clear methods pass straight through and return the helper's long
 * result.
 */
package com.belnonex.ru.gdc.notaryact.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.belnonex.ru.gdc.notaryact.exception.ErrorApiException;
import com.belnonex.ru.gdc.notaryact.model.Account;
import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Department;
import com.belnonex.ru.gdc.notaryact.model.DraftEntrySql;
import com.belnonex.ru.gdc.notaryact.model.DraftImageSql;
import com.belnonex.ru.gdc.notaryact.model.EntrySql;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.ImageSql;
import com.belnonex.ru.gdc.notaryact.model.State;
import com.belnonex.ru.gdc.notaryact.model.UserOption;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Database access facade over {@link DatabaseHelper}; converts cursors to model
 * objects and stores the account in shared preferences.
 */
public class DbAdapter {

	public static final String FIELD_ID = "_id";
	public static final String FIELD_categoryId = "categoryId";
	public static final String FIELD_FIELDID = "fieldId";
	public static final String FIELD_type = "type";
	public static final String FIELD_maxLen = "maxLen";
	public static final String FIELD_isRequired = "isRequired";
	public static final String FIELD_deleted = "deleted";
	public static final String FIELD_sortOrder = "sortOrder";
	public static final String FIELD_ocrCode = "ocr_code";
	public static final String FIELD_code = "code";
	public static final String FIELD_options = "options";
	public static final String FIELD_fieldIdName = "fieldIdName";
	public static final String FIELD_categoryIdName = "categoryIdName";

	public static final String USER_OPTION_ID = "_id";
	public static final String USER_OPTION_OPTION_ID = "option_id";
	public static final String USER_OPTION_FIELDID = "field_id";
	public static final String USER_OPTION_VALUE = "value";
	public static final String USER_OPTION_ENABLE = "enable";

	public static final String STATE_ID = "id";
	public static final String STATE_code = "stateCode";
	public static final String STATE_name = "stateName";

	public static final String CATEGORY_ID = "_id";
	public static final String CATEGORY_categoryId = "categoryId";
	public static final String CATEGORY_name = "name";
	public static final String CATEGORY_isRequired = "isRequired";
	public static final String CATEGORY_isMultiple = "isMultiple";
	public static final String CATEGORY_optional = "optional";
	public static final String CATEGORY_CODE = "code";
	public static final String CATEGORY_sortOrder = "sortOrder";
	public static final String CATEGORY_DEPARTMENTId = "departmentId";

	public static final String DEPARTMENT_ID = "_id";
	public static final String DEPARTMENT_DEPARTMENTId = "departmentId";
	public static final String DEPARTMENT_name = "name";
	public static final String DEPARTMENT_lastModified = "lastModified";

	/**
	 * The prefix groups reuse plain strings across types: "_id" for fields, options, categories
	 * and departments, and "id" for states, entries, images and drafts.
	 */
	public static final String ENTRY_SQL_ID = "id";
	public static final String ENTRY_SQL_VALUE = "value";

	public static final String IMAGE_SQL_ID = "id";
	public static final String IMAGE_SQL_ENTRY_ID = "entrySqlId";
	public static final String IMAGE_SQL_PATH = "path";

	public static final String DRAFT_ENTRY_SQL_ID = "id";
	public static final String DRAFT_ENTRY_SQL_VALUE = "draftValue";

	public static final String DRAFT_IMAGE_SQL_ID = "id";
	public static final String DRAFT_IMAGE_SQL_ENTRY_ID = "draftEntrySqlId";
	public static final String DRAFT_IMAGE_SQL_PATH = "path";

	/**
	 * Stays null until open() runs, so any data method called before then throws
	 * NullPointerException.
	 */
	private DatabaseHelper mDbHelper;
	private final Context mCtx;
	/**
	 * Log tag used when reflection errors in the Account methods are logged.
	 */
	private String tag = "notaryAct";

	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Returns this so construction and opening can be chained, as in new DbAdapter(ctx).open().
	 */
	public DbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);

		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public long save(UserOption option) {
		return mDbHelper.save(option);
	}
	
	public long removeUserOptionsAll() {
		return mDbHelper.removeUserOptionsAll();
	}

	public long save(Field field) {
		return mDbHelper.save(field);
	}

	public long remove(Field field) {
		return mDbHelper.remove(field);
	}

	public long removeFieldsAll() {
		return mDbHelper.removeFieldsAll();
	}

	public List<Field> getAllFields() {
		return cursorToFields(fetchAllFields());
	}

	/**
	 * Reads every remaining row, then closes the cursor, so the cursor passed in must not be used
	 * afterwards; an empty cursor gives an empty list.
	 */
	private List<Field> cursorToFields(Cursor cursor) {
		List<Field> result = new ArrayList<Field>();
		while (cursor.moveToNext()) {
			result.add(mDbHelper.cursorToField(cursor));
		}
		cursor.close();
		return result;
	}

	/**
	 * Hands back the open cursor itself; unlike the list methods, the caller owns it and must
	 * close it.
	 */
	public Cursor fetchAllFields() {
		return mDbHelper.fetchAllFields();
	}

	/**
	 * Takes only the first row, and the cursor is closed on both the found and the not-found path.
	 */
	public Field getFieldById(long fieldId) {
		Cursor cursor = mDbHelper.fetchFieldById(fieldId);
		if (cursor.moveToNext()) {
			Field field = mDbHelper.cursorToField(cursor);
			cursor.close();
			return field;
		}
		cursor.close();
		return null;
	}

	/**
	 * Same shape as getFieldById, but it queries through fetchFieldByFieldId with an int key.
	 */
	@Deprecated
	public Field getFieldByFieldId(int fieldId) {
		Cursor cursor = mDbHelper.fetchFieldByFieldId(fieldId);
		if (cursor.moveToNext()) {
			Field field = mDbHelper.cursorToField(cursor);
			cursor.close();
			return field;
		}
		cursor.close();
		return null;
	}

	/**
	 * For each field row, a second cursor loads that field's user options, and only options whose
	 * isEnable() is true are attached. For example, a field with three options where one is
	 * disabled ends up with two. getFieldId() is unboxed to int, so it must not be null here.
	 */
	public List<Field> getFieldsByCategoryId(long categoryId) {
		Cursor cursor = mDbHelper.fetchFieldsByCategoryId(categoryId);
		List<Field> fields = new ArrayList<Field>();
		while (cursor.moveToNext()) {
			Field field = mDbHelper.cursorToField(cursor);
			Cursor cursorOptions = mDbHelper.fetchUserOptionsByFieldId(field.getFieldId().intValue());
			List<UserOption> options = new ArrayList<UserOption>();
			while (cursorOptions.moveToNext()) {
				UserOption uo = mDbHelper.cursorToUserOption(cursorOptions);
				if(uo.isEnable()){
					options.add(uo);
				}
			}
			// Closes each inner cursor before the next field row is read, so at most two cursors
			// are open at once.
			cursorOptions.close();
			field.setUserOptions(options);
			fields.add(field);
		}
		cursor.close();
		return fields;
	}

	public long save(Category category) {
		return mDbHelper.save(category);
	}

	public long remove(Category category) {
		return mDbHelper.remove(category);
	}

	public long removeCategories() {
		return mDbHelper.removeCategories();
	}

	public List<Category> getAllCategories() {
		return cursorToCategories(mDbHelper.fetchAllCategories());
	}

	/**
	 * Same mapping as getAllCategories, limited to one department's rows by the helper query.
	 */
	public List<Category> getCategoriesByDepartmentId(long departmentId) {
		return cursorToCategories(mDbHelper.fetchCategoriesByDepartmentId(departmentId));
	}

	public Category getCategoryById(long categoryId) {
		Cursor cursor = mDbHelper.fetchCategoryById(categoryId);
		if (cursor.moveToNext()) {
			Category category = mDbHelper.cursorToCategory(cursor);
			cursor.close();
			return category;
		}
		cursor.close();
		return null;
	}

	private List<Category> cursorToCategories(Cursor cursor) {
		List<Category> result = new ArrayList<Category>();
		while (cursor.moveToNext()) {
			result.add(mDbHelper.cursorToCategory(cursor));
		}
		cursor.close();
		return result;
	}

	public long save(Department department) {
		return mDbHelper.save(department);
	}

	public long remove(Department department) {
		return mDbHelper.remove(department);
	}

	public long removeDepartments() {
		return mDbHelper.removeDepartments();
	}

	public List<Department> getAllDepartments() {
		return cursorToDepartments(fetchAllDepartments());
	}

	private List<Department> cursorToDepartments(Cursor cursor) {
		List<Department> result = new ArrayList<Department>();
		while (cursor.moveToNext()) {
			result.add(mDbHelper.cursorToDepartment(cursor));
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns the raw cursor; the caller must close it.
	 */
	public Cursor fetchAllDepartments() {
		return mDbHelper.fetchAllDepartments();
	}

	/**
	 * Looks up by an int department id and returns null when there is no row.
	 */
	public Department getDepartmentByDepartmentId(int departmentId) {
		Cursor cursor = mDbHelper.fetchDepartmentByDepartmentId(departmentId);
		if (cursor.moveToNext()) {
			Department department = mDbHelper.cursorToDepartment(cursor);
			cursor.close();
			return department;
		}
		cursor.close();
		return null;
	}

	/**
	 * Returns the raw cursor; the caller must close it.
	 */
	public Cursor fetchAllStates() {
		return mDbHelper.fetchAllStates();
	}

	public List<State> getAllStates() {
		return cursorToStates(fetchAllStates());
	}

	private List<State> cursorToStates(Cursor cursor) {
		List<State> result = new ArrayList<State>();
		while (cursor.moveToNext()) {
			result.add(mDbHelper.cursorToState(cursor));
		}
		cursor.close();
		return result;
	}

	public long save(State state) {
		return mDbHelper.save(state);
	}

	public long remove(State state) {
		return mDbHelper.remove(state);
	}

	// EntrySql

	public List<EntrySql> getAllEntries() {
		return cursorToEntries(mDbHelper.fetchAllEntries());
	}

	private List<EntrySql> cursorToEntries(Cursor cursor) {
		List<EntrySql> result = new ArrayList<EntrySql>();
		while (cursor.moveToNext()) {
			result.add(mDbHelper.cursorToEntry(cursor));
		}
		cursor.close();
		return result;
	}

	public long save(EntrySql entry) {
		return mDbHelper.save(entry);
	}

	public long remove(EntrySql entry) {
		return mDbHelper.remove(entry);
	}

	// ImageSql

	public List<ImageSql> getAllImagesByEntrySqlId(long entrySqlId) {
		return cursorToImages(mDbHelper.fetchAllImagesByEntrySqlId(entrySqlId));
	}

	public List<ImageSql> getAllImages() {
		return cursorToImages(mDbHelper.fetchAllImages());
	}

	private List<ImageSql> cursorToImages(Cursor cursor) {
		List<ImageSql> result = new ArrayList<ImageSql>();
		while (cursor.moveToNext()) {
			result.add(mDbHelper.cursorToImage(cursor));
		}
		cursor.close();
		return result;
	}

	public long save(ImageSql image) {
		return mDbHelper.save(image);
	}

	public long remove(ImageSql image) {
		return mDbHelper.remove(image);
	}

	// Settings

	public Account getAccount(Context context) throws ErrorApiException {
		try {
			Account account = new Account();
			Class<?> c = account.getClass();
			SharedPreferences sp = context.getSharedPreferences("preferencies", Context.MODE_PRIVATE);
			for (Method m : c.getMethods()) {
				String name = m.getName();
				// indexOf == 0 tests for the "set" prefix only, so setters inherited from
				// superclasses are matched too, because getMethods lists every public method.
				if (name.indexOf("set") == 0) {
					String key = name.substring(3);
					Class<?>[] params;
					params = m.getParameterTypes();
					if (params != null && params.length > 0 && params[0].equals(String.class)) {
						m.invoke(account, sp.getString(key, ""));
					}

					// Only the boxed Integer type matches, not primitive int, so a setter taking
					// int is never filled.
					if (params[0].equals(Integer.class)) {
						m.invoke(account, sp.getInt(key, 0));
					}
				}
			}
			return account;
		} catch (SecurityException e) {
			Log.e(tag, "" + e);
			throw new ErrorApiException();
		} catch (IllegalArgumentException e) {
			Log.e(tag, "" + e);
			throw new ErrorApiException();
		} catch (IllegalAccessException e) {
			Log.e(tag, "" + e);
			throw new ErrorApiException();
		} catch (InvocationTargetException e) {
			Log.e(tag, "" + e);
			throw new ErrorApiException();
		}
	}

	/**
	 * Mirrors getAccount: each public getter's result is written under its name minus "get", so
	 * getName and setName share key "Name". Only String and Integer values are written. A null
	 * value fails both instanceof checks, so it is skipped and any earlier stored value under that
	 * key stays.
	 */
	public void save(Account account, Context context) throws ErrorApiException {
		try {
			Class<?> c = account.getClass();
			SharedPreferences sp = context.getSharedPreferences("preferencies", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			for (Method m : c.getMethods()) {
				String name = m.getName();
				if (name.indexOf("get") == 0) {
					Object val = m.invoke(account);
					String key = name.substring(3);
					// getClass() from Object also starts with "get" and is invoked, but it returns
					// a Class, so neither branch stores it.
					if (val instanceof String) {
						ed.putString(key, (String) val);
					}
					if (val instanceof Integer) {
						ed.putInt(key, (Integer) val);
					}
				}
			}
			// commit() writes synchronously before the method returns.
			ed.commit();
		} catch (SecurityException e) {
			Log.e(tag, "" + e);
			throw new ErrorApiException();
		} catch (IllegalArgumentException e) {
			Log.e(tag, "" + e);
			throw new ErrorApiException();
		} catch (IllegalAccessException e) {
			Log.e(tag, "" + e);
			throw new ErrorApiException();
		} catch (InvocationTargetException e) {
			Log.e(tag, "" + e);
			throw new ErrorApiException();
		}
	}

	// DraftEntrySql

	public List<DraftEntrySql> getAllDraftEntries() {
		return cursorToDraftEntries(mDbHelper.fetchAllDraftEntries());
	}

	/**
	 * Reads only the first row of fetchLastDraftEntry's cursor and returns null when the cursor is
	 * empty; the cursor is closed either way.
	 */
	public DraftEntrySql getLastDraftEntry() {
		DraftEntrySql draftEntry = null;
		Cursor cursor = mDbHelper.fetchLastDraftEntry();
		if (cursor.moveToFirst()) {
			draftEntry = mDbHelper.cursorToDraftEntry(cursor);
		}
		cursor.close();
		return draftEntry;
	}

	private List<DraftEntrySql> cursorToDraftEntries(Cursor cursor) {
		List<DraftEntrySql> result = new ArrayList<DraftEntrySql>();
		while (cursor.moveToNext()) {
			result.add(mDbHelper.cursorToDraftEntry(cursor));
		}
		cursor.close();
		return result;
	}

	public long save(DraftEntrySql draftEntry) {
		return mDbHelper.save(draftEntry);
	}

	public long remove(DraftEntrySql draftEntry) {
		return mDbHelper.remove(draftEntry);
	}

	/**
	 * Delegates the bulk delete of draft entries; draft images are cleared separately through
	 * clearAllDraftImages.
	 */
	public long clearAllDraftEntries() {
		return mDbHelper.clearAllDraftEntries();
	}

	// DraftImageSql

	public List<DraftImageSql> getAllDraftImagesByDraftEntrySqlId(long draftEntrySqlId) {
		// Images are linked to a draft entry by its draftEntrySqlId, so this is the per-draft
		// counterpart of getAllDraftImages.
		return cursorToDraftImages(mDbHelper.fetchAllDraftImagesByDraftEntrySqlId(draftEntrySqlId));
	}

	public List<DraftImageSql> getAllDraftImages() {
		return cursorToDraftImages(mDbHelper.fetchAllDraftImages());
	}

	private List<DraftImageSql> cursorToDraftImages(Cursor cursor) {
		List<DraftImageSql> result = new ArrayList<DraftImageSql>();
		while (cursor.moveToNext()) {
			result.add(mDbHelper.cursorToDraftImage(cursor));
		}
		cursor.close();
		return result;
	}

	public long save(DraftImageSql draftImage) {
		return mDbHelper.save(draftImage);
	}

	public long remove(DraftImageSql draftImage) {
		return mDbHelper.remove(draftImage);
	}

	public long clearAllDraftImages() {
		return mDbHelper.clearAllDraftImages();
	}

}
