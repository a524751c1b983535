/*
 * Keeps at most one draft entry. It saves the draft to the database with its images, removes it,
 * or on completion moves its photo files into the main folders. Draft photos live in the external
 * "draft_photo" and "draft_small_photo" directories, and the database rows for the draft and its
 * images are cleared and written together.
 */
package com.belnonex.ru.gdc.notaryact.util;

import android.content.Context;

import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.dao.DbAdapter;
import com.belnonex.ru.gdc.notaryact.model.Department;
import com.belnonex.ru.gdc.notaryact.model.DraftEntrySql;
import com.belnonex.ru.gdc.notaryact.model.DraftImageSql;
import com.belnonex.ru.gdc.notaryact.model.Entry;

import java.io.File;
import java.util.List;

import org.json.JSONException;

public class DraftUtils {

    /**
     * Old draft rows are cleared first, so only the new draft remains. The entry is then stored as
     * the "act" object of the generated JSON.
     */
    public static void saveDraftEntry(NotaryActApi api, DbAdapter dbAdapter, Entry entry, Department department)
            throws JSONException {

        dbAdapter.clearAllDraftEntries();
        String entryText = api.generateResultJSON(entry, department.getDepartmentId()).getJSONObject("act").toString();
        DraftEntrySql entryWrapper = new DraftEntrySql();
        entryWrapper.setDraftValue(entryText);
        // A result of -1 or less counts as a failed save, in which case the previous draft image
        // rows are left untouched.
        long entrySqlId = dbAdapter.save(entryWrapper);
        if (entrySqlId > -1) {
            dbAdapter.clearAllDraftImages();
            // The image rows are built with the new row id, so each one points at the draft just
            // saved.
            List<DraftImageSql> allEntryImages = api.generateDraftImagesList(entry, entrySqlId);
            for (DraftImageSql imageWrapper : allEntryImages) {
                dbAdapter.save(imageWrapper);
            }
        }
    }

    /**
     * Removes both the database rows and the photo files. Either helper can also be called on its
     * own.
     */
    public static void cancelDraft(Context context, DbAdapter adapter) {
        clearDraftEntryFromDatabase(adapter);
        clearDraftEntryImagesFolder(context);
    }

    public static void clearDraftEntryFromDatabase(DbAdapter dbAdapter) {
        dbAdapter.clearAllDraftEntries();
        dbAdapter.clearAllDraftImages();
    }

    public static void clearDraftEntryImagesFolder(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, so each folder is
        // checked before it is erased.
        File draftPhotosDir = context.getExternalFilesDir("draft_photo");
        if (draftPhotosDir != null && draftPhotosDir.exists() && draftPhotosDir.isDirectory()) {
            Utils.eraseDirectory(draftPhotosDir);
        }
        File draftSmallPhotosDir = context.getExternalFilesDir("draft_small_photo");
        if (draftSmallPhotosDir != null && draftSmallPhotosDir.exists() && draftSmallPhotosDir.isDirectory()) {
            Utils.eraseDirectory(draftSmallPhotosDir);
        }
    }

    public static void moveDraftImagesToMainFolder(Context context) {
        File draftPhotosDir = context.getExternalFilesDir("draft_photo");
        if (draftPhotosDir != null && draftPhotosDir.exists() && draftPhotosDir.isDirectory()) {
            // Each file is copied into "photo" under the same name, then the draft folder is
            // erased. Copying comes first so the photos are not lost.
            for (File draftPhoto : draftPhotosDir.listFiles()) {
                File destination = new File(context.getExternalFilesDir("photo"), draftPhoto.getName());
                Utils.copyFile(draftPhoto, destination);
            }
            Utils.eraseDirectory(draftPhotosDir);
        }
        File draftSmallPhotosDir = context.getExternalFilesDir("draft_small_photo");

        if (draftSmallPhotosDir != null && draftSmallPhotosDir.exists() && draftSmallPhotosDir.isDirectory()) {
            for (File draftSmallPhoto : draftSmallPhotosDir.listFiles()) {
                Utils.copyFile(draftSmallPhoto,
                        new File(context.getExternalFilesDir("small_photo"), draftSmallPhoto.getName()));
            }
            Utils.eraseDirectory(draftSmallPhotosDir);
        }


    }

}
