/*
 * Base activity for the app's screens. It keeps the API session across activity re-creation and
 * records running activities in a shared static list, with a timestamp on each stop, so an hour of
 * inactivity can force a new login. It builds every managed dialog used by subclasses, including
 * progress spinners, errors, department choice and the exit and logout confirmations. It also
 * routes the navigation menu, starts new entries after an optional category refresh, and
 * downscales photos. Login runs online first and falls back to an offline login when no network is
 * found.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.dao.DbAdapter;
import com.belnonex.ru.gdc.notaryact.dialog.SubscriptionExpired;
import com.belnonex.ru.gdc.notaryact.exception.ApplicationException;
import com.belnonex.ru.gdc.notaryact.exception.ErrorApiException;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.exception.NoSharedPreferencesException;
import com.belnonex.ru.gdc.notaryact.exception.NotLoginException;
import com.belnonex.ru.gdc.notaryact.exception.UnauthorizedException;
import com.belnonex.ru.gdc.notaryact.exception.ValidateException;
import com.belnonex.ru.gdc.notaryact.model.Account;
import com.belnonex.ru.gdc.notaryact.model.Department;
import com.belnonex.ru.gdc.notaryact.model.Entry;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.model.Session;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Subclasses share application-wide state through getNotaryActApplication(): the API object, the
 * database adapter, and the authorized, online and last-activity flags.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Static, so every activity instance in the process shares it. It holds class names, not
     * instances, and two live instances of one class give two equal entries.
     */
    protected static ArrayList<String> activeActivitiesStack = new ArrayList<>();
    protected String tag = "notaryAct";
    /**
     * Read by onCreateDialog when the error dialog is built, so showError must set both fields
     * before calling showDialog.
     */
    private String errorTitle = null;
    private String errorMessage = null;

    public DbAdapter getDbAdapter() {
        return getNotaryActApplication().getDbAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tags crash reports with the stored login from the "preferencies" file, or with
        // "unmatched" when no login has been saved yet.
        Crashlytics.setUserEmail(getSharedPreferences("preferencies", Context.MODE_PRIVATE).getString("login", "unmatched"));
        // проверяем, что после переворота сессия не пропала
        if (savedInstanceState != null) {
            // Reads the key that onSaveInstanceState writes. It is absent when no session existed
            // at save time, and the null checks below then leave the API untouched.
            Session session = (Session) savedInstanceState.getSerializable("EXTRA_SESSION_KEY");
            if (session != null) {
                NotaryActApplication app = getNotaryActApplication();
                if (app != null) {
                    NotaryActApi api = app.getApi();
                    if (api != null) {
                        api.setSession(session);
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //сохраняем сессию при развороте экрана
        NotaryActApplication app = getNotaryActApplication();
        // Each link can be null, and the session is stored only when all three exist.
        if (app != null) {
            NotaryActApi api = app.getApi();
            if (api != null) {
                Session session = api.getSession();
                if (session != null) {
                    outState.putSerializable("EXTRA_SESSION_KEY", session);
                }
            }
        }

        // The session is put into the bundle before super is called, so the framework saves it
        // with the rest of the state.
        super.onSaveInstanceState(outState);
        logi("onSaveInstanceState " + getClass().getName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        String activityName = getClass().getName();

        if (!(this.getClass().equals(LoginActivity.class)
                || this.getClass().equals(WelcomeActivity.class)
                || this.getClass().equals(AddEntryActivity.class)
                || this.getClass().equals(AddEntryAddressActivity.class)
                || this.getClass().equals(AddEntryLocationActivity.class)
                || this.getClass().equals(SignatureActivity.class)
                || this.getClass().equals(AccountActivity.class)
                || this.getClass().equals(ForgotPasswordActivity.class)
                || this.getClass().equals(EulaActivity.class)
                || this.getClass().equals(PhotoActivity.class)
                || this.getClass().equals(PhotoViewActivity.class)
                || this.getClass().equals(TutorialActivity.class)
                || this.getClass().equals(WebBrowserActivity.class)//веб страницы открываемые через веб вью
        )) {
        }
        // Pairs with removeActivityFromStack in onStop, so the list holds the activities between
        // start and stop.
        addActivityToStack();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Also records the stop time, which isNeedReloginAfterInactivity compares against the
        // clock.
        removeActivityFromStack();
    }

    /**
     * Clears the authorized flag before opening the login screen for a result under
     * REQUEST_CODE_NEED_LOGIN.
     */
    public void needLogin() {
        setAuthorized(false);
        Intent i = new Intent(this, LoginActivity.class);
        startActivityForResult(i, Constance.REQUEST_CODE_NEED_LOGIN);
    }

    public void needLogin(boolean cleartask) {
        if (cleartask) {
            setAuthorized(false);
            Intent i = new Intent(this, LoginActivity.class);
            // NEW_TASK with CLEAR_TASK discards every activity in the current task, so the login
            // screen becomes the only one left.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityForResult(i, Constance.REQUEST_CODE_NEED_LOGIN);
        } else
            needLogin();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Walks the view tree depth first and detaches each background drawable's callback. It visits
     * the children before removeAllViews, because removing them first would leave them unvisited.
     * The root view itself stays attached to its parent.
     */
    protected void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Returns true as soon as any network reports itself connected. When none does, it marks the
     * application offline as a side effect. It never sets the status back to online;
     * OnlineLoginTask does that after a successful login.
     */
    protected boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfos = conMgr.getAllNetworkInfo();
        for (NetworkInfo netInfo : netInfos) {
            if (netInfo.isConnected()) {
                return true;// we've got internet connection
            }
        }
        getNotaryActApplication().setOnlineStatus(false);
        return false;
    }

    protected boolean isOnlineStatus() {
        return getNotaryActApplication().isOnlineStatus();
    }

    protected boolean isAuthorized() {
        return getNotaryActApplication().isAuthorized();
    }

    protected void setAuthorized(boolean value) {
        getNotaryActApplication().setAuthorized(value);
    }

    public NotaryActApplication getNotaryActApplication() {
        return (NotaryActApplication) getApplication();
    }

    /**
     * Passes a null title, so the dialog is built without one.
     */
    public void showError(String message) {
        this.errorTitle = null;
        this.errorMessage = message;
        showDialog(Constance.DIALOG_ERROR);
    }

    public void showError(String title, String message) {
        this.errorTitle = title;
        this.errorMessage = message;
        showDialog(Constance.DIALOG_ERROR);
    }

    /**
     * Called by the framework the first time showDialog is used for an id. The dialog is then
     * reused until removeDialog discards it, which is why the buttons below call removeDialog to
     * make the next showDialog build a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case Constance.DIALOG_ONLINE_LOGIN: // online login progress
                // Not cancelable, so the user cannot dismiss it. The login tasks close it
                // themselves with dismissDialog in onPostExecute.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(R.string.online_login));
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;
            case Constance.DIALOG_OFFLINE_LOGIN: // offline login progress
                ProgressDialog progressLoginOfflineDialog = new ProgressDialog(this);
                progressLoginOfflineDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressLoginOfflineDialog.setMessage(getString(R.string.offline_login));
                progressLoginOfflineDialog.setCancelable(false);
                dialog = progressLoginOfflineDialog;
                break;
            case Constance.DIALOG_PROGRESS: // loading
                // ProgressDialog.show builds and displays an indeterminate spinner in one call,
                // with an empty title. The last argument makes it cancelable. The next three cases
                // work the same way with other messages.
                dialog = ProgressDialog.show(this, "",
                        getResources().getString(R.string.dialog_loading), true, true);
                break;
            case Constance.DIALOG_VERIFY_ZIP: // verifying
                dialog = ProgressDialog.show(this, "",
                        getResources().getString(R.string.dialog_verifying_zip), true, true);
                break;
            case Constance.DIALOG_IMAGE_RECOGNIZE: // image recognize
                dialog = ProgressDialog.show(this, "",
                        getResources().getString(R.string.dialog_image_recognize), true, true);
                break;
            case Constance.DIALOG_IMAGE_PROGRESS: // image process
                dialog = ProgressDialog.show(this, "",
                        getResources().getString(R.string.dialog_image_process), true, true);
                break;
            case Constance.DIALOG_ERROR: // error
                AlertDialog.Builder adialog_errors = new AlertDialog.Builder(this);
                if (errorTitle != null) {
                    adialog_errors.setTitle(this.errorTitle);
                }
                adialog_errors.setMessage(this.errorMessage);
                // Removing the dialog on OK matters. Otherwise the cached dialog would come back
                // with the old message the next time showError runs.
                adialog_errors
                        .setCancelable(false)
                        .setNeutralButton(getResources().getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        removeDialog(Constance.DIALOG_ERROR);
                                    }
                                }
                        );
                dialog = adialog_errors.create();
                break;
            case Constance.DIALOG_SELECT_DEPARTMENT: // select department
                // Item positions follow the order the database returns. The click handler below
                // reads the list again and indexes it by the same position.
                List<Department> departments = getDepartments();
                List<CharSequence> names = new ArrayList<CharSequence>();
                for (Department department : departments) {
                    names.add(department.getName());
                }
                final CharSequence[] items = names.toArray(new CharSequence[]{});
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.addEntry_select_enterprice);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // item is the index of the clicked name, so departments [A, B] with B
                        // tapped start an entry for B.
                        startAddEntry(getDepartments().get(item));
                    }
                });
                dialog = builder.create();
                break;
            case Constance.DIALOG_ON_EXIT_APP: // close editing
                AlertDialog.Builder builderClose = new AlertDialog.Builder(this);
                builderClose.setMessage(getResources().getString(R.string.welcome_cancel)).setCancelable(false).setPositiveButton(getResources().getString(R.string.button_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Clears the authorized flag, then finishAffinity closes this
                                // activity and every activity below it in the task that shares its
                                // affinity.
                                setAuthorized(false);
                                finishAffinity();
                            }
                        }).setNegativeButton(getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        removeDialog(Constance.DIALOG_ON_EXIT_APP);
                    }
                });
                AlertDialog alertCloseEditing = builderClose.create();
                dialog = alertCloseEditing;
                break;
            case Constance.DIALOG_ON_LOGOUT: // logout
                AlertDialog.Builder builderExit = new AlertDialog.Builder(this);
                builderExit.setMessage(getResources().getString(R.string.welcome_logout)).setCancelable(false).setPositiveButton(getResources().getString(R.string.button_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                setAuthorized(false);
                                // needLogin clears the authorized flag itself as well, so the line
                                // above repeats that step.
                                needLogin();
                            }
                        }).setNegativeButton(getResources().getString(R.string.button_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        removeDialog(Constance.DIALOG_ON_LOGOUT);
                    }
                });
                AlertDialog alertCloseExit = builderExit.create();
                dialog = alertCloseExit;
                break;
            default:
                // Ids not listed here go to the framework's default handling.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    public void onBack(View view) {
        onBackPressed();
    }

    /**
     * Works on files in the app's external "draft_photo" directory. It writes a downscaled copy
     * named "600_" + filename next to the original and returns the name of the file to use. It
     * returns the original name unchanged when the image is too small to shrink.
     */
    protected String convertTo600(String filename) throws IOException {
        final File source = new File(getExternalFilesDir("draft_photo"), filename);
        final File target = new File(getExternalFilesDir("draft_photo"), "600_" + filename);
        /**
         * Считаем разрешение оригинального изображения
         */
        BitmapFactory.Options optionsReaded = new BitmapFactory.Options();
        // Decodes only the header, so the width and height are known before any pixels are
        // allocated.
        optionsReaded.inJustDecodeBounds = true;
        InputStream originalStream = new FileInputStream(source);
        BitmapFactory.decodeStream(originalStream, null, optionsReaded);
        originalStream.close();
        Log.d("imagelog", "600 before compress " + optionsReaded.outHeight + "x" + optionsReaded.outWidth);
        int REQUIRED_SHORTERSIZE = 600;
        int sized_width = optionsReaded.outWidth / REQUIRED_SHORTERSIZE;
        int sized_height = optionsReaded.outHeight / REQUIRED_SHORTERSIZE;
        // Example: a 4000x3000 photo gives 4000/600 = 6 and 3000/600 = 5, so the sampling factor
        // is 6. A 1000x800 photo gives 1 and 1, which skips the resize.
        int inSampleSize = Math.max(sized_width, sized_height);

        if (inSampleSize > 1) {
            /**
             * Считываем изображение с максимально возможным сжатием
             */
            InputStream originalStreamReaded = new FileInputStream(source);
            BitmapFactory.Options optionsReadedSized = new BitmapFactory.Options();
            // Makes the decoder read the image at roughly 1/inSampleSize of its size in each
            // dimension.
            optionsReadedSized.inSampleSize = inSampleSize;
            Bitmap readedBitmap = BitmapFactory.decodeStream(originalStreamReaded, null, optionsReadedSized);
            originalStreamReaded.close();
            Log.d("imagelog", "600 before compress and after options " + readedBitmap.getHeight() + "x" + readedBitmap.getWidth());
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(target));
            // The "600_" prefix means ".png" can never start at index 0, so any name containing
            // ".png" is written as PNG. PNG is lossless, so its quality argument of 0 does not
            // reduce quality; all other names are saved as JPEG at quality 100.
            if (target.getName().indexOf(".png") > 0) {
                readedBitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
            } else {
                readedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            }
            Log.d("imagelog", "600 after compress " + readedBitmap.getHeight() + "x" + readedBitmap.getWidth());

            os.flush();
            os.close();
            // Frees the pixel memory right away, since the bitmap has already been written to the
            // stream.
            readedBitmap.recycle();
            return target.getName();
        }
        return filename;
    }

    /**
     * Loads an image from a content URI as a bitmap for the profile picture. Large images are
     * decoded a second time with a sampling factor, worked out the same way as in convertTo600. A
     * failed decode gives an IOException.
     */
    protected Bitmap convertProfileImage(Uri imageUri) throws IOException {
        final int REQUIRED_SHORTERSIZE = 600;
        InputStream originalStream = getContentResolver().openInputStream(imageUri);

        BitmapFactory.Options optionsReadedSized = null;
        Bitmap readedBitmap = null;
        optionsReadedSized = new BitmapFactory.Options();
        optionsReadedSized.inSampleSize = 1;
        // This full-size decode fills outWidth and outHeight, which are used below to choose the
        // sampling factor.
        readedBitmap = BitmapFactory.decodeStream(originalStream, null, optionsReadedSized);

        // openInputStream can return null, so the close is guarded.
        if (originalStream != null)
            originalStream.close();
        /**
         * Считаем разрешение оригинального изображения
         */

        int sized_width = optionsReadedSized.outWidth / REQUIRED_SHORTERSIZE;
        int sized_height = optionsReadedSized.outHeight / REQUIRED_SHORTERSIZE;
        // If the first decode failed, outWidth and outHeight are not filled in. The factor then
        // comes out at most 0 and the resize is skipped.
        int inSampleSize = Math.max(sized_width, sized_height);
        if (inSampleSize > 1) {
            /**
             * Считываем изображение с максимально возможным сжатием
             */
            optionsReadedSized = new BitmapFactory.Options();
            optionsReadedSized.inSampleSize = inSampleSize;
            // The first stream is already used up and closed, so the URI is opened again for the
            // sampled decode.
            originalStream = getContentResolver().openInputStream(imageUri);
            readedBitmap = BitmapFactory.decodeStream(originalStream, null, optionsReadedSized);
            if (originalStream != null)
                originalStream.close();
        }
        // A null bitmap from either decode is reported as an IOException with no message.
        if (readedBitmap != null) {
        } else {
            throw new IOException();
        }
        return readedBitmap;
    }

    /**
     * Every branch returns true, including unknown ids, so the caller treats any item as handled.
     */
    public boolean handleNavigation(int itemId) {
        switch (itemId) {
            case R.id.nav_new_entry:
                clickAddEntry(null);
                return true;
            case R.id.nav_journal:
                // Journal, reports and settings open as web pages, so without a network an error
                // names the section instead. The section name is passed as a format argument to
                // the message.
                if (!isNetworkAvailable()) {
                    showError(getResources().getString(R.string.exception_Offline_mode), getResources().getString(R.string.exception_Section_not_available_in_offline, getResources().getString(R.string.nav_journal)));
                } else {
                    Intent webView = new Intent(getApplicationContext(), WebViewActivity.class);
                    // WebViewActivity reads TARGET_PAGE to choose the page. This activity then
                    // finishes, so Back does not return to it.
                    webView.putExtra("TARGET_PAGE", WebViewActivity.JOURNAL_PAGE);
                    startActivity(webView);
                    finish();
                }
                return true;
            case R.id.nav_reports:
                if (!isNetworkAvailable()) {
                    showError(getResources().getString(R.string.exception_Offline_mode), getResources().getString(R.string.exception_Section_not_available_in_offline, getResources().getString(R.string.nav_reports)));
                } else {
                    Intent webView = new Intent(getApplicationContext(), WebViewActivity.class);
                    webView.putExtra("TARGET_PAGE", WebViewActivity.REPORTS_PAGE);
                    startActivity(webView);
                    finish();
                }
                return true;
            case R.id.nav_my_account:
                Intent welcomeIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
                startActivity(welcomeIntent);
                finish();
                return true;
            case R.id.nav_settings:
                if (!isNetworkAvailable()) {
                    showError(getResources().getString(R.string.exception_Offline_mode), getResources().getString(R.string.exception_Section_not_available_in_offline, getResources().getString(R.string.nav_settings)));
                } else {
                    Intent webView = new Intent(getApplicationContext(), WebViewActivity.class);
                    webView.putExtra("TARGET_PAGE", WebViewActivity.SETTINGS_PAGE);
                    startActivity(webView);
                    finish();
                }
                return true;
            // Logout only asks for confirmation here. The dialog's Yes button performs it.
            case R.id.nav_logout:
                showDialog(Constance.DIALOG_ON_LOGOUT);
                return true;
            default:
                return true;
        }
    }

    public boolean handleNavigation(MenuItem item) {
        return handleNavigation(item.getItemId());
    }

    /**
     * Chooses between three paths. A session whose ustatus is 1 gets the SubscriptionExpired
     * dialog. A pending category refresh runs UpdateCategoriesTask, which continues to department
     * selection when it finishes. Otherwise the stored departments are used directly.
     */
    public void clickAddEntry(final View view) {
        SharedPreferences sp = getSharedPreferences("preferencies", MODE_PRIVATE);
        // Assumes the API and its session are already set. A null session here throws a
        // NullPointerException.
        if (getNotaryActApplication().getApi().getSession().getUstatus() == 1) {
            SubscriptionExpired.newInstance(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // A message with what equal to 1 from the dialog opens WebBrowserActivity for
                    // a result under request code 1. Other values do nothing here.
                    if (msg.what == 1) {
                        Intent webView = new Intent(getApplicationContext(), WebBrowserActivity.class);
                        startActivityForResult(webView, 1);
                    }
                }
            }).show(getSupportFragmentManager(), "subscriptionExpired");
        } else {
            // The flag defaults to false, so a missing preference goes straight to department
            // selection.
            if (sp.getBoolean("CATEGORIES_REQUIRE_UPDATE", false)) {
                //обновить категории и показать выбор департамента
                new UpdateCategoriesTask().execute();
            } else {
                List<Department> departments = getDepartments();
                if (departments.size() > 1) {
                    // Built anew each time, so it lists the departments as they are now.
                    removeDialog(Constance.DIALOG_SELECT_DEPARTMENT);
                    showDialog(Constance.DIALOG_SELECT_DEPARTMENT);
                } else if (departments.size() == 1) {
                    startAddEntry(departments.get(0));
                }
            }
        }
    }

    private List<Department> getDepartments() {
        DbAdapter db = getDbAdapter();
        return db.getAllDepartments();
    }

    /**
     * Passes the department to AddEntryActivity under the "department" extra, which needs
     * Department to be Serializable or Parcelable, and waits for a result under REQUEST_ADD_ENTRY.
     */
    private void startAddEntry(Department department) {
        Intent i = new Intent(this, AddEntryActivity.class);
        i.putExtra("department", department);
        startActivityForResult(i, Constance.REQUEST_ADD_ENTRY);
    }

    /**
     * Downloads data through doFirstStartDownload off the main thread. It then continues the
     * add-entry flow on the main thread, whether or not the download succeeded.
     */
    class UpdateCategoriesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Carries a failure from the background thread to onPostExecute, since the background work
         * cannot show UI.
         */
        private Exception e = null;

        @Override
        protected Void doInBackground(Void... params) {
            // Catches every Exception, so the task never ends abnormally and the outcome is judged
            // only in onPostExecute.
            try {
                NotaryActApi api = getNotaryActApplication().getApi();
                DbAdapter db = getDbAdapter();
                api.doFirstStartDownload(getApplicationContext(), db);
            } catch (Exception e) {
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (e != null) {
                try {
                    // Rethrown only so the catch below can log it. Any failure is treated as going
                    // offline.
                    throw e;
                } catch (Exception e) {
                    Log.e(tag, e + "");
                    getNotaryActApplication().setOnlineStatus(false);
                }
            } else {
                // The refresh flag is cleared only after a successful download, so a failed run is
                // retried on the next clickAddEntry. commit writes synchronously, on the main
                // thread.
                SharedPreferences sp = getSharedPreferences("preferencies", MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                ed.putBoolean("CATEGORIES_REQUIRE_UPDATE", false);
                ed.commit();
            }
            // Uses whatever departments the database now holds, so after a failure the user picks
            // from the existing ones.
            List<Department> departments = getDepartments();
            if (departments.size() > 1) {
                removeDialog(Constance.DIALOG_SELECT_DEPARTMENT);
                showDialog(Constance.DIALOG_SELECT_DEPARTMENT);
                return;
            } else if (departments.size() == 1) {
                startAddEntry(departments.get(0));
            }
            // Not reached when the selection dialog is shown, because of the early return above.
            super.onPostExecute(result);
        }
    }

    private void addActivityToStack() {
        String activityName = getClass().getName();
        activeActivitiesStack.add(activityName);
    }

    private void removeActivityFromStack() {
        String activityName = getClass().getName();
        long now = new Date().getTime();
        // remove(Object) deletes only the first equal name. With two instances of one class, each
        // stop removes one entry.
        activeActivitiesStack.remove(activityName);
        // Stamped on every stop in milliseconds. isNeedReloginAfterInactivity compares it with the
        // current time.
        getNotaryActApplication().setLastTimeActivity(now);
    }

    /**
     * True only when all of these hold: the user is authorized, exactly one activity is in the
     * shared list, a stop time has been recorded, and that stop was more than 3,600,000 ms (one
     * hour) ago. Example: stopped at 10:00 and resumed alone at 11:01 gives true.
     */
    private boolean isNeedReloginAfterInactivity() {
        // Run from onStart or later, the list already includes the current activity, so a size of
        // 1 means it is the only one started.
        return
                isAuthorized()
                        && (activeActivitiesStack.size() - 1) == 0
                        && getNotaryActApplication().getLastTimeActivity() != 0
                        && ((getNotaryActApplication().getLastTimeActivity() + 3600000L) < new Date().getTime());
    }

    /**
     * When the inactivity conditions hold, the login screen is opened for a result.
     */
    protected void checkReloginAfterInactivity() {
        if (isNeedReloginAfterInactivity()) {
            needLogin();
        }
    }

    /**
     * Failure is reported only by a ValidateException thrown from isValid. Otherwise, and for a
     * null entry, the method returns true.
     */
    public boolean validate(Entry entry) throws ValidateException {
        if (entry != null)
            entry.isValid();
        return true;
    }

    /**
     * Adds the failing fields after the localized prefix as "category field" pairs joined by ", ".
     * Example: fields (Address, street) and (Owner, name) give "Address street, Owner name".
     */
    public void showValidationError(ValidateException ve) {
        StringBuilder message = new StringBuilder();
        for (Field field : ve.getFields()) {
            if (message.length() > 0)
                message.append(", ");
            message.append(field.getCategoryIdName());
            message.append(" ");
            message.append(field.getFieldName());
        }
        showError(getResources().getString(R.string.exception_ValidateException) + message.toString());
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if the target is already in the task, the activities above it
     * are closed instead of a second copy being stacked.
     */
    public void clearTopToActivity(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    protected void logi(String message) {
    }

    /**
     * Runs when OnlineLoginTask finds no network. It checks the credentials against locally stored
     * data and finishes the activity with RESULT_OK and type "offline".
     */
    private class OfflineLoginTask extends AsyncTask<String, Void, Void> {
        private Exception exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(Constance.DIALOG_OFFLINE_LOGIN);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Expects exactly two params, login then password, as passed from OnlineLoginTask.
            // Fewer params throw ArrayIndexOutOfBoundsException.
            String login = params[0];
            String password = params[1];
            try {
                // getBytes uses the platform default charset, the same call storePasswordHash
                // receives during online login.
                getNotaryActApplication().offlineLogin(login, password.getBytes());
                getNotaryActApplication().getApi().doOfflineLogin(BaseActivity.this);
                getNotaryActApplication().setOnlineStatus(false);
            } catch (UnauthorizedException e) {
                Log.e(tag, e + "");
                exception = e;
            } catch (ApplicationException e) {
                Log.e(tag, e + "");
                exception = e;
            } catch (NoSharedPreferencesException e) {
                Log.e(tag, e + "");
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissDialog(Constance.DIALOG_OFFLINE_LOGIN);
            // Only a run without a caught exception marks the user authorized and returns the
            // result to the caller.
            if (exception == null) {
                setAuthorized(true);
                Intent i = new Intent();
                i.putExtra("type", "offline");
                setResult(RESULT_OK, i);
                finish();
            } else if (exception instanceof NoSharedPreferencesException) {
                showError(getResources().getString(R.string.exception_NoSharedPreferencesException));
            } else if (exception instanceof UnauthorizedException) {
                showError(getResources().getString(R.string.exception_UnauthorizedException));
            } else if (exception instanceof ApplicationException) {
                showError(getResources().getString(R.string.exception_ApplicationException));
            }
        }
    }

    /**
     * Logs in online. On success it may refresh local data, stores the password hash and account,
     * and sets the online status. Its result leads to the subscription dialog, the EULA screen, a
     * RESULT_OK finish, or the offline fallback.
     */
    protected class OnlineLoginTask extends AsyncTask<Void, Void, Void> {
        private Exception exception = null;
        private String login = null;
        private String password;
        private Context mContext = null;

        /**
         * Keeps the login and password so they can be handed to OfflineLoginTask if the network
         * check fails.
         */
        public OnlineLoginTask(final Context context, final String login, final String password) {
            this.login = login;
            this.password = password;
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(Constance.DIALOG_ONLINE_LOGIN);
        }

        @Override
        protected Void doInBackground(Void... params) {
            NotaryActApi api = getNotaryActApplication().getApi();
            try {
                // Thrown with no network, so onPostExecute falls back to the offline login.
                if (!isNetworkAvailable()) {
                    throw new NetworkException(null);
                }
                // While any entries are stored locally, a login different from the stored one is
                // refused with NotLoginException before any network call.
                if (getDbAdapter().getAllEntries().size() > 0 && !login.equals(getNotaryActApplication().loadLogin())) {
                    throw new NotLoginException();
                }
                api.doLogin(mContext, login, password);
                // Set right after doLogin succeeds, before the data cleanup and the account fetch
                // below.
                setAuthorized(true);

                // Compared before storePasswordHash below, so it still sees the previous login. A
                // new user's fields, categories and departments are cleared, and the tutorial is
                // scheduled again.
                if (!login.equals(getNotaryActApplication().loadLogin())) {
                    getDbAdapter().removeFieldsAll();//чистим филды
                    getDbAdapter().removeCategories();//чистим категории
                    getDbAdapter().removeDepartments(); //чистим департаменты
                    getNotaryActApplication().setShowTutorial(true);
                }
                getNotaryActApplication().storePasswordHash(login, password.getBytes());
                // Fetches the account after login and saves it to the local database, with this
                // activity passed as context.
                Account account = api.doGetAccount();
                getNotaryActApplication().getDbAdapter().save(account, BaseActivity.this);

                // Reached only when every step above succeeded.
                getNotaryActApplication().setOnlineStatus(true);

            } catch (UnauthorizedException e) {
                Log.e(tag, e + "");
                exception = e;
            } catch (NetworkException e) {
                Log.e(tag, e + "");
                exception = e;
            } catch (ApplicationException e) {
                Log.e(tag, e + "");
                exception = e;
            } catch (ErrorApiException e) {
                Log.e(tag, e + "");
                exception = e;
            } catch (NotLoginException e) {
                Log.e(tag, e + "");
                exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissDialog(Constance.DIALOG_ONLINE_LOGIN);
            // A successful run with no session is still shown as an application error.
            if (exception == null) {
                NotaryActApi api = getNotaryActApplication().getApi();
                if (api.getSession() == null) {
                    showError(getResources().getString(R.string.exception_ApplicationException));
                } else {

                    // For ustatus 1 or 2 the SubscriptionExpired dialog decides the next step. The
                    // EULA check below is skipped because of the return.
                    if ((api.getSession().getUstatus() == 1) || (api.getSession().getUstatus() == 2)) {
                        SubscriptionExpired.newInstance(new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // what equal to 1 opens WebBrowserActivity for a result under
                                // request code 1. Any other value finishes the login with type
                                // "online".
                                if (msg.what == 1) {
                                    Intent intent = new Intent(BaseActivity.this, WebBrowserActivity.class);
                                    startActivityForResult(intent, 1);
                                } else {
                                    Intent i = new Intent();
                                    i.putExtra("type", "online");
                                    setResult(RESULT_OK, i);
                                    finish();
                                }
                            }
                        }).show(getSupportFragmentManager(), "subscriptionExpired");
                        return;
                    }
                    // A session with eula equal to 0 opens EulaActivity. This activity is not
                    // finished and no result is set on that path.
                    if (api.getSession().getEula() == 0) {
                        Intent intent = new Intent(BaseActivity.this, EulaActivity.class);
                        startActivity(intent);
                    } else {
                        Intent i = new Intent();
                        i.putExtra("type", "online");
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }
            } else if (exception instanceof NetworkException) {
                // Logs an empty message under the "logintst" tag.
                Log.d("logintst", "");
                // Retries with the same credentials against local data. That task shows its own
                // progress dialog and reports its own errors.
                OfflineLoginTask offlineLoginTask = new OfflineLoginTask();
                offlineLoginTask.execute(login, password);
            } else if (exception instanceof UnauthorizedException) {
                showError(getResources().getString(R.string.exception_UnauthorizedException));
            } else if (exception instanceof NotLoginException) {
                showError(getResources().getString(R.string.exception_NotLoginException));
            } else if (exception instanceof ApplicationException) {
                showError(getResources().getString(R.string.exception_ApplicationException));
            } else if (exception instanceof ErrorApiException) {
                showError(getResources().getString(R.string.exception_ErrorApiException));
            }
        }
    }
}
