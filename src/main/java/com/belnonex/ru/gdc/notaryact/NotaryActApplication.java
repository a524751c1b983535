/*
 * Application object that holds state shared by the screens: a database adapter opened at start,
 * the REST API client, flags for authorization, online mode and tutorial display, the last picture
 * field and the last activity time. It stores a salted password hash with the login in the private
 * "preferencies" file and checks later offline logins against it. Its startup installs a crash
 * handler that writes to crash.log and puts .nomedia markers in the draft photo directories.
 */
package com.belnonex.ru.gdc.notaryact;

import android.content.SharedPreferences;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.dao.DbAdapter;
import com.belnonex.ru.gdc.notaryact.exception.ApplicationException;
import com.belnonex.ru.gdc.notaryact.exception.NoSharedPreferencesException;
import com.belnonex.ru.gdc.notaryact.exception.UnauthorizedException;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.util.HashUtils;

import java.io.File;
import java.io.IOException;

public class NotaryActApplication extends MultiDexApplication {

    /** Database adapter. */
    private DbAdapter dbAdapter;

    /** Application singleton instance. */
    private static NotaryActApplication notaryActApplication;

    /** Authorized indicator. */
    private boolean authorized = false;

    /** Online/offline indicator. */
    private boolean onlineStatus = false;

    /**
     * Plain holder, read and written only through the accessors below within this class.
     */
    protected Field lastCalledPictureField;

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public boolean isOnlineStatus() {
        return onlineStatus;
    }

    public void setOnlineStatus(boolean onlineStatus) {
        this.onlineStatus = onlineStatus;
    }

    /** NotaryAct REST API. */
    private NotaryActApi api = null;

    /** Last time application activity. */
    private long lastTimeActivity = 0L;

    /** Show tutorial indicator. */
    private boolean showTutorial = false;

    public boolean isShowTutorial() {
        return showTutorial;
    }

    public void setShowTutorial(boolean showTutorial) {
        this.showTutorial = showTutorial;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        // Uncaught exceptions on threads without their own handler go to the custom handler, with
        // crash.log in the internal files directory.
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(new File(getFilesDir(), "crash.log")));
        // Only the first instance created is kept as the static singleton returned by
        // getNotaryActApplication.
        if (notaryActApplication == null) {
            notaryActApplication = this;
        }
        // The adapter is opened once here and held in this field for callers of getDbAdapter.
        dbAdapter = new DbAdapter(this);
        dbAdapter.open();
        api = new NotaryActApi(this);
        try {

            // getExternalFilesDir returns null when external storage is unavailable, and then the
            // marker is skipped; an empty .nomedia file keeps the media scanner from indexing
            // draft photos.
            File draftPhotoFile = getExternalFilesDir("draft_photo");
            if (draftPhotoFile != null) {
                draftPhotoFile = new File(draftPhotoFile, ".nomedia");
                if (!draftPhotoFile.exists())
                    draftPhotoFile.createNewFile();
            }

            File draftSmallPhotoFile = getExternalFilesDir("draft_small_photo");
            if (draftSmallPhotoFile != null) {
                draftSmallPhotoFile = new File(draftSmallPhotoFile, ".nomedia");
                if (!draftSmallPhotoFile.exists())
                    draftSmallPhotoFile.createNewFile();
            }
        } catch (IOException e) {
            // A failure to create a marker is only printed, and startup continues.
            e.printStackTrace();
        }
    }

    public static NotaryActApplication getNotaryActApplication() {
        return notaryActApplication;
    }

    public DbAdapter getDbAdapter() {
        return dbAdapter;
    }

    public NotaryActApi getApi() {
        return api;
    }

    public void storePasswordHash(String login, byte[] password)
            throws ApplicationException {
        // A fresh salt from the nanosecond clock on each call gives different hashes for the same
        // password, so the salt is saved with the hash for offlineLogin to recompute it.
        String salt = "" + System.nanoTime();
        String pwdHash = HashUtils.generateHash(password, salt);
        SharedPreferences sp = getSharedPreferences("preferencies", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("salt", salt);
        editor.putString("login", login);
        editor.putString("pwdHash", pwdHash);
        // commit writes synchronously, so the stored values are on disk when this returns.
        editor.commit();
    }

    public String loadLogin() {
        SharedPreferences sp = getSharedPreferences("preferencies", MODE_PRIVATE);
        String savedLogin = sp.getString("login", "");
        return savedLogin;
    }

    /**
     * Throws NoSharedPreferencesException when no salt or hash has been stored, and
     * UnauthorizedException when the hash of the entered password with the saved salt, or the
     * login, differs from what storePasswordHash saved; returning normally means the offline login
     * succeeded.
     */
    public void offlineLogin(String login, byte[] password)
            throws UnauthorizedException, ApplicationException,
            NoSharedPreferencesException {
        SharedPreferences sp = getSharedPreferences("preferencies", MODE_PRIVATE);
        boolean containsSalt = sp.contains("salt");
        if (!containsSalt) {
            throw new NoSharedPreferencesException(
                    "salt key is missing in shared preferences, probably you don't have any auth info saved yet");
        }
        boolean containsHash = sp.contains("pwdHash");
        if (!containsHash) {
            throw new NoSharedPreferencesException(
                    "pwdHash key is missing in shared preferences, probably you don't have any auth info saved yet");
        }
        String savedSalt = sp.getString("salt", null);
        String pwdHash = sp.getString("pwdHash", null);
        String enteredPasswordHash = HashUtils.generateHash(password, savedSalt);
        String savedLogin = sp.getString("login", "");
        // The stored hash is trimmed before comparison and the computed one is not; the login must
        // match exactly, case included.
        if (!pwdHash.trim().equals(enteredPasswordHash)
                || !savedLogin.equals(login)) {
            throw new UnauthorizedException(
                    "Entered password hash differs from saved password hash");
        }
    }

    public Field getLastCalledPictureField() {
        return lastCalledPictureField;
    }

    public void setLastCalledPictureField(Field lastCalledPictureField) {
        this.lastCalledPictureField = lastCalledPictureField;
    }

    public long getLastTimeActivity() {
        return lastTimeActivity;
    }

    public void setLastTimeActivity(long lastActivity) {
        lastTimeActivity = lastActivity;
    }

}
