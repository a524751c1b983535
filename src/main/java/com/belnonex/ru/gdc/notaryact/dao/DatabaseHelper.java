/*
 * Keeps the app's SQLite store. The constructor opens a writable database, which makes
 * SQLiteOpenHelper build the schema in onCreate or migrate it in onUpgrade from the ordered SQLs
 * statements. For each table, a save method inserts or updates a row, and remove and fetch methods
 * delete rows or return cursors. A cursorTo method turns the current cursor row into a model
 * object by column position, so each fetch method and its reader must agree on the column arrays.
 * Every read and write goes through the one handle opened in the constructor.
 */
package com.belnonex.ru.gdc.notaryact.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belnonex.ru.gdc.notaryact.NotaryActApplication;
import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Department;
import com.belnonex.ru.gdc.notaryact.model.DraftEntrySql;
import com.belnonex.ru.gdc.notaryact.model.DraftImageSql;
import com.belnonex.ru.gdc.notaryact.model.EntrySql;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.ImageSql;
import com.belnonex.ru.gdc.notaryact.model.State;
import com.belnonex.ru.gdc.notaryact.model.UserOption;

class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "notaryAct";
    /**
     * Opened once in the constructor and shared by every query and write below.
     */
    private SQLiteDatabase mDb;

    private static final String FIELD = "Field";
    private static final String CATEGORY = "Category";
    private static final String DEPARTMENT = "Department";
    private static final String STATE = "State";
    private static final String ENTRY_SQL = "Entry";
    private static final String IMAGE_SQL = "Image";
    private static final String USER_OPTION = "UserOption";
    private static final String DRAFT_ENTRY_SQL = "DraftEntry";
    private static final String DRAFT_IMAGE_SQL = "DraftImage";

    private static final String[] USER_OPTION_COLUMNS = new String[]{"_id", "option_id", "field_id","enable", "value"};
    /**
     * Order matters: cursorToField reads by index, so position 12 must stay ocr_code, and a new
     * column must go at the end of both this array and the reader. The same holds for each column
     * array and its cursorTo method.
     */
    private static final String[] FIELD_COLUMNS = new String[]{"_id", "fieldId", "sortOrder", "isRequired", "fieldIdName", "code",
            "type", "maxLen", "options", "categoryId", "categoryIdName", "deleted", "ocr_code"};
    private static final String[] CATEGORY_COLUMNS = new String[]{"_id", "categoryId", "sortOrder", "name", "departmentId", "isRequired", "isMultiple", "code", "optional"};
    private static final String[] DEPARTMENT_COLUMNS = new String[]{"_id", "departmentId", "name", "lastModified"};
    /**
     * State, Entry, Image and the two draft tables key on id rather than _id, which is why their
     * column lists and where clauses use id.
     */
    private static final String[] STATE_COLUMNS = new String[]{"id", "stateCode", "stateName"};
    private static final String[] ENTRY_SQL_COLUMNS = new String[]{"id", "value"};
    private static final String[] IMAGE_SQL_COLUMNS = new String[]{"id", "entrySqlId", "path"};
    private static final String[] DRAFT_ENTRY_SQL_COLUMNS = new String[]{"id", "draftValue"};
    private static final String[] DRAFT_IMAGE_SQL_COLUMNS = new String[]{"id", "draftEntrySqlId", "path"};

    /**
     * This is also the length of SQLs, so each schema step adds one statement there and one to
     * this number. One statement too many overflows the array when the class loads, and one too
     * few leaves the last slot null.
     */
    private static final int DATABASE_VERSION = 18;

    private static final String SQLs[] = new String[DATABASE_VERSION];

    static {
        // SQLs[i] is the statement run when upgrading from version i; entry 0 is never executed.
        int version = 0;

        // Index 0 is only a placeholder, because a database at version 0 is created through
        // onCreate, not upgraded.
        SQLs[version++] = "";
        // Creation starts from index 1 with this drop, which does nothing on a fresh database
        // because of IF EXISTS.
        SQLs[version++] = "DROP TABLE IF EXISTS Field ;";
        SQLs[version++] = "create table Field (_id integer primary key autoincrement, fieldId integer, sortOrder integer, "
                + "isRequired integer, fieldIdName text, code text,type INTEGER, maxLen text, options text, categoryId integer, categoryIdName text, deleted integer)";
        SQLs[version++] = "create table Category (_id integer primary key autoincrement, categoryId integer, "
                + "sortOrder integer, name text)";
        SQLs[version++] = "create table Department (_id integer primary key autoincrement, departmentId integer, "
                + "name text)";
        // Later steps alter tables made by earlier ones, so the order of entries is the order of
        // migrations and must not change.
        SQLs[version++] = "alter table Category add column departmentId integer;";
        SQLs[version++] = "alter table Category add column isRequired integer;";
        SQLs[version++] = "alter table Category add column isMultiple integer;";
        SQLs[version++] = "create table State (id integer primary key autoincrement, stateCode text, stateName text)";
        SQLs[version++] = "alter table Category add column code text;";
        SQLs[version++] = "create table Entry (id integer primary key autoincrement, value text)";
        SQLs[version++] = "create table Image (id integer primary key autoincrement, entrySqlId integer,path text)";
        SQLs[version++] = "alter table Department add column lastModified text;";
        SQLs[version++] = "alter table Category add column optional integer;";
        SQLs[version++] = "alter table Field add column ocr_code text;";
        SQLs[version++] = "create table UserOption (_id integer primary key autoincrement, "
                + "option_id integer, field_id integer, enable integer, value text)";
        SQLs[version++] = "create table DraftEntry (id integer primary key autoincrement, draftValue text)";
        SQLs[version++] = "create table DraftImage (id integer primary key autoincrement, draftEntrySqlId integer,path text)";
    }

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here runs onCreate or onUpgrade inside the constructor, so schema errors surface
        // as soon as the helper is built.
        mDb = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.w(DATABASE_NAME, "Create database");

        // Replays every step from index 1 through 17 in order, so a new install ends with the same
        // schema that an upgraded one reaches.
        for (int i = 1; i < SQLs.length; i++) {
            Log.w(DATABASE_NAME, SQLs[i]);
            sqLiteDatabase.execSQL(SQLs[i]);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(DATABASE_NAME, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Runs SQLs[oldVersion] through SQLs[newVersion - 1]. For example, going from 16 to 18
        // creates DraftEntry and then DraftImage.
        for (int i = oldVersion; i < newVersion; i++) {
            Log.w(DATABASE_NAME, SQLs[i]);
            sqLiteDatabase.execSQL(SQLs[i]);
        }

        Context applicationContext = NotaryActApplication.getNotaryActApplication()
                .getApplicationContext();

        // After any upgrade, PREF_FORCE_CATEGORIES_UPDATE is set to true in the "preferencies"
        // file. commit writes it synchronously before onUpgrade returns, and with no application
        // context the flag is not set.
        if (applicationContext != null) {
            SharedPreferences preferences = applicationContext.getSharedPreferences(
                    "preferencies", Context.MODE_PRIVATE);

            preferences.edit().
                    putBoolean("PREF_FORCE_CATEGORIES_UPDATE", true).
                    commit();
        }
    }

    long save(Field field) {
        ContentValues cv = new ContentValues();
        cv.put("fieldId", field.getFieldId());
        cv.put("sortOrder", field.getSortOrder());
        cv.put("isRequired", field.getIsRequired());
        cv.put("fieldIdName", field.getFieldName());
        cv.put("code", field.getCode());
        cv.put("type", field.getType());
        cv.put("maxLen", field.getMaxLen());
        cv.put("options", field.getOptions());
        cv.put("categoryId", field.getCategoryId());
        cv.put("categoryIdName", field.getCategoryIdName());
        cv.put("deleted", field.getDeleted());
        cv.put("ocr_code", field.getOcrCode());

        // An id above 0 means an existing row. In that case update returns the number of rows
        // changed, while insert returns the new row id or -1 on failure. The result therefore
        // means different things in the two branches, and every save method below follows this
        // same rule.
        if (field.getId() > 0) {
            return mDb.update(FIELD, cv, "_id=" + field.getId(), null);
        }

        return mDb.insert(FIELD, null, cv);
    }

    /**
     * Deletes by _id with a bound argument and returns 0 when no row has that id.
     */
    int remove(Field field) {
        return mDb.delete(FIELD, "_id = ?", new String[]{field.getId() + ""});
    }

    /**
     * A null where clause deletes every row and returns how many were removed.
     */
    int removeFieldsAll() {
        return mDb.delete(FIELD, null, null);
    }

    Cursor fetchAllFields() {
        // Cursors returned here and by the other fetch methods are left open, and the caller must
        // close them.
        return mDb.query(FIELD, FIELD_COLUMNS, null, null, null, null, "sortOrder");
    }

    Cursor fetchFieldById(long id) {
        return mDb.query(FIELD, FIELD_COLUMNS, " _id = ? ", new String[]{id + ""}, null, null, "sortOrder");
    }

    @Deprecated
    Cursor fetchFieldByFieldId(long id) {
        return mDb.query(FIELD, FIELD_COLUMNS, " fieldId = ? ", new String[]{id + ""}, null, null, "sortOrder");
    }

    Cursor fetchFieldsByCategoryId(long categoryId) {
        return mDb.query(FIELD, FIELD_COLUMNS, " categoryId = ? ", new String[]{categoryId + ""}, null, null, "sortOrder");
    }

    /**
     * Reads by position, so it works only on cursors built with FIELD_COLUMNS, such as the one
     * from fetchAllFields. The cursor must already point at a row.
     */
    Field cursorToField(Cursor cursor) {
        Field field = new Field();

        field.setId(cursor.getLong(0));
        field.setFieldId(cursor.getInt(1));
        field.setSortOrder(cursor.getInt(2));
        field.setIsRequired(cursor.getInt(3));
        field.setFieldName(cursor.getString(4));
        field.setCode(cursor.getString(5));
        field.setType(cursor.getInt(6));
        field.setMaxLen(cursor.getString(7));
        field.setOptions(cursor.getString(8));
        field.setCategoryId(cursor.getInt(9));
        field.setCategoryIdName(cursor.getString(10));
        field.setDeleted(cursor.getInt(11));
        field.setOcrCode(cursor.getString(12));

        return field;
    }

    long save(UserOption userOption) {
        ContentValues cv = new ContentValues();
        cv.put("option_id", userOption.getOptionId());
        cv.put("field_id", userOption.getFieldId());
        // Stored as 1 or 0, and cursorToUserOption turns any non-zero value back into true.
        cv.put("enable", userOption.isEnable()? 1 : 0);
        cv.put("value", userOption.getValue());

        if (userOption.getId() > 0) {
            return mDb.update(USER_OPTION, cv, "_id=" + userOption.getId(), null);
        }

        return mDb.insert(USER_OPTION, null, cv);
    }

    Cursor fetchUserOptionsByFieldId(long fieldId) {
        // Ordered by autoincrement _id, so a field's options come back in insertion order.
        return mDb.query(USER_OPTION, USER_OPTION_COLUMNS, " field_id = ? ",
                new String[]{fieldId + ""}, null, null, "_id");
    }

    int removeUserOptionsAll() {
        return mDb.delete(USER_OPTION, null, null);
    }

    UserOption cursorToUserOption(Cursor cursor) {
        UserOption userOption = new UserOption();

        userOption.setId(cursor.getLong(0));
        userOption.setOptionId(cursor.getInt(1));
        userOption.setFieldId(cursor.getInt(2));
        userOption.setEnable(cursor.getInt(3) != 0);
        userOption.setValue(cursor.getString(4));

        return userOption;
    }

    long save(Category category) {
        ContentValues cv = new ContentValues();
        cv.put("categoryId", category.getCategoryId());
        cv.put("sortOrder", category.getSortOrder());
        cv.put("name", category.getName());
        cv.put("departmentId", category.getDepartmentId());
        cv.put("isRequired", category.getIsRequred());
        cv.put("isMultiple", category.getIsMultiply());
        cv.put("optional", category.getOptional());
        cv.put("code", category.getCode());

        if (category.getId() > 0) {
            return mDb.update(CATEGORY, cv, "_id=" + category.getId(), null);
        }

        return mDb.insert(CATEGORY, null, cv);
    }

    int remove(Category category) {
        return mDb.delete(CATEGORY, "_id = ?", new String[]{category.getId() + ""});
    }

    int removeCategories() {
        return mDb.delete(CATEGORY, null, null);
    }

    Cursor fetchAllCategories() {
        return mDb.query(CATEGORY, CATEGORY_COLUMNS, null, null, null, null, "sortOrder");
    }

    Cursor fetchCategoriesByDepartmentId(long departmentId) {
        return mDb.query(CATEGORY, CATEGORY_COLUMNS, " departmentId = ? ", new String[]{departmentId + ""}, null, null, "sortOrder");
    }

    Cursor fetchCategoryById(long id) {
        return mDb.query(CATEGORY, CATEGORY_COLUMNS, " _id = ? ", new String[]{id + ""}, null, null, null);
    }

    /**
     * Positions follow CATEGORY_COLUMNS (code at 7, optional at 8), which differs from the order
     * save writes them in. That is harmless, because ContentValues are keyed by name.
     */
    Category cursorToCategory(Cursor cursor) {
        Category category = new Category();

        category.setId(cursor.getLong(0));
        category.setCategoryId(cursor.getInt(1));
        category.setSortOrder(cursor.getInt(2));
        category.setName(cursor.getString(3));
        category.setDepartmentId(cursor.getInt(4));
        category.setIsRequred(cursor.getInt(5));
        category.setIsMultiply(cursor.getInt(6));
        category.setCode(cursor.getString(7));
        category.setOptional(cursor.getInt(8));

        return category;
    }

    long save(Department department) {
        ContentValues cv = new ContentValues();
        cv.put("departmentId", department.getDepartmentId());
        cv.put("name", department.getName());
        cv.put("lastModified", department.getLastModified());

        if (department.getId() > 0) {
            return mDb.update(DEPARTMENT, cv, "_id=" + department.getId(), null);
        }

        return mDb.insert(DEPARTMENT, null, cv);
    }

    int remove(Department department) {
        return mDb.delete(DEPARTMENT, "_id = ?", new String[]{department.getId() + ""});
    }

    int removeDepartments() {
        return mDb.delete(DEPARTMENT, null, null);
    }

    Cursor fetchAllDepartments() {
        // Departments sort by departmentId, not by name or _id.
        return mDb.query(DEPARTMENT, DEPARTMENT_COLUMNS, null, null, null, null, "departmentId");
    }

    Cursor fetchDepartmentByDepartmentId(long id) {
        return mDb.query(DEPARTMENT, DEPARTMENT_COLUMNS, " departmentId = ? ", new String[]{id + ""}, null, null, null);
    }

    Department cursorToDepartment(Cursor cursor) {
        Department department = new Department();

        department.setId(cursor.getLong(0));
        department.setDepartmentId(cursor.getInt(1));
        department.setName(cursor.getString(2));
        department.setLastModified(cursor.getString(3));

        return department;
    }

    long save(State state) {
        ContentValues cv = new ContentValues();
        cv.put("stateCode", state.getStateCode());
        cv.put("stateName", state.getStateName());

        if (state.getId() > 0) {
            // Putting id into the update values writes back the same id, so the row key does not
            // change. The Entry, Image and draft saves do the same.
            cv.put("id", state.getId());

            return mDb.update(STATE, cv, "id=" + state.getId(), null);
        }

        return mDb.insert(STATE, null, cv);
    }

    int remove(State state) {
        return mDb.delete(STATE, "id = ?", new String[]{state.getId() + ""});
    }

    Cursor fetchAllStates() {
        // States come back sorted by stateCode.
        return mDb.query(STATE, STATE_COLUMNS, null, null, null, null, "stateCode");
    }

    State cursorToState(Cursor cursor) {
        State state = new State();

        state.setId(cursor.getLong(0));
        state.setStateCode(cursor.getString(1));
        state.setStateName(cursor.getString(2));

        return state;
    }

    long save(EntrySql entrySql) {
        ContentValues cv = new ContentValues();
        cv.put("value", entrySql.getValue());

        if (entrySql.getId() > 0L) {
            cv.put("id", entrySql.getId());

            return mDb.update(ENTRY_SQL, cv, "id=" + entrySql.getId(), null);
        }

        return mDb.insert(ENTRY_SQL, null, cv);
    }

    int remove(EntrySql entrySql) {
        return mDb.delete(ENTRY_SQL, "id = ?", new String[]{entrySql.getId() + ""});
    }

    Cursor fetchAllEntries() {
        return mDb.query(ENTRY_SQL, ENTRY_SQL_COLUMNS, null, null, null, null, "id");
    }

    EntrySql cursorToEntry(Cursor cursor) {
        EntrySql entrySql = new EntrySql();

        entrySql.setId(cursor.getLong(0));
        entrySql.setValue(cursor.getString(1));

        return entrySql;
    }

    long save(ImageSql imageSql) {
        ContentValues cv = new ContentValues();
        // entrySqlId holds an Entry row id, such as the one save(EntrySql) returned on insert. No
        // constraint ties the two tables, so Image rows for an Entry must be removed separately.
        cv.put("entrySqlId", imageSql.getEntrySqlId());
        cv.put("path", imageSql.getPath());

        if (imageSql.getId() > 0L) {
            cv.put("id", imageSql.getId());

            return mDb.update(IMAGE_SQL, cv, "id=" + imageSql.getId(), null);
        }

        return mDb.insert(IMAGE_SQL, null, cv);
    }

    int remove(ImageSql imageSql) {
        return mDb.delete(IMAGE_SQL, "id = ?", new String[]{imageSql.getId() + ""});
    }

    Cursor fetchAllImagesByEntrySqlId(long entrySqlId) {
        // Returns an entry's images in id order, which is the order they were inserted.
        return mDb.query(IMAGE_SQL, IMAGE_SQL_COLUMNS, " entrySqlId = ?", new String[]{entrySqlId + ""}, null, null, "id");
    }

    Cursor fetchAllImages() {
        return mDb.query(IMAGE_SQL, IMAGE_SQL_COLUMNS, null, null, null, null, "id");
    }

    ImageSql cursorToImage(Cursor cursor) {
        ImageSql imageSql = new ImageSql();

        imageSql.setId(cursor.getLong(0));
        imageSql.setEntrySqlId(cursor.getLong(1));
        imageSql.setPath(cursor.getString(2));

        return imageSql;
    }

    //DraftEntry
    long save(DraftEntrySql draftEntrySql) {
        ContentValues cv = new ContentValues();
        cv.put("draftValue", draftEntrySql.getDraftValue());

        if (draftEntrySql.getId() > 0L) {
            cv.put("id", draftEntrySql.getId());

            return mDb.update(DRAFT_ENTRY_SQL, cv, "id=" + draftEntrySql.getId(), null);
        }

        return mDb.insert(DRAFT_ENTRY_SQL, null, cv);
    }

    int remove(DraftEntrySql draftEntrySql) {
        return mDb.delete(DRAFT_ENTRY_SQL, "id = ?", new String[]{draftEntrySql.getId() + ""});
    }

    Cursor fetchAllDraftEntries() {
        return mDb.query(DRAFT_ENTRY_SQL, DRAFT_ENTRY_SQL_COLUMNS, null, null, null, null, "id");
    }

    Cursor fetchLastDraftEntry() {
        // Orders by id descending with a limit of "1", so the cursor has at most one row: the
        // draft with the highest id, or no row when the table is empty.
        return mDb.query(DRAFT_ENTRY_SQL, DRAFT_ENTRY_SQL_COLUMNS, null, null, null, null,
                String.format("%s desc", "id"), "1");
    }

    DraftEntrySql cursorToDraftEntry(Cursor cursor) {
        DraftEntrySql draftEntrySql = new DraftEntrySql();

        draftEntrySql.setId(cursor.getLong(0));
        draftEntrySql.setDraftValue(cursor.getString(1));

        return draftEntrySql;
    }

    /**
     * Deletes every draft entry but no DraftImage rows, which clearAllDraftImages clears on its
     * own. The int count from delete is widened to long.
     */
    long clearAllDraftEntries() {
        return mDb.delete(DRAFT_ENTRY_SQL, null, null);
    }

    //DraftImage
    long save(DraftImageSql draftImageSql) {
        ContentValues cv = new ContentValues();
        cv.put("draftEntrySqlId", draftImageSql.getDraftEntrySqlId());
        cv.put("path", draftImageSql.getPath());

        if (draftImageSql.getId() > 0L) {
            cv.put("id", draftImageSql.getId());

            return mDb.update(DRAFT_IMAGE_SQL, cv, "id=" + draftImageSql.getId(), null);
        }

        return mDb.insert(DRAFT_IMAGE_SQL, null, cv);
    }

    int remove(DraftImageSql draftImageSql) {
        return mDb.delete(DRAFT_IMAGE_SQL, "id = ?", new String[]{draftImageSql.getId() + ""});
    }

    /**
     * Draft images link to DraftEntry through draftEntrySqlId, in the same way Image links to
     * Entry.
     */
    Cursor fetchAllDraftImagesByDraftEntrySqlId(long draftEntrySqlId) {
        return mDb.query(DRAFT_IMAGE_SQL, DRAFT_IMAGE_SQL_COLUMNS, " draftEntrySqlId = ?",
                new String[]{draftEntrySqlId + ""}, null, null, "id");
    }

    Cursor fetchAllDraftImages() {
        return mDb.query(DRAFT_IMAGE_SQL, DRAFT_IMAGE_SQL_COLUMNS, null,  null, null, null, "id");
    }

    DraftImageSql cursorToDraftImage(Cursor cursor) {
        DraftImageSql draftImageSql = new DraftImageSql();

        draftImageSql.setId(cursor.getLong(0));
        draftImageSql.setDraftEntrySqlId(cursor.getLong(1));
        draftImageSql.setPath(cursor.getString(2));

        return draftImageSql;
    }

    long clearAllDraftImages() {
        return mDb.delete(DRAFT_IMAGE_SQL, null, null);
    }
}
