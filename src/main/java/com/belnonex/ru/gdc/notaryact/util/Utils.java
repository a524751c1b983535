package com.belnonex.ru.gdc.notaryact.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.belnonex.ru.gdc.notaryact.Constance;
import com.belnonex.ru.gdc.notaryact.fields.FieldView;
import com.belnonex.ru.gdc.notaryact.fields.SelectField;
import com.belnonex.ru.gdc.notaryact.model.Field;

import net.wellenix.android.dlparser.DLParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers for the session id, files and scanned licence data. None of them throws a checked
 * exception; file errors are only logged.
 */
public class Utils {

    /**
     * Title of the ID type option that a scanned licence selects.
     */
    private static final String DRIVER_LICENSE_TITLE = "Driver license";

    public static void saveSessionId(Context context, String sessionId) {
        context.getSharedPreferences(Constance.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(Constance.PREF_SESSION_ID, sessionId).commit();
    }

    /**
     * Returns "" when no session id was saved.
     */
    public static String getSavedSessionId(Context context) {
        return context.getSharedPreferences(Constance.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(Constance.PREF_SESSION_ID, "");
    }

    /**
     * Deletes the files in the directory but keeps .nomedia, so the media scanner keeps ignoring
     * it. A null or missing directory is left alone.
     */
    public static void eraseDirectory(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.getName().equals(".nomedia")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Copies src over dst.
     */
    public static void copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Log.e(Constance.tag, "copyFile " + e);
        }
    }

    /**
     * Creates the directory, or empties it when it exists.
     */
    public static void createOrClearDirectory(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        } else {
            eraseDirectory(directory);
        }
    }

    /**
     * Writes the bitmap as PNG; the bitmap stays usable.
     */
    public static void copyBitmapToFile(Bitmap bitmap, File file) {
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(Constance.tag, "copyBitmapToFile " + e);
        }
    }

    /**
     * Returns the part after the last '/', or "" for null.
     */
    public static String getFileNameFromPathString(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Writes the scanned licence data into the view when its field is one of the Signer fields it
     * covers, and stores the view's value in the field. Views without a field are skipped.
     */
    public static void fillSignerCategoryFields(FieldView fieldView, DLParser.DLResult res) {
        Field field = fieldView.getField();
        if (field == null) {
            return;
        }
        switch (field.getCode()) {
            case "signer_first_name":
                fieldView.setValue(res.firstName);
                break;
            case "signer_last_name":
                fieldView.setValue(res.lastName);
                break;
            case "signer_address":
                fieldView.setValue(StringUtils.generateAddressJson(res.city, res.address, res.zip, res.state));
                break;
            case "signer_id_type":
                ((SelectField) fieldView).selectDriverLicense(DRIVER_LICENSE_TITLE);
                break;
            default:
                return;
        }
        // Stored the way saveUIDataToModel stores it.
        field.setValue(fieldView.getValue());
    }
}
