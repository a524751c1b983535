/*
 * Builds and runs a multi-page form for one notarial entry of a department, passed in the starting
 * Intent. onCreate builds an Entry model of categories and fields, either blank from the local
 * database or refilled from the last saved draft. buildCategoryViews then makes one root
 * CategoryView per root category in the static categoryViews list, which the pager fragments
 * attach page by page. Before moving to the next tab, opening the summary, validating, saving or
 * writing a draft, saveUIDataToModel copies the values shown in the views into the Field objects.
 * Scanned ID data, results from the category editor and refreshed scanning keys come back through
 * onActivityResult and an AsyncTask.
 */
package com.belnonex.ru.gdc.notaryact;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.dao.DbAdapter;
import com.belnonex.ru.gdc.notaryact.exception.ErrorApiException;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.exception.ValidateException;
import com.belnonex.ru.gdc.notaryact.fields.CategoryMultiView;
import com.belnonex.ru.gdc.notaryact.fields.CategoryView;
import com.belnonex.ru.gdc.notaryact.fields.CategoryViewFolded;
import com.belnonex.ru.gdc.notaryact.fields.FieldBuilder;
import com.belnonex.ru.gdc.notaryact.fields.FieldTypes;
import com.belnonex.ru.gdc.notaryact.fields.FieldView;
import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Department;
import com.belnonex.ru.gdc.notaryact.model.DraftEntrySql;
import com.belnonex.ru.gdc.notaryact.model.Entry;
import com.belnonex.ru.gdc.notaryact.model.EntrySql;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.ImageSql;
import com.belnonex.ru.gdc.notaryact.model.UserOption;
import com.belnonex.ru.gdc.notaryact.util.DraftUtils;
import com.belnonex.ru.gdc.notaryact.util.StringUtils;
import com.belnonex.ru.gdc.notaryact.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.wellenix.android.components.camerareader.ScanActivity;
import net.wellenix.android.dlparser.DLParser;
import net.wellenix.android.pdf417scanner.PDF417ScanActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity представляет собой форму для заполнения заявлений.
 */
public class AddEntryActivity extends AddEntryBaseActivity {

  public static final String PARKING_COMPLAIN_JPG = "sign.png";

  /**
   * One root CategoryView per root category, in the same order as entry.getCategories(), so list
   * index, tab position and category index all match. It is static so the static
   * DemoObjectFragment can reach it; onDestroy clears it and sets it to null.
   */
  private static List<CategoryView> categoryViews;

  /**
   * Database access for categories, fields and departments, taken from getDbAdapter() in onCreate;
   * createEntry and addCategoryMultiEntry depend on it being set first.
   */
  private DbAdapter adapter;

  //Department объект для которого создается Entry
  private Department department;

  private View contentLayout;

  /**
   * Set only after a successful key refresh in UpdateIDScanKeysAsyncTask, so result code 6
   * triggers at most one successful refresh and rescan per activity instance; a failed refresh
   * leaves it false.
   */
  private boolean isIDscanKeysUpdated = false;

  /**
   * Cleared when the user cancels the draft or saves the entry, which stops onPause from saving it again.
   */
  private boolean shouldSaveDraft = true;



  /**
   * Pager adapter whose page count follows categoryViews; it also builds the custom tab views.
   */
  DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
  ViewPager mViewPager;
  private DrawerLayout mDrawerLayout;
  /**
   * Toolbar title, kept equal to the name of the category on the selected tab.
   */
  private TextView mTitle;
  private TabLayout mTabLayout;



