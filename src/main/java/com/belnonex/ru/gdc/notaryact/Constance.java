/*
 * Central store of app-wide constants, with no behaviour of its own. It holds server endpoints,
 * preference and intent-extra keys, and integer IDs for dialogs, activity requests and results. It
 * also holds account status codes, web-view paths, photo file and folder names, form field codes
 * and shared date formats. Other classes read these values directly. For example,
 * `CustomExceptionHandler` logs under `tag`, and `EulaActivity` and `ForgotPasswordActivity` use
 * the login-type and guest-credential values.
 */
package com.belnonex.ru.gdc.notaryact;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Constance {

    /**
     * The three endpoint strings are written out separately rather than built from one another, so
     * changing the domain means editing all three. `API_BASE_DIR` is `API_DOMAIN` plus "ws/", and
     * `API_BASE_URL` is `API_BASE_DIR` plus "index.php".
     */
    public static final String API_DOMAIN = "https://admin.service.example/";

    public static final String API_BASE_DIR = "https://admin.service.example/ws/";

    public static final String API_BASE_URL = "https://admin.service.example/ws/index.php";

    /**
     * Log tag used when writing to the Android log, for example by `CustomExceptionHandler`.
     */
    public static final String tag = "notaryAct";

    /**
     * Name of the shared-preferences file, followed by the keys of the values stored in it.
     */
    public static final String PREFS_NAME = "preferencies";
    public static final String LOGIN = "login";
    public static final String PASSWORD_HASH = "pwdHash";
    public static final String SALT = "salt";

    public static final String SESSION_GUID = "sessionguidsessionguidsessionguid";

    public static final String PREF_SESSION_ID = "PREF_SESSION_ID";

    /**
     * Dialog IDs, request codes and result codes in this class are all distinct numbers between 1
     * and 43, plus 99. Keep any new code unique so that `onCreateDialog` and `onActivityResult`
     * switches cannot confuse two meanings.
     */
    public static final int DIALOG_PROGRESS_OCR = 12;
    public static final int DIALOG_PROGRESS = 21;
    public static final int DIALOG_VERIFY_ZIP = 22;
    public static final int DIALOG_ON_EXIT_ADD = 23;
    public static final int DIALOG_CREATE_ACCOUNT = 24;
    public static final int DIALOG_OFFLINE_LOGIN = 25;
    public static final int DIALOG_ONLINE_LOGIN = 26;
    public static final int DIALOG_IMAGE_PROGRESS = 27;
    public static final int DIALOG_ERROR = 29;
    public static final int DIALOG_LOCATION_LISTENING = 30;
    public static final int DIALOG_IMAGE_RECOGNIZE = 31;
    public static final int DIALOG_IMAGE_RECOGNIZE_ERROR = 32;
    public static final int DIALOG_ON_EXIT_APP = 33;
    public static final int DIALOG_PROGRESS_UPLOAD_ENTRY = 34;
    public static final int DIALOG_ON_SAVE_ADD = 35;
    public static final int DIALOG_REMOVE_CATEGORY = 37;
    public static final int DIALOG_ON_LOGOUT = 38;
    public static final int DIALOG_FOR_RESEND_AFTERLOGIN = 39;

    /**
     * Result code that a finished activity can return to its caller.
     */
    public static final int RESULT_REMOVE = 28;

    /**
     * `ListEntriesActivity` uses this code when it starts `LoginActivity` for a result and checks
     * it again in `onActivityResult`.
     */
    public static final int REQUEST_CODE_NEED_LOGIN = 11;
    public static final int REQUEST_ADD_ENTRY = 36;
    public static final int REQUEST_PHOTO_VIEW = 40;

    public static final int REQUEST_CATEGORY_EDIT_ID = 17;
    public static final int REQUEST_PHOTO_ID = 16;

    public static final int REQUEST_CODE_ADDRESS = 20;
    public static final int NOTIFY_NETWORK_CONNECT = 19;

    /**
     * Intent extra key whose value is either `LOGIN_ONLINE` or `LOGIN_OFFLINE`. `EulaActivity`
     * puts `LOGIN_ONLINE` here when it opens `WelcomeActivity`.
     */
    public static final String LOGIN_TYPE = "type";

    public static final String LOGIN_ONLINE = "online";
    public static final String LOGIN_OFFLINE = "offline";

    /**
     * Account status codes: trial is -1, active is 0, cancelled is 1 and past due is 2.
     */
    public static final int account_active = 0;
    public static final int ACCOUNT_TRIAL = -1;
    public static final int ACCOUNT_CANCELLED = 1;
    public static final int ACCOUNT_PAST_DUE = 2;

    public static final String WEB_REACTIVATION_ERROR_PAGE = "https://www.service.example/reactivation-error";
    public static final String WEB_VIEW_DOMAIN = "login.service.example";
    public static final String WEB_VIEW_PROTOCOL = "https://";
    /**
     * Built by concatenating the protocol and the domain. The path constants below each start with
     * a slash, so `WEB_VIEW_URL` plus `WEB_VIEW_REPORTS_PATH` gives the protocol, the domain and
     * then "/report.html".
     */
    public static final String WEB_VIEW_URL = WEB_VIEW_PROTOCOL + WEB_VIEW_DOMAIN;
    public static final String WEB_VIEW_JOURNAL_PATH = "/index.html";
    public static final String WEB_VIEW_REPORTS_PATH = "/report.html";
    public static final String WEB_VIEW_SETTINGS_PATH = "/settings.html";

    /**
     * These two are not final, so code can reassign them at run time. `ForgotPasswordActivity`
     * logs in with them before it requests a password reset.
     */
    public static String guest_email = "_guest";
    public static String guest_password = "";

    public static final int REQUEST_CODE_SIGN = 13;
    public static final int RESULT_SIGN_RECREATE = 14;
    public static final int RESULT_SIGN_CREATED = 15;
    public static final int DIALOG_SELECT_DEPARTMENT = 18;
    public static final int SCAN_ACTIVITY_CODE = 1;
    public static final int CAMERA_REQUEST_CODE = 41;
    public static final int GALLERY_REQUEST_CODE = 42;
    public static final int PERMISSION_REQUEST_CODE = 43;
    public static final int MY_REQUEST_CAMERA = 99;

    public static final String FIRSTSTART_BUTTON = "FIRSTSTART_BUTTON";

    /**
     * File name placed in a folder to tell Android's media scanner not to index the images in it.
     */
    public static final String PHOTO_NOMEDIA = ".nomedia";

    public static final String PHOTO_ID_PNG = "notaryact_photo.png";
    public static final String PHOTO_ID_JPG = "notaryact_photo.jpg";

    /**
     * Suffix for preview images, followed by the names of the photo folders for full-size and
     * small images, each with a draft variant.
     */
    public static final String PHOTO_POSTVIEW = "_postview.jpg";
    public static final String PHOTO_FOLDER = "photo";
    public static final String SMALL_PHOTO_FOLDER = "small_photo";
    public static final String DRAFT_SMALL_PHOTO_FOLDER = "draft_small_photo";
    public static final String DRAFT_PHOTO_FOLDER = "draft_photo";

    /**
     * Prefix used to build names that mark items not yet uploaded.
     */
    public static final String NOT_UPLOADED = "not_uploaded_";

    public static final int MAX_IMAGE_WIDTH = 600; //px

    /**
     * Codes of the address and location form fields; the prefix is part of each stored value.
     */
    public static final String FIELD_CODE_ADDRESS = "FIELD_CODE_address";
    public static final String FIELD_CODE_CITY = "FIELD_CODE_city";
    public static final String FIELD_CODE_STATE = "FIELD_CODE_state";
    public static final String FIELD_CODE_ZIP = "FIELD_CODE_zip";
    public static final String FIELD_CODE_latitude = "FIELD_CODE_latitude";
    public static final String FIELD_CODE_longitude = "FIELD_CODE_longitude";
    public static final String FIELD_CODE_radius = "FIELD_CODE_radius";

    /**
     * `SimpleDateFormat` is not thread-safe, so each of these shared instances must be used from
     * only one thread at a time. `Locale.ENGLISH` keeps the month digits and the AM/PM marker
     * independent of the device language. For example, 2:30 PM prints as "02:30 PM" with the
     * 12-hour pattern and "14:30:00" with the 24-hour one.
     */
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
    public final static SimpleDateFormat TIME_12H_FORMAT = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
    public final static SimpleDateFormat TIME_24H_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    public final static SimpleDateFormat DATETIME_12H_FORMAT = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.ENGLISH);
    public final static SimpleDateFormat DATETIME_24H_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);

    /**
     * 60 * 60 * 1000 = 3,600,000 ms. The product fits in an int before it is widened to long, so
     * it does not overflow.
     */
    public static final long DELTA_ACTIVITY = 60 * 60 * 1000; //1 hour

    /**
     * Intent action string for the broadcast sent after an entry is sent; it includes the package
     * name to keep it unique.
     */
    public static final String BROADCAST_ENTRY_SENT = "com.belnonex.ru.gdc.notaryact.BROADCAST_ENTRY_SENT";

    /**
     * Keys for the ID-scan settings, a flag that categories need refreshing, and an intent extra
     * carrying the session.
     */
    public static final String IDSCAN_PARSING_KEY = "IDSCAN_PARSING_KEY";
    public static final String IDSCAN_SCANNING_KEY = "IDSCAN_SCANNING_KEY";

    public static final String CATEGORIES_REQUIRE_UPDATE = "CATEGORIES_REQUIRE_UPDATE";

    public static final String EXTRA_SESSION_KEY = "EXTRA_SESSION_KEY";

    /**
     * Preference keys: one forces a categories refresh, the other keeps the camera file URI used
     * for the profile image.
     */
    public static final String PREF_FORCE_CATEGORIES_UPDATE = "PREF_FORCE_CATEGORIES_UPDATE";
    public static final String PROFILE_IMAGE_CAMERA_FILE_URI_KEY = "PROFILE_IMAGE_CAMERA_FILE_URI_KEY";

    /**
     * Codes of special fields
     */
    public final static List<String> SPECIAL_FIELDS = Arrays.asList(new String[]{"signer_last_name", "signer_first_name", "notarial_act_type", "notarial_act_date", "comments", "notarial_act_tz", "notrial_act_type" });

}