  /**
   * Builds the toolbar, drawer, entry model, category views, pager and tabs, in that order,
   * because the pager's page count and tab icons read categoryViews and entry. It finishes early
   * when no department was passed.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_entry_activity);

    //Set up toolbar
    Toolbar toolbar = findViewById(R.id.toolbar);
    mTitle = toolbar.findViewById(R.id.toolbar_title);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayHomeAsUpEnabled(true);

    // Set up the navigation drawer.
    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    // The first drawer item is shown checked because this screen is the new-entry item.
    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.getMenu().getItem(0).setChecked(true);
    navigationView.setNavigationItemSelectedListener(
            new NavigationView.OnNavigationItemSelectedListener() {
              @Override
              public boolean onNavigationItemSelected(MenuItem menuItem) {

                // Set item in checked state
                menuItem.setChecked(true);

                // Close the navigation drawer when an item is selected.
                mDrawerLayout.closeDrawers();

                // Selecting the new-entry item while already on this screen does nothing more than
                // close the drawer; every other item goes to the inherited navigation handler.
                if (menuItem.getItemId() == R.id.nav_new_entry) {
                  return true;
                }
                return handleNavigation(menuItem);
              }
            });

    // The department must arrive as a Serializable extra under "department"; without it department
    // stays null.
    if(getIntent() != null && getIntent().hasExtra("department")) {
      department = (Department) getIntent().getSerializableExtra("department");
    }

    adapter = getDbAdapter();

    // Nothing below can work without a department, so the case is reported with the intent extras
    // and the locally stored departments, a network-error toast is shown, a login is forced so the
    // data is downloaded again, and the method returns before any code that dereferences
    // department.
    if (department == null) {
      Crashlytics.setString("activity", "AddEntryActivity");
      Crashlytics.setString("method", "onCreate");
      Crashlytics.setString("description", "Department is not defined on AddEntryActivity. Redirecting to login to redownload data");

      Crashlytics.log("intent_extras: " + (getIntent().getExtras() != null ? getIntent().getExtras().toString() : ""));
      List<Department> departments_local = getDbAdapter().getAllDepartments();
      Crashlytics.log("departments_local: " + (departments_local != null ? departments_local.toString() : ""));

      Crashlytics.logException(new NetworkException());

      Toast.makeText(this, getResources().getString(R.string.exception_NetworkException), Toast.LENGTH_LONG).show();

      needLogin(true);
      finish();

      return;
    }

    // entry is inherited; it is built only when still null, from the draft if one exists,
    // otherwise blank.
    if (entry == null) {
      entry = createEntry(department.getId());
    }

    // The title starts with the first root category, which assumes the department has at least one
    // category.
    mTitle.setText(entry.getCategories().get(0).getName());

    buildCategoryViews(entry);

    // ViewPager and its adapters use support library
    // fragments, so use getSupportFragmentManager.
    mDemoCollectionPagerAdapter =
            new DemoCollectionPagerAdapter(
                    getSupportFragmentManager());
    mViewPager = (ViewPager) findViewById(R.id.pager);
    // Keeps up to seven pages on each side of the current one alive, so their fragments and the
    // category views attached to them are not torn down while the user moves between tabs.
    mViewPager.setOffscreenPageLimit(7);
    mViewPager.setAdapter(mDemoCollectionPagerAdapter);

    mTabLayout = (TabLayout) findViewById(R.id.tablayout);
    mTabLayout.setupWithViewPager(mViewPager);

    // setupWithViewPager creates one tab per page; each then gets a custom view with the category
    // icon and dividers from getTabView.
    for (int i = 0; i < mTabLayout.getTabCount(); i++) {
      mTabLayout.getTabAt(i).setCustomView(mDemoCollectionPagerAdapter.getTabView(i, mTabLayout));
    }

    // Extending ViewPagerOnTabSelectedListener keeps the pager in step with the tabs through the
    // super calls; on top of that the title follows the selected tab's category.
    mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        super.onTabSelected(tab);
        mTitle.setText(entry.getCategories().get(tab.getPosition()).getName());
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
        super.onTabUnselected(tab);
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
        super.onTabReselected(tab);
      }
    });

    // Check for the camera permission before accessing the camera.  If the
    // permission is not granted yet, request permission.
    int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    // The camera is needed for ID scanning; the request result comes back to
    // onRequestPermissionsResult under MY_REQUEST_CAMERA.
    if (rc != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Constance.MY_REQUEST_CAMERA);
    }

  }

  /**
   * The toolbar up arrow hides the soft keyboard first, then goes through onBackPressed, so it
   * opens the same cancel dialog as the back key.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Hide keyboard if visible
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override protected void onStop() {
    super.onStop();
  }

  /**
   * Drops references held by this instance and by the static view list, then unbinds drawables
   * from the root layout through the inherited helper.
   */
  @Override
  protected void onDestroy() {
    logi("AddEntryActivity onDestroy");
    Log.d("notaryAct", "AddEntryActivity onDestroy");

    adapter = null;
    department = null;
    contentLayout = null;
    // categoryViews is static and outlives this instance, so it is cleared here; otherwise the
    // next activity could see views built for this one.
    if (categoryViews != null) {
      categoryViews.clear();
      categoryViews = null;
    }
    unbindDrawables(findViewById(R.id.relativeLayout1));
    super.onDestroy();
  }

  /**
   * Back never closes the form directly; it always shows the exit dialog, which offers keeping the
   * draft, discarding it, or staying.
   */
  @Override
  public void onBackPressed() {
    cancelDialog();
  }

  private void cancelDialog() {
    showDialog(Constance.DIALOG_ON_EXIT_ADD);
  }

  @Override
  public void onBack(View v) {
    cancelDialog();
  }

  /**
   * creates new Entry Object
   *
   * @param departmentId - ID of department for which Entry created
   * @return new Entry, filled from the last draft if one exists
   */
  private Entry createEntry(long departmentId) {

    // Only the most recent draft is used. If its stored text is not valid JSON, the failure is
    // reported and draftObject stays null, so a blank entry is built instead.
    DraftEntrySql savedDraftEntry = this.getDbAdapter().getLastDraftEntry();
    JSONObject draftObject = null;
    if (savedDraftEntry != null) {
      try {
        draftObject = new JSONObject(savedDraftEntry.getDraftValue());
      } catch (JSONException e) {
        Crashlytics.setString("activity", "AddEntryActivity");
        Crashlytics.setString("method", "restoreEntryValuesFromDraft");
        Crashlytics.setString("description", "Cannot restore draft entry");

        Crashlytics.log("intent_extras: " + (getIntent().getExtras() != null ? getIntent().getExtras().toString() : ""));
        List<Department> departments_local = getDbAdapter().getAllDepartments();
        Crashlytics.log("departments_local: " + (departments_local != null ? departments_local.toString() : ""));

        Crashlytics.logException(e);
      }
    }

    Entry result;
    // Blank entry: root categories come from the database in the order it returns them, and each
    // gets its fields from createFieldsInCategory.
    if (draftObject == null) {
      result = new Entry();
      List<Category> categories = adapter.getCategoriesByDepartmentId(departmentId);

      for (Category category : categories) {
        Category copiedCategory = category;
        result.getCategories().add(copiedCategory);
        // A repeatable category keeps its own fields and gets one child, a separate instance
        // loaded again by the same id and marked non-repeatable. The fields are then added to that
        // child through the reassigned variable.
        if (copiedCategory.isMultiply()) {
          createFieldsInCategory(copiedCategory);
          Category childCopiedCategory = adapter.getCategoryById(copiedCategory.getId());
          childCopiedCategory.setIsMultiply(0);
          copiedCategory.getCategories().add(childCopiedCategory);
          copiedCategory = childCopiedCategory;
        }
        createFieldsInCategory(copiedCategory);
      }
    } else {
      // Draft entry: the category list is loaded the same way, but field values come from
      // draftObject.
      result = new Entry();
      List<Category> categories = adapter.getCategoriesByDepartmentId(departmentId);
      for (Category category : categories) {
        Category copiedCategory = category;
        result.getCategories().add(copiedCategory);
        if (copiedCategory.isMultiply()) {
          createFieldsInCategory(copiedCategory);
          // A repeatable category's children are stored in the draft as nested objects under the
          // category code, one child per nested object.
          if (draftObject.has(copiedCategory.getCode())) {
            try {
              JSONObject childObject = draftObject.getJSONObject(copiedCategory.getCode());

              // Each key whose value is an object becomes one child, in the order keys() returns
              // them. Example: {"0":{...},"1":{...}} under the code gives two children, and only
              // the second is deletable, so at least one child always stays. Keys with plain
              // values are skipped, so an object with no nested objects leaves the parent with no
              // child.
              Iterator<String> nameItr = childObject.keys();
              int counter = 0;
              while(nameItr.hasNext()) {
                String key = nameItr.next();
                if (childObject.get(key) instanceof JSONObject) {
                  counter++;
                  Category childCopiedCategory = adapter.getCategoryById(copiedCategory.getId());
                  childCopiedCategory.setIsMultiply(0);

                  if (counter > 1) {
                    childCopiedCategory.setIsDeletable(true);
                  }

                  copiedCategory.getCategories().add(childCopiedCategory);

                  restoreCategoryValuesFromDraft(childCopiedCategory, childObject.getJSONObject(key));
                }
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          } else {
            // A repeatable category missing from the draft gets one blank child, just as in the
            // blank-entry path.
            Category childCopiedCategory = adapter.getCategoryById(copiedCategory.getId());
            childCopiedCategory.setIsMultiply(0);
            copiedCategory.getCategories().add(childCopiedCategory);
            copiedCategory = childCopiedCategory;

            createFieldsInCategory(copiedCategory);
          }
        } else {
          // Non-repeatable categories read their values straight from the top level of the draft
          // object.
          restoreCategoryValuesFromDraft(copiedCategory, draftObject);
        }
      }
    }

    return result;
  }

  /**
   * Создаем все "пустые" поля для Entry
   *
   * @param category - Category для создания "пустых" полей
   */
  private void createFieldsInCategory(Category category) {
    // Appends the category's database fields to whatever fields it already has; the values stay as
    // loaded.
    List<Field> fields = adapter.getFieldsByCategoryId(category.getId());
    for (Field copiedField : fields) {

      category.getFields().add(copiedField);
    }
  }

  /**
   * строит UI (формы на основе Entry)
   *
   * @param entry - построить UI
   */
  private void buildCategoryViews(Entry entry) {
    // The list is rebuilt from scratch, so every view matches the current entry model.
    categoryViews = new ArrayList<>();
    int rootCategoriesSize = entry.getCategories().size();
    int i = 1;
    for (Category category : entry.getCategories()) {
      // The final boolean is true only for the last root category; with three categories, i
      // reaches 3 on the third and only that call passes true.
      CategoryView categoryView = FieldBuilder.createCategory(category, this, false, true, true, i == rootCategoriesSize);
      // Add category views to global collection
      categoryViews.add(categoryView);

      // Show index for multi entries
      if (category.isMultiply()) {
        updateMultiCategoryCaptionWithIndexes(categoryView, false);
      }
      i++;
    }
  }

  /**
   * use to update UI fields if interact with UUIDs (for example IDScan usage etc.)
   * @param uuid - UUID of the changed field or category
   */
  @Override
  public void updateUI(UUID uuid) {
    // Walks the root views and one level of nested views. A field whose UUID matches is refreshed
    // through an UpdateFieldViewRunnable posted to the UI thread, a matching folded category
    // refreshes itself directly, and a matching root category is only logged.
    if (categoryViews != null) {
      for (CategoryView view : categoryViews) {

        if (view.getCategory() != null) {
          if (view.getCategory().getUuid().equals(uuid)) {
            logi("categoryView " + view);
          }
        }

        if (view.getFieldViews() != null) {
          for (FieldView fieldView : view.getFieldViews()) {
            if (fieldView.getField() != null) {
              if (uuid.equals(fieldView.getField().getUuid())) {
                // runOnUiThread lets this be called from a worker thread, for example after scan
                // data was written into the model.
                runOnUiThread(new UpdateFieldViewRunnable(fieldView));
              }
            }
            if (fieldView instanceof CategoryViewFolded) {
              CategoryViewFolded categoryViewFolded = (CategoryViewFolded) fieldView;
              if (categoryViewFolded.getCategory() != null) {
                if (uuid.equals(categoryViewFolded.getCategory().getUuid())) {
                  categoryViewFolded.updateUI();
                }
              }
            }
            // Nested category views are searched one level deep; fields deeper than that are not
            // refreshed here.
            if (fieldView instanceof CategoryView) { //second nesting level
              CategoryView subCategoryView = (CategoryView) fieldView;
              if (subCategoryView.getFieldViews() != null) {
                for (FieldView subFieldView : subCategoryView.getFieldViews()) {
                  if (subFieldView.getField() != null) {
                    if (uuid.equals(subFieldView.getField().getUuid())) {
                      runOnUiThread(new UpdateFieldViewRunnable(subFieldView));
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Делегат от кнопки
   * @param button - button tagged with the category UUID
   */
  public void editCategoryMultiEntry(View button) {
    if (button != null) {
      button.setFocusable(true);
      button.requestFocusFromTouch();
    }
    // The button's tag must hold the UUID of the category to edit.
    UUID categoryUUID = (UUID) button.getTag();
    editCategoryMultiEntry(categoryUUID);
  }

  /**
   * Редактирование MultiEntry категории
   * @param categoryUUID - UUID категории
   */
  private void editCategoryMultiEntry(UUID categoryUUID) {
    if (categoryUUID != null) {
      try {
        // The category is found by UUID through the inherited lookup and sent as a Serializable
        // extra; the edited copy comes back in onActivityResult under REQUEST_CATEGORY_EDIT_ID.
        Category category = getCategoryByUUID(categoryUUID);

        Intent intent = new Intent(this, AddEntryCategoryEditActivity.class);
        intent.putExtra("category", category);
        startActivityForResult(intent, Constance.REQUEST_CATEGORY_EDIT_ID);
      } catch (NumberFormatException err) {
        Log.e(tag, "ERROR!");
      }
    }
  }

  /**
   * Делегат от кнопки
   * @param button - button tagged with the category UUID
   */
  public void addCategoryMultiEntry(View button) {
    if (button != null) {
      button.setFocusable(true);
      button.requestFocusFromTouch();
    }
    // The tag holds the UUID of the repeatable parent category whose children are being added to.
    UUID categoryUUID = (UUID) button.getTag();

    if (categoryUUID != null) {
      try {

        Category categoryToCopy = getCategoryByUUID(categoryUUID);

        // The new child is loaded from the database again by the parent's id rather than cloned,
        // so it starts with no values and gets its own fields.
        Category categoryCopy = adapter.getCategoryById(categoryToCopy.getId());
        if (categoryCopy != null) {

          // The flags mark it as new, as a single child rather than a repeatable group, and as
          // removable by the user.
          categoryCopy.setJustCreated(true);
          categoryCopy.setIsMultiply(0);
          categoryCopy.setIsDeletable(true);

          createFieldsInCategory(categoryCopy);

          CategoryView newCategoryViewCopy = FieldBuilder.createCategory(categoryCopy, this);

          // The parent's root view is looked up by UUID and cast to CategoryMultiView; the model
          // list is extended before the UI so both stay the same length and index for index.
          CategoryMultiView categoryMultiView = (CategoryMultiView) getCategoryViewByUUID(categoryUUID);

          //add categoryViewCopy into entry
          categoryToCopy.getCategories().add(categoryCopy); //add new category deep copy
          //add new category UI into UI
          categoryMultiView.addNewChildCategoryView(newCategoryViewCopy, this); //add category multi category view UI

          //change body text
          TextView multiBodyText = (TextView) categoryMultiView.getView().findViewById(R.id.category_multi_body_text);
          // The hint under the group becomes the add-category hint text followed by the category
          // name in lower case.
          if (multiBodyText != null) {
            String textWithCategoryName = getResources().getString(R.string.addEntry_addCategory_hint) + " " + categoryToCopy.getName().toLowerCase();
            multiBodyText.setText(textWithCategoryName);
          }
          logi("multiBodyText " + multiBodyText);


        } else {
          Log.e(tag, "ERROR!");
          Toast.makeText(this, "Error. Can't add new category.", Toast.LENGTH_SHORT).show();
        }
      } catch (NumberFormatException err) {
        Log.e(tag, "ERROR!");
      }
    }
  }


  /**
   * Updates Indexes in Title for Multi Entry view
   * @param categoryMultiView
   */
  private void updateMultiCategoryCaptionWithIndexes (CategoryView categoryMultiView, boolean isFolding) {
    // Every field view of a multi view is taken to be a child CategoryView; captions are numbered
    // from 1, so three children are labelled 1, 2 and 3.
    List<FieldView> fieldViewList = categoryMultiView.getFieldViews();
    for (int i = 0; i < fieldViewList.size(); i++) {
      CategoryView childCategoryView = (CategoryView) fieldViewList.get(i);
      childCategoryView.setCaptionViewWithIndex(i + 1, isFolding);
    }
  }

  /**
   * returns child Category index in multi category array for parent category UI
   * @param categoryMultiView - parent UI
   * @param category - deletable UI
   * @return index of the child, or -1 if not found
   */
  private int getChildIndexInMultiCategory(CategoryView categoryMultiView, Category category) {
    List<FieldView> fieldViewList = categoryMultiView.getFieldViews();
    for (int i = 0; i < fieldViewList.size(); i++) {
      CategoryView childCategoryView = (CategoryView) fieldViewList.get(i);
      if (childCategoryView.getCategory().getUuid().equals(category.getUuid())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * On any tab but the last, it saves the view values and selects the next tab; the tab listener
   * then updates the title. Example: with 4 tabs and tab 2 selected, tab 3 is selected; with tab 3
   * selected, the summary opens. On the last tab the entry is turned into result JSON and passed
   * to SummaryActivity with the department and the entry itself. A JSON failure is only printed
   * and the user stays on the form.
   */
  public void onClickNextCategoryButton(View v) {
    if (mTabLayout.getSelectedTabPosition() < mTabLayout.getTabCount() - 1) {
      saveUIDataToModel();
      mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition() + 1).select();
    } else {
      saveUIDataToModel();

      NotaryActApi api = getNotaryActApplication().getApi();

      try {
        String jsonString = api.generateResultJSON(entry, department.getDepartmentId()).toString();
        Intent intent = new Intent(this, SummaryActivity.class);
        intent.putExtra("ENTRY_JSON_STRING", jsonString);
        intent.putExtra("DEPARTMENT", department);
        intent.putExtra("ADD_ENTRY_OBJECT", entry);
        startActivity(intent);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    // Only the camera request started in onCreate is handled here; any other request code goes to
    // the superclass.
    if (requestCode != Constance.MY_REQUEST_CAMERA) {
      super.onRequestPermissionsResult(requestCode,permissions,grantResults);
      return;
    }

    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      Toast.makeText(this, "Camera permission granted", Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, "Camera permission denied", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Handles three kinds of results. A cancelled scan clears the waiting flags; error codes are
   * logged, and code 6 starts a key refresh. A scan payload fills the Signer fields, and a
   * category editor result copies values back or removes a child. Scan payloads are handled
   * whenever the data carries a "data" extra, whatever the request code.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    Log.i(tag, "==> " + "requestCode " + requestCode + " resultCode " + resultCode + " data " + data + "AddEntryActivity");

    // если не было поднесено распознанных данных, то после закрытия активности меняем в UI обратно состояние кнопки на "Сканировать паспорт"
    if (requestCode == Constance.SCAN_ACTIVITY_CODE && resultCode == RESULT_CANCELED) {
      // Only sub-categories of the root category named "Signer" carry the waiting flag, so a later
      // payload is not written into a sub-category the user stopped scanning for.
      for(CategoryView categoryView : categoryViews) {
        if (categoryView.getCategory().getName().equals("Signer")){
          List<FieldView> fieldViews = categoryView.getFieldViews();
          for (FieldView fieldView : fieldViews) {
            if (fieldView instanceof CategoryView) {
              CategoryView subCategoryView = (CategoryView) fieldView;
              subCategoryView.isWaitingScanResults = false;
            }
          }
        }
      }
    }

    if (resultCode == RESULT_OK) {
    } else if (resultCode == ScanActivity.ERROR_INVALID_CAMERA_NUMBER) {
      Log.i("DEBUG", "Invalid camera number.");
    }
    else if (resultCode == ScanActivity.ERROR_CAMERA_NOT_AVAILABLE) {
      Log.i("DEBUG", "Camera not available.");
    }
    else if (resultCode == ScanActivity.ERROR_INVALID_CAMERA_ACCESS) {
      Log.i("DEBUG", "Invalid camera access.");
    }
    else if (resultCode == 6) {
      Log.i("DEBUG", "Invalid license key.");

      // The refresh fetches new keys and, on success, starts a new scan with them; once the flag
      // is set, further code 6 results only log.
      if (!isIDscanKeysUpdated) {
        // обновляем idscan keys
        UpdateIDScanKeysAsyncTask updateIDScanKeysAsyncTask = new UpdateIDScanKeysAsyncTask();
        updateIDScanKeysAsyncTask.execute();
      }
    }
    //WAITING SCAN RESULTS
    if (data != null) {
      // The scanner returns its payload as a string extra under "data".
      String rawBytes = data.getStringExtra("data");
      if (rawBytes != null) {

        //parsing data and save to FieldViews
        DLParser parser = new DLParser();
        try {
          // The parsing key comes from the same preferences that UpdateIDScanKeysAsyncTask writes;
          // if none is stored yet the parser is set up with an empty string.
          String idscanParsingKey = getSharedPreferences("preferencies", MODE_PRIVATE).getString("IDSCAN_PARSING_KEY", "");
          parser.setup(getApplicationContext(), idscanParsingKey);
          // The payload string is turned back into UTF-8 bytes for the parser; parser or encoding
          // failures are printed and leave the form unchanged.
          DLParser.DLResult res = parser.parse(rawBytes.getBytes("UTF8"));

          //save to model (UI will be updated automatically)
          if (res != null) {
            for (CategoryView categoryView : categoryViews) {
              String categoryName = categoryView.getCategory().getName();
              if (categoryName.equals("Signer")){
                Log.d("notaryAct", "Category " + categoryName);

                List<FieldView> fieldViews = categoryView.getFieldViews();
                for(FieldView fieldView : fieldViews) {
                  if (fieldView instanceof CategoryView) {
                    Log.i("notaryAct", "fieldView is instanceof CategoryView");
                    CategoryView subCategoryView = (CategoryView) fieldView;

                    // Nested sub-categories are filled only while waiting for a scan, and their
                    // flag is reset afterwards. Plain fields directly in Signer are filled from
                    // every result.
                    if (subCategoryView.isWaitingScanResults) {
                      List<FieldView> subFieldViews = subCategoryView.getFieldViews();
                      for (FieldView subFieldView : subFieldViews) {
                        Utils.fillSignerCategoryFields(subFieldView, res);
                      }
                      subCategoryView.isWaitingScanResults = false;
                    }
                  } else {
                    Log.d("notaryAct", "fieldView is NOT instanceof CategoryView " + fieldView.toString() + ", " + fieldView.getField().getFieldName());
                    Utils.fillSignerCategoryFields(fieldView, res);
                  }
                }
              }
            }
          }
        } catch (DLParser.DLParserException e) {
          e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
    }
    // The editor returns its edited copy of the category under "category".
    if (requestCode == Constance.REQUEST_CATEGORY_EDIT_ID && data != null && data.hasExtra("category")) {
      Category category = (Category) data.getSerializableExtra("category");
      if (category != null) {

        if (resultCode == RESULT_OK) {
          Category navEntryCategory = getCategoryByUUID(category.getUuid());
          navEntryCategory.setJustCreated(false);

          // Values are copied by position, so the copy must list the same fields in the same order
          // as the category in the entry; each changed field and then the category itself are
          // refreshed through updateUI.
          int i = 0;
          for (Field field : navEntryCategory.getFields()) {
            field.setValue(category.getFields().get(i).getValue());
            updateUI(field.getUuid());
            i++;
          }
          updateUI(navEntryCategory.getUuid());
        }

        // Removal finds the root category by the returned category's categoryId, then its root
        // view, and lets that view remove the child.
        if (resultCode == Constance.RESULT_REMOVE) {
          CategoryView categoryMultiView = getCategoryViewByUUID(getCategoryByCategoryId(category.getCategoryId().intValue()).getUuid());
          categoryMultiView.removeCategory(category);
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * View values are copied into the model before validation, so validation checks what is on
   * screen. A failure shows the error and stops; otherwise the save confirmation dialog opens.
   */
  public void saveEntryClick(View view) {
    saveUIDataToModel();
    try {
      validate(entry);
    } catch (ValidateException ex) {
      showValidationError(ex);
      return;
    }
    showDialog(Constance.DIALOG_ON_SAVE_ADD);
  }

  /**
   * Stores the result JSON as one entry row. Only when the insert returns an id of 0 or more are
   * the entry's images saved against that id and the draft dropped. The activity finishes in every
   * case, including a JSON failure.
   */
  private void onSaveEntry() {
    NotaryActApi api = getNotaryActApplication().getApi();
    try {
      String result = api.generateResultJSON(entry, department.getDepartmentId()).toString();
      Log.d("notaryAct", "===> onSaveEntry " + result);
      logi("save result:\n" + result);
      EntrySql resultEntrySql = new EntrySql();
      resultEntrySql.setValue(result);
      long entryIdSql = this.getDbAdapter().save(resultEntrySql);
      // With shouldSaveDraft cleared here, the onPause that follows finish() does not write the
      // saved entry back as a draft; if the insert failed, the flag stays set and the draft is
      // kept.
      if (entryIdSql > -1) {
        List<ImageSql> imageSqlList = api.generateImagesList(entry, entryIdSql);
        for (ImageSql image : imageSqlList) {
          this.getDbAdapter().save(image);
        }
        // As the summary's submit does: the draft is dropped, also by onPause, and its photos go
        // where the sender looks for them.
        DraftUtils.clearDraftEntryFromDatabase(getDbAdapter());
        DraftUtils.moveDraftImagesToMainFolder(this);
        shouldSaveDraft = false;
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
    finish();
  }

  /**
   * save UI values to model if exist
   */
  @Override
  protected void saveUIDataToModel() {
    // Copies values two levels deep: root field views, then the field views of nested category
    // views.
    if (categoryViews != null) {
      for (CategoryView categoryView : categoryViews) {
        if (categoryView.getFieldViews() != null) {
          for (FieldView fieldView : categoryView.getFieldViews()) {
            saveFileViewValueToField(fieldView);
            // A folded category view has its own value saved by the line above, but its children
            // are not visited here.
            if (fieldView instanceof CategoryViewFolded) {
              // folded category views are not descended into
            } else {
              if (fieldView instanceof CategoryView) { //second nesting level

                CategoryView subCategoryView = (CategoryView) fieldView;
                logi("subCategoryView " + subCategoryView);

                if (subCategoryView.getFieldViews() != null) {//все сохраняем валью без анализа на инстановление инстанса потому что нет полиморфизма
                  for (FieldView subFieldView : subCategoryView.getFieldViews()) {
                    saveFileViewValueToField(subFieldView);
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  /**
   * Views without a Field are skipped; the field takes whatever value the view reports.
   */
  private void saveFileViewValueToField(FieldView fieldView) {
    Field field = fieldView.getField();
    if (field != null) {
      field.setValue(fieldView.getValue());
    }
  }
  /**
   * Searches only the root categories and compares against the int value of each categoryId;
   * returns the first match, or null when there is no entry or no match.
   */
  @Override
  public Category getCategoryByCategoryId(long categoryId) {
    if (entry != null) {
      for (Category category : entry.getCategories()) {
        if (categoryId == category.getCategoryId().intValue()) {
          return category;
        }
      }
    }
    return null;
  }
  /**
   * Matches only root category views, so a child category's UUID returns null.
   */
  public CategoryView getCategoryViewByUUID(UUID categoryUUID) {
    if (categoryViews != null) {
      for (CategoryView categoryView : categoryViews) {
        if (categoryUUID.equals(categoryView.getCategory().getUuid())) {
          return categoryView;
        }
      }
    }
    return null;
  }

  /**
   * Searches each root view in turn with the inherited helper and returns the first hit, or null.
   */
  @Override
  public FieldView getFieldViewByUUID(UUID uuid) {
    if (categoryViews != null) {
      for (CategoryView categoryView : categoryViews) {
        FieldView fieldView = getFieldViewByUUIDFromCategory(uuid, categoryView);
        if (fieldView != null) {
          return fieldView;
        }
      }
    }
    return null;
  }

  /**
   * Dialogs are built on first showDialog and reused by the activity until removeDialog drops
   * them.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    ProgressDialog progressDialog;
    switch (id) {
      case Constance.DIALOG_PROGRESS_OCR:
        progressDialog = ProgressDialog.show(this, "", "Recognition. Please wait...", true);
        return progressDialog;
      // Exit dialog: the positive button keeps the draft by leaving with shouldSaveDraft still
      // set, so onPause writes it.
      case Constance.DIALOG_ON_EXIT_ADD:
        return new AlertDialog.Builder(this)
                .setTitle(getString(R.string.addEntry_cancel_title))
                .setMessage(getResources().getString(R.string.addEntry_cancel_message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.save_as_draft), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            clearTopToActivity(WelcomeActivity.class);
                          }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.cancel_draft), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            // Discarding runs DraftUtils.cancelDraft and clears the flag before
                            // leaving, so onPause does not write the draft again.
                            DraftUtils.cancelDraft(AddEntryActivity.this, getDbAdapter());
                            shouldSaveDraft = false;
                            clearTopToActivity(WelcomeActivity.class);
                          }
                        }
                )
                .setNeutralButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            // Staying on the form removes the dialog, so the next back press
                            // builds it again.
                            removeDialog(Constance.DIALOG_ON_EXIT_ADD);
                          }
                        }
                )
                .create();
      // Save confirmation shown by saveEntryClick after validation passes.
      case Constance.DIALOG_ON_SAVE_ADD:
        return new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.addEntry_save))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.button_saveEntry_yes), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            onSaveEntry();
                          }
                        }
                )
                .setNegativeButton(getResources().getString(R.string.button_saveEntry_no), new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            removeDialog(Constance.DIALOG_ON_EXIT_ADD);
                          }
                        }
                )
                .create();
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // A draft is written on every pause unless the user discarded it in the cancel dialog or saved the entry.
    if (shouldSaveDraft) {
      // Save the draft
      saveDraftEntry();
    }
  }

  /**
   * The model is synced from the views first so the draft holds what is on screen. A JSON failure
   * is reported with the intent extras and local departments and otherwise ignored.
   */
  public void saveDraftEntry() {
    saveUIDataToModel();
    try {
      DraftUtils.saveDraftEntry(getNotaryActApplication().getApi(), getDbAdapter(), entry, department);
    } catch (JSONException e) {
      Crashlytics.setString("activity", "AddEntryActivity");
      Crashlytics.setString("method", "saveDraftEntry");
      Crashlytics.setString("description", "Cannot save draft entry");

      Crashlytics.log("intent_extras: " + (getIntent().getExtras() != null ? getIntent().getExtras().toString() : ""));
      List<Department> departments_local = getDbAdapter().getAllDepartments();
      Crashlytics.log("departments_local: " + (departments_local != null ? departments_local.toString() : ""));

      Crashlytics.logException(e);
    }
  }

  /**
   * Restore values from draft entries
   * @param category
   * @param draftObject
   */
  private void restoreCategoryValuesFromDraft(Category category, JSONObject draftObject) {
    // Loads the category's fields from the database, fills in any values found in the draft by
    // field code, and appends each field to the category whether or not a value was found.
    if (draftObject == null) {
      return;
    }
    List<Field> fields = adapter.getFieldsByCategoryId(category.getId());
      for (Field field : fields) {

        // An address is kept under four keys built from the field code: for code "home" they are
        // home_address, home_city, home_state and home_zip. The value is set only when all four
        // are present.
        if (field.getType() == FieldTypes.ADDRESS) {//address
          String valueKey = field.getCode() + "_address";
          String valueCityKey = field.getCode() + "_city";
          String valueStateKey = field.getCode() + "_state";
          String valueZipKey = field.getCode() + "_zip";

          String valueAddress = null;
          String valueCity = null;
          String valueState = null;
          String valueZip = null;

          if (draftObject.has(valueKey)) {
            try {
              valueAddress = draftObject.getString(valueKey);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          if (draftObject.has(valueCityKey)) {
            try {
              valueCity = draftObject.getString(valueCityKey);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          if (draftObject.has(valueStateKey)) {
            try {
              valueState = draftObject.getString(valueStateKey);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          if (draftObject.has(valueZipKey)) {
            try {
              valueZip = draftObject.getString(valueZipKey);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }

          if (valueAddress != null && valueCity != null && valueState != null && valueZip != null) {
            field.setValue(StringUtils.convertAddressToString(valueKey, valueAddress, valueCityKey, valueCity, valueStateKey, valueState, valueZipKey, valueZip));
          }
        } else {
          // Types 80 and 90 get no value from the draft but are still added.
          if (field.getType() == FieldTypes.GPS_LOCATION || field.getType() == FieldTypes.TIMESTAMP) {
            // Файл
          } else {

            // A date-time field keeps its date under the code and its time under code plus
            // "_time". Missing parts become empty strings, so date D with no time gives "D " and
            // neither part gives a single space.
            if (field.getType() == FieldTypes.DATETIME) { //Date time
              String dateCode = field.getCode();
              String timeCode = field.getCode() + "_time";

              String dateValue = "";
              String timeValue = "";

              if (draftObject.has(dateCode)) {
                try {
                  dateValue = draftObject.getString(dateCode);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }

              if (draftObject.has(timeCode)) {
                try {
                  timeValue = draftObject.getString(timeCode);
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }

              String value = String.format("%s %s", dateValue, timeValue);

              field.setValue(value);
            } else {
              if (draftObject.has(field.getCode())) {
                try {
                  // A dropdown's draft value is an option id; the field gets the matching option's
                  // value, and with no match the value stays as loaded.
                  if (field.getType() == FieldTypes.SINGLE_SELECT_DROPDOWN) {//selector
                    boolean set = false;
                    for (UserOption option : field.getUserOptions()) {
                      if (draftObject.getString(field.getCode()).equals(String.valueOf(option.getOptionId()))) {
                        field.setValue(option.getValue());
                        set = true;
                      }
                      if (set) {
                        break;
                      }
                    }
                  }
                  else {
                    field.setValue(draftObject.getString(field.getCode()));
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            }
          }
        }
        // Every field is added, so the category has the same field list as a blank one.
        category.getFields().add(field);
      }
  }


  /**
   * One page per entry in categoryViews; the pages' content is the category view itself, attached
   * by DemoObjectFragment.
   */
  public class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {
    public DemoCollectionPagerAdapter(FragmentManager fm) {
      super(fm);
    }



    /**
     * Each page fragment only carries its position; the view to show is looked up in categoryViews
     * when the fragment builds its layout.
     */
    @Override
    public Fragment getItem(int i) {
      Log.i("DEBUG", "DemoCollectionPagerAdapter getItem");
      Fragment fragment = new DemoObjectFragment();
      Bundle args = new Bundle();
      args.putInt(DemoObjectFragment.ARG_OBJECT, i);
      fragment.setArguments(args);
      return fragment;
    }

    /**
     * Zero pages while categoryViews is null, for example after onDestroy.
     */
    @Override
    public int getCount() {
      return categoryViews != null ? categoryViews.size() : 0;
    }

    /**
     * Tabs use custom views from getTabView, so no page title is shown.
     */
    @Override
    public CharSequence getPageTitle(int position) {
      return "";
    }

    /**
     * The first tab hides its left divider and the last hides its right one; a single tab hides
     * both. Each side margin is widened so the icon can sit in the middle of the screen.
     */
    public View getTabView(int position, TabLayout tabLayout) {
      LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
      View v = inflater.inflate(R.layout.tab_layout, tabLayout, false);
      if (position == 0) {
        ImageView imageView = (ImageView) v.findViewById(R.id.imageView_left_divider);
        imageView.setVisibility(View.GONE);

        View marginView = v.findViewById(R.id.leftMarginView);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) marginView.getLayoutParams();
        ImageView imageViewFigure = (ImageView) v.findViewById(R.id.imageView);
        // Margin is half the screen width minus half the icon width: on a 1080 px screen with a
        // 120 px icon, 540 − 60 = 480 px.
        params.width = (getResources().getDisplayMetrics().widthPixels / 2) - (imageViewFigure.getLayoutParams().width / 2);
        marginView.setLayoutParams(params);
      }

      // Compares against getCount(), so the last page of categoryViews gets the right-hand
      // treatment.
      if (position + 1 == getCount()) {
        ImageView imageView = (ImageView) v.findViewById(R.id.imageView_right_divider);
        imageView.setVisibility(View.GONE);

        View marginView = v.findViewById(R.id.rightMarginView);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) marginView.getLayoutParams();
        ImageView imageViewFigure = (ImageView) v.findViewById(R.id.imageView);
        params.width = (getResources().getDisplayMetrics().widthPixels / 2) - (imageViewFigure.getLayoutParams().width / 2);
        marginView.setLayoutParams(params);
      }

      ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
      Category category = entry.getCategories().get(position);
      int imageCode = -1;
      // The category code picks an icon; codes not listed keep -1 and get the notarial act icon by
      // default.
      switch (category.getCode()) {
        case "signer":
          imageCode = 0;
          break;
        case "naact":
          imageCode = 1;
          break;
        case "document":
          imageCode = 2;
          break;
        case "witness":
          imageCode = 3;
          break;
        case "comment":
          imageCode = 4;
          break;
        case "fee":
          imageCode = 5;
          break;
        case "poa":
          imageCode = 6;
          break;
        case "signernote":
          imageCode = 7;
          break;
      }

      // Codes 2, 3, 6 and 7 all use the document icon.
      switch (imageCode) {
        case 0:
          imageView.setImageDrawable(getDrawable(R.drawable.ic_signer_in_white_circle));
          break;
        case 1:
          imageView.setImageDrawable(getDrawable(R.drawable.ic_notarial_act_in_white_circle));
          break;
        case 2:
          imageView.setImageDrawable(getDrawable(R.drawable.ic_document_in_white_circle));
          break;
        case 6:
          imageView.setImageDrawable(getDrawable(R.drawable.ic_document_in_white_circle));
          break;
        case 3:
          imageView.setImageDrawable(getDrawable(R.drawable.ic_document_in_white_circle));
          break;
        case 7:
          imageView.setImageDrawable(getDrawable(R.drawable.ic_document_in_white_circle));
          break;
        case 4:
          imageView.setImageDrawable(getDrawable(R.drawable.ic_comment_in_white_circle));
          break;
        case 5:
          imageView.setImageDrawable(getDrawable(R.drawable.ic_fee_in_white_circle));
          break;
          default:
            imageView.setImageDrawable(getDrawable(R.drawable.ic_notarial_act_in_white_circle));
      }

      return v;
    }
  }

  /**
   * Static, so it keeps no reference to the activity, and reads the static categoryViews to find
   * the view for its position.
   */
  public static class DemoObjectFragment extends Fragment {
    public static final String ARG_OBJECT = "object";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
      Log.i("DEBUG", "DemoObjectFragment onCreateView");
      // The last two arguments ensure LayoutParams are inflated
      // properly.
      View rootView = inflater.inflate(
              R.layout.fragment_collection_object, container, false);

      Bundle args = getArguments();


      int position = args.getInt(ARG_OBJECT);
      LinearLayout pageContentLayout = rootView.findViewById(R.id.contentLayout);
      // A View can have only one parent, and a recreated fragment may find its category view still
      // in an old page layout, so the view is detached from there first.
      if (categoryViews.get(position).getView().getParent() != null) {
        ((ViewGroup)categoryViews.get(position).getView().getParent()).removeView(categoryViews.get(position).getView());
      }
      pageContentLayout.addView(categoryViews.get(position).getView());

      return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);

      Log.i("DEBUG", "DemoObjectFragment setUserVisibleHint");

      if (isVisibleToUser) {
        Log.i("DEBUG", "DemoObjectFragment setUserVisibleHint isVisibleToUser");
      }

      // When a page becomes visible after its fragment has resumed, the category view is moved
      // into this page again in the same way, so the visible page always shows it.
      if (isVisibleToUser) {
        int position;
        if (this.isResumed()) {
          Bundle args = getArguments();
          position = args.getInt(ARG_OBJECT);
          Log.i("DEBUG", "DemoObjectFragment setUserVisibleHint isResumed " + position);
          LinearLayout pageContentLayout = getView().findViewById(R.id.contentLayout);
          if (categoryViews.get(position).getView().getParent() != null) {
            ((ViewGroup)categoryViews.get(position).getView().getParent()).removeView(categoryViews.get(position).getView());
          }
          pageContentLayout.addView(categoryViews.get(position).getView());
        }
      }
    }
  }

  /**
   * Fetches new scanning and parsing keys in the background, stores both in preferences, and after
   * the first successful fetch starts a new PDF417 scan with the scanning key.
   */
  private class UpdateIDScanKeysAsyncTask extends AsyncTask<Void, Integer, HashMap<String, String>> {

    /**
     * Network and API errors are printed and turned into a null result, which onPostExecute
     * ignores.
     */
    @Override
    protected HashMap<String, String> doInBackground(final Void... voids) {
      NotaryActApi api = getNotaryActApplication().getApi();

      try {
        HashMap<String, String> idScanKeys = api.doGetIDScanKeys();
        return idScanKeys;
      } catch (NetworkException e) {
        e.printStackTrace();
      } catch (ErrorApiException e) {
        e.printStackTrace();
      }

      return null;
    }

    /**
     * Runs on the UI thread. Both keys are written to the same preferences file that
     * onActivityResult reads the parsing key from.
     */
    @Override
    protected void onPostExecute(final HashMap<String, String> s) {
      super.onPostExecute(s);

      if (s != null) {
        SharedPreferences.Editor preferencies = getSharedPreferences("preferencies", MODE_PRIVATE).edit();
        preferencies.putString("IDSCAN_PARSING_KEY", s.get("idscan_parsing_sdk_key"));
        preferencies.putString("IDSCAN_SCANNING_KEY", s.get("idscan_scanning_sdk_key"));
        preferencies.commit();

        // The rescan starts only once per activity instance; its result returns under request code
        // 1 and goes through the scan-data branch of onActivityResult.
        if (!isIDscanKeysUpdated) {
          isIDscanKeysUpdated = true;

          Intent i = new Intent(getApplicationContext(), PDF417ScanActivity.class);
          i.putExtra("license_key", s.get("idscan_scanning_sdk_key"));

          AddEntryActivity.this.startActivityForResult(i, 1);
        }
      }
    }
  }
}
