/*
 * Base screen for editing an entry. It finds categories, fields and field views by UUID, always
 * two levels deep. It opens child screens for address, location, signature and photo, and writes
 * their results back into the entry model. ConvertPhotoAsyncTask saves a downscaled copy of each
 * new image and puts the image's file name into the picture field held by the application object.
 * RecognizePictureIdAsyncTask sends a scanned document and its ID type to the API and copies the
 * returned values into matching fields. Subclasses supply the entry, the field views,
 * saveUIDataToModel and updateUI, which the shared flows here call back into.
 */
package com.belnonex.ru.gdc.notaryact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.belnonex.ru.gdc.notaryact.api.NotaryActApi;
import com.belnonex.ru.gdc.notaryact.exception.ErrorApiException;
import com.belnonex.ru.gdc.notaryact.exception.NetworkException;
import com.belnonex.ru.gdc.notaryact.exception.UnauthorizedException;
import com.belnonex.ru.gdc.notaryact.fields.CategoryView;
import com.belnonex.ru.gdc.notaryact.fields.FieldTypes;
import com.belnonex.ru.gdc.notaryact.fields.FieldView;
import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Entry;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All lookups here return null until a subclass sets entry.
 */
public abstract class AddEntryBaseActivity extends BaseActivity {


    /**
     * Root of the model that every UUID lookup walks. While it is null, all getters below return
     * null. onDestroy resets it to null.
     */
    protected Entry entry = null;

    /**
     * Static, so one value is shared by every instance of every subclass. setsFilePath sets it
     * together with CurrentUri and sFilePath.
     */
    public static File CurrentFile;

    public static Uri CurrentUri;

    /**
     * Holds the last path given to setsFilePath, even when that path is empty.
     */
    public static String sFilePath = "";

    @Override
    protected void onStart() {
        super.onStart();
        logi("onStart " + getClass().getName());
        if (!isAuthorized()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The model is dropped so it is not held after the activity is gone.
        entry = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveUIDataToModel();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Constance.DIALOG_IMAGE_RECOGNIZE_ERROR:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.exception_RecognizeNotExistDocumentIdType))
                        .setCancelable(false)
                        .setNeutralButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // removeDialog, rather than a plain dismiss, drops the cached
                                // dialog, so onCreateDialog builds a new one the next time the
                                // error is shown.
                                removeDialog(Constance.DIALOG_IMAGE_RECOGNIZE_ERROR);
                            }
                        });
                return builder.create();

            default:
                return super.onCreateDialog(id);
        }
    }


    /**
     * Called with a field's UUID after that field's value changes in the model, so the subclass
     * can refresh the matching view.
     */
    public abstract void updateUI(UUID uuid);

    /**
     * Функция для получения категории по её идентификатору
     *
     * @param categoryId - идентификатор категории
     * @return - категория с заданным categoryId
     */
    public abstract Category getCategoryByCategoryId(long categoryId);

    /**
     * Запуск распознавания отсканированного документа
     */
    public void clickRecognizePictureId(View view) {

        // The button's tag must be a field UUID. Any other tag, or a null view, does nothing.
        if (view != null) {
            Object tag = view.getTag();

            if (tag instanceof UUID) {

                // The application's online flag and a live network are both required. If either is
                // missing, an offline error is shown and no task starts.
                if (getNotaryActApplication().isOnlineStatus() && isNetworkAvailable()) {

                    // The field object is passed, not its value. The task reads the value in the
                    // background, after onPreExecute has saved the screen into the model.
                    Field field = getFieldByUUID((UUID) tag);
                    new RecognizePictureIdAsyncTask().execute(field);
                } else {
                    showError(getResources().getString(R.string.exception_Offline_mode),
                            getResources().getString(R.string.exception_Application_is_now_in_offline));
                }
            }
        }
    }


    /**
     * Функция для перехода на Активити, позволяющее вручную задать адрес
     */
    public void clickEditAddress(View view) {
        // Focus moves to the tapped view before the child screen opens.
        if (view != null) {
            view.setFocusable(true);
            view.requestFocusFromTouch();
        }
        // The address and location screens share the same launch path and differ only in the
        // activity class.
        clickEditAddressLocation(view, AddEntryAddressActivity.class);
    }

    /**
     * Функция для перехода на Активити, позволяющее вручную задать местонахождение
     */
    public void clickEditLocation(View view) {
        if (view != null) {
            view.setFocusable(true);
            view.requestFocusFromTouch();
        }
        clickEditAddressLocation(view, AddEntryLocationActivity.class);
    }

    /**
     * Функция для перехода на Активити, позволяющее вручную задать Адрес/ Местонахождение
     *
     * @param cls  - Указывает на то Активити, которое стоит вызывать после нажатия на кнопку
     */
    private void clickEditAddressLocation(View view, Class<? extends Activity> cls) {
        if (view != null) {
            view.setFocusable(true);
            view.requestFocusFromTouch();
        }
        if (view != null) {
            // Only a UUID tag starts the child screen; anything else is ignored.
            Object tag = view.getTag();
            Log.d("notaryAct", "View tag " + view.getTag());

            if (tag instanceof UUID) {
                UUID value = (UUID) tag;
                Log.d("notaryAct", "UUID tag " + value.toString());

                // The field goes to the child screen as a serializable extra named field. Both the
                // address and location screens answer with REQUEST_CODE_ADDRESS, so
                // onActivityResult handles their results the same way.
                Field field = getFieldByUUID(value);

                //for debug
                Log.d("notaryAct", "field name: " + field.getFieldName() + ", value: " + field.getValue());

                Intent intent = new Intent(this, cls);
                intent.putExtra("field", field);
                startActivityForResult(intent, Constance.REQUEST_CODE_ADDRESS);
            }
        }
    }

    /**
     * Задание пути к текущему файлу
     */
    public void setsFilePath(String _sFilePath) {

        // The file and the URI are cleared first, so an empty path leaves both null. A path such
        // as /x/a.jpg gives a File and a file URI for it.
        sFilePath = _sFilePath;

        CurrentFile = null;
        CurrentUri = null;

        if (!sFilePath.equalsIgnoreCase("")) {

            CurrentFile = new File(sFilePath);

            CurrentUri = Uri.fromFile(CurrentFile);

        }
    }


    /**
     * Запуск фоторегистрации
     */
    public void clickMakePhoto(View view) {
        if (view != null) {
            view.setFocusable(true);
            view.requestFocusFromTouch();
        }
        if (view != null) {
            Object tag = view.getTag();
            if (tag instanceof UUID) {
                Field field = getFieldByUUID((UUID) tag);
                // The field is stored in the application object because the result comes back
                // through onActivityResult and a new task, which have no other link to the tapped
                // field. There is one slot, so a second tap replaces the first field. The field is
                // stored even for types that open nothing below.
                getNotaryActApplication().setLastCalledPictureField(field);
                // Only signature and picture fields start a child screen; other types fall through
                // and nothing opens.
                switch (field.getType()) {
                    case FieldTypes.SIGNATURE_FIELD:
                        // Each capture gets a fresh random name with the not_uploaded_ prefix,
                        // using png for signatures and jpg for photos. The child screen receives
                        // the full path as the output extra and is expected to hand it back under
                        // the same key.
                        String signatureName = "not_uploaded_" + UUID.randomUUID().toString() + ".png";
                        // This is the app's external draft_photo folder, the same one getMediaPath
                        // returns.
                        File signaturePhotoDirectory = getExternalFilesDir("draft_photo");
                        String signaturePhotoPath = new File(signaturePhotoDirectory, signatureName).getAbsolutePath();
                        Intent signatureIntent = new Intent(this, SignatureActivity.class);
                        signatureIntent.putExtra("output", signaturePhotoPath);
                        startActivityForResult(signatureIntent, Constance.REQUEST_CODE_SIGN);
                        break;
                    case FieldTypes.PICTURE_FIELD:
                        File mediaDir = getExternalFilesDir("draft_photo");
                        String photoName = "not_uploaded_" + UUID.randomUUID().toString() + ".jpg";
                        String strFilename = new File(mediaDir, photoName).getAbsolutePath();

                        Intent photoIntent = new Intent(this, PhotoActivity.class);
                        photoIntent.putExtra("output", strFilename);
                        startActivityForResult(photoIntent, Constance.REQUEST_PHOTO_ID);
                        break;
                }
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Signature and photo results take the same path: the returned file is downscaled and its
        // name is written into the last called picture field. A cancelled result, or one without
        // output, leaves the field unchanged.
        switch (requestCode) {
            case Constance.REQUEST_CODE_SIGN:
                if (resultCode == RESULT_OK && data != null && data.hasExtra("output")) {
                    String uriPath = data.getStringExtra("output");
                    new ConvertPhotoAsyncTask().execute(uriPath);
                }
                break;
            case Constance.REQUEST_PHOTO_ID:
                if (resultCode == RESULT_OK && data != null && data.hasExtra("output")) {
                    String strFilename = data.getStringExtra("output");
                    new ConvertPhotoAsyncTask().execute(strFilename);
                }
                break;
            case Constance.REQUEST_CODE_ADDRESS:
                // The returned field is a deserialized copy. The live field is found again by
                // UUID, only its value is copied across, and the view is refreshed.
                if (resultCode == RESULT_OK && data.hasExtra("field")) {
                    Field resultField = (Field) data.getSerializableExtra("field");
                    if (resultField != null) {
                        Field field = getFieldByUUID(resultField.getUuid());
                        if (field != null) {
                            field.setValue(resultField.getValue());
                            updateUI(field.getUuid());
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The base class sees every result after this class has handled it, whatever the request
        // code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This is where new photos and signatures are written before they are shrunk.
     */
    protected String getMediaPath() {
        return getExternalFilesDir("draft_photo").getAbsolutePath();
    }

    /**
     * Функция для получения Категории по uuid
     */
    public Category getCategoryByUUID(UUID uuid) {
        // The search goes two levels deep: each top category, then the direct subcategories of
        // multiply categories only. Subcategories of other categories are never searched. The
        // first match in list order wins.
        if (entry != null && entry.getCategories() != null) {
            for (Category category : entry.getCategories()) {
                if (uuid.equals(category.getUuid())) {
                    return category;
                }
                if (category.isMultiply() && category.getCategories() != null) {
                    for (Category sub_category : category.getCategories()) {
                        if (uuid.equals(sub_category.getUuid())) {
                            return sub_category;
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Функция для получения Категории поля
     */
    public Category getCategoryByFieldUUID(UUID fieldUUID) {
        // Returns the innermost category holding the field. For a field inside subcategory S of
        // multiply category P, this returns S, not P.
        if (entry != null && entry.getCategories() != null) {
            for (Category category : entry.getCategories()) {

                Category retCategory = getCategoryByFieldUUIDFromCategory(fieldUUID, category);

                if (retCategory != null) {
                    return retCategory;
                }
            }
        }
        return null;
    }


    /**
     * Функция для получения Категории поля
     */
    protected Category getCategoryByFieldUUIDFromCategory(UUID fieldUUID, final Category category) {
        // The category's own fields are checked before its subcategories.
        if (category.getFields() != null) {
            for (Field field : category.getFields()) {
                if (fieldUUID.equals(field.getUuid())) {
                    return category;
                }
            }
        }
        // Subcategories are searched only when the category is multiply, and only one level down.
        if (category.isMultiply() && category.getCategories() != null) {
            for (Category sub_category : category.getCategories()) {
                if (sub_category.getFields() != null) {
                    for (Field field : sub_category.getFields()) {
                        if (fieldUUID.equals(field.getUuid())) {
                            return sub_category;
                        }
                    }
                }
            }
        }
        return null;
    }


    /**
     * Функция для получения Поля по UUID
     */
    public Field getFieldByUUID(UUID uuid) {
        // Uses the same two-level rule as the category lookups. The result is null when entry is
        // unset or the UUID is not found.
        if (entry != null && entry.getCategories() != null) {
            for (Category category : entry.getCategories()) {

                Field field = getFieldByUUIDFromCategory(uuid, category);

                if (field != null) {
                    return field;
                }

            }
        }
        return null;
    }

    /**
     * The recognition task uses this to find the views to refresh. A null result is tolerated,
     * because UpdateFieldViewRunnable ignores a null view.
     */
    public abstract FieldView getFieldViewByUUID(UUID uuid);

    /**
     * Функция для получения FieldView по UUID поля
     *
     * @param uuid
     * @return - FieldView с заданным uuid
     */
    protected FieldView getFieldViewByUUIDFromCategory(UUID uuid, CategoryView categoryView) {
        // A CategoryView is itself a FieldView, so nested category views are found inside the
        // field view list. Each view is matched before its children are searched, and nesting is
        // followed only one level down.
        if (categoryView != null && categoryView.getFieldViews() != null) {
            for (FieldView fieldView : categoryView.getFieldViews()) {
                if (fieldView.getField() != null && uuid.equals(fieldView.getField().getUuid())) {
                    return fieldView;
                }

                if (fieldView instanceof CategoryView) {
                    CategoryView subCategoryView = (CategoryView) fieldView;
                    if (subCategoryView.getFieldViews() != null) {
                        for (FieldView subFieldView : subCategoryView.getFieldViews()) {
                            if (subFieldView.getField() != null && uuid.equals(subFieldView.getField().getUuid())) {
                                return subFieldView;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Функция для получения Поля по UUID
     */
    protected Field getFieldByUUIDFromCategory(UUID uuid, Category category) {
        // The category's own fields are searched first, then the fields of its subcategories if it
        // is multiply.
        if (category.getFields() != null) {
            for (Field field : category.getFields()) {
                if (uuid.equals(field.getUuid())) {
                    return field;
                }
            }
        }

        if (category.isMultiply() && category.getCategories() != null) {
            for (Category sub_category : category.getCategories()) {
                if (sub_category.getFields() != null) {
                    for (Field field : sub_category.getFields()) {
                        if (uuid.equals(field.getUuid())) {
                            return field;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Функция для сохранения данных из View в модель
     */
    protected abstract void saveUIDataToModel();


    /**
     * Асинхронный класс для изменения размера фотоснимка
     */
    class ConvertPhotoAsyncTask extends AsyncTask<String, Void, Void> {

        /**
         * The full-size image, set in the background and read in onPostExecute. Its name becomes
         * the field value, and the small copy uses the same name in draft_small_photo, so one name
         * finds both files.
         */
        private File photoNewFile = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up until onPostExecute removes it.
            showDialog(Constance.DIALOG_IMAGE_PROGRESS);
        }

        @Override
        protected Void doInBackground(String... param) {
            String uriPath = param[0];
            photoNewFile = new File(uriPath);
            File out = new File(getExternalFilesDir("draft_small_photo"), photoNewFile.getName());
            // An existing small copy is kept as it is. The field still gets the name in
            // onPostExecute.
            if (!out.exists()) {
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass reads only the image size, without decoding pixels, to choose
                    // a sample size.
                    opts.inJustDecodeBounds = true;
                    FileInputStream in = new FileInputStream(photoNewFile);
                    BitmapFactory.decodeStream(in, null, opts);
                    in.close();
                    // Uses integer division by 800 on each side and keeps the larger result. For
                    // example, 3264x2448 gives max(4, 3) = 4, so the image decodes at about
                    // 816x612. An image under 800 on both sides gives 0, which decodes at full
                    // size.
                    int scale = Math.max(opts.outWidth / 800,
                            opts.outHeight / 800);
                    BitmapFactory.Options opts2 = new BitmapFactory.Options();
                    opts2.inSampleSize = scale;
                    in = new FileInputStream(photoNewFile);
                    Bitmap bitmap = BitmapFactory.decodeStream(in, null,
                            opts2);
                    in.close();

                    Log.d("imagelog", "convert image atask before compress and after scale" + bitmap.getHeight() + "x" + bitmap.getWidth());

                    final int newCompressedSize = 0;
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(out));
                    // PNG is lossless, so the quality argument has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, newCompressedSize,
                            bufferedOutputStream);
                    Log.d("imagelog", "convert image atask before compress " + bitmap.getHeight() + "x" + bitmap.getWidth());
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    // Frees the bitmap's pixel memory now instead of waiting for garbage
                    // collection.
                    bitmap.recycle();
                } catch (IOException e) {
                    Log.e(tag, "loadImage " + e.getMessage());
                }
            }
            return null;
        }

        private int removeLastImageId(long signatureFileSize, long signatureFileTime) {
            try {
                String[] projection = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DATE_ADDED
                };

                Cursor cursor = managedQuery(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, // Get all images
                        projection,     // Which columns to return
                        null,           // Which rows to return
                        null,           // Selection arguments
                        MediaStore.Images.Media._ID + " DESC"
                );

                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                    int date_added = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));

                    Log.d(tag, "getLastImageId::id " + id);
                    Log.d(tag, "getLastImageId::path " + path);
                    Log.d(tag, "getLastImageId::SIZE " + size);
                    Log.d(tag, "getLastImageId::DATE_ADDED " + date_added);
                    Log.d(tag, "today::DATE_ADDED " + new Date().getTime());

                    cursor.close();

                    // удаляем последний снимок галереи, если он совпадает по размеру и добавлен менее 30 секунд назад
                    if (signatureFileSize == size && Math.abs(signatureFileTime - date_added) < 30) {
                        int i = getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + id, null);
                        Log.d(tag, "Number of column deleted : " + i);
                    }

                    return id;
                } else {
                    return 0;
                }
            } catch (Exception e) {
                Log.e(tag, "Error on remove photo from gallery");
                return 0;
            }


        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            Field lastCalledPictureField = getNotaryActApplication().getLastCalledPictureField();
            lastCalledPictureField.setValue(photoNewFile.getName());
            updateUI(getNotaryActApplication().getLastCalledPictureField().getUuid());
            removeDialog(Constance.DIALOG_IMAGE_PROGRESS);
        }
    }

    /**
     * Асинхронное распознавание данных с отсканированного документа
     */
    class RecognizePictureIdAsyncTask extends AsyncTask<Field, Void, Integer> {

        /**
         * Set by any of the four caught failures. onPostExecute reports each of them as offline
         * mode.
         */
        private Exception exception;

        /**
         * View changes are queued here in the background instead of touching views, and are
         * applied on the UI thread in onPostExecute.
         */
        private List<UpdateFieldViewRunnable> updateFieldViewRunnables = null;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(Constance.DIALOG_IMAGE_RECOGNIZE);
            exception = null;
            // The screen's values are copied into the model here, on the UI thread.
            saveUIDataToModel();
        }

        @Override
        protected Integer doInBackground(Field... param) {
            updateFieldViewRunnables = new ArrayList<UpdateFieldViewRunnable>();
            Field field = param[0];
            String value = field.getValue();
            // With no image value, nothing is sent and no error is shown.
            if (value != null && value.length() > 0) {

                // This is the innermost category holding the picture field, so the ID type and the
                // fields filled below come from that same category.
                Category category = getCategoryByFieldUUID(field.getUuid());
                Field idTypeField = null;
                if (category.getFields() != null) {
                    // The ID type field's code is the category code plus _id_type. A category
                    // coded buyer looks for buyer_id_type.
                    String ID_TYPE = category.getCode() + "_id_type";
                    for (Field f : category.getFields()) {
                        if (ID_TYPE.equals(f.getCode())) {
                            idTypeField = f;
                            break;
                        }
                    }
                }

                // onPreExecute saved the screen's values, so a value typed into the screen but not
                // yet saved still counts.
                if (idTypeField == null || idTypeField.isEmpty()) {
                    logi("Не заполнено поле ID Type");
                    return Constance.DIALOG_IMAGE_RECOGNIZE_ERROR;
                }

                NotaryActApi api = getNotaryActApplication().getApi();
                try {
                    String fileName = convertTo600(field.getValue());

                    File out = new File(getExternalFilesDir("draft_photo"), fileName);

                    // The image path and the ID type value are sent. The response is a map from
                    // field suffixes to values.
                    Map<String, String> data = api.doRecognize(out.getAbsolutePath(), idTypeField.getValue());

                    logi("" + data);

                    for (String key : data.keySet()) {
                        logi(key + " = " + data.get(key));
                    }

                    // A field whose code starts with this prefix is matched by the rest of its
                    // code. For example, buyer_first_name reads the key first_name.
                    String prefix = category.getCode() + "_";

                    for (Field f : category.getFields()) {
                        // indexOf of 0 means the code starts with the prefix. Fields without the
                        // prefix are skipped.
                        if (f.getCode().indexOf(prefix) != 0) {
                            continue;
                        }
                        String fCode = f.getCode().substring(prefix.length());
                        String strValue;
                        // An address field is built from the four separate response keys address,
                        // city, state and zip rather than from one key, when any of them is there.
                        if ("address".equals(fCode) && (data.containsKey("address") || data.containsKey("city")
                                || data.containsKey("state") || data.containsKey("zip"))) {
                            //address city state zip
                            strValue = StringUtils.convertAddressToString(f.getCode() + "_address", data.get("address"), f.getCode() + "_city", data.get("city"), f.getCode() + "_state", data.get("state"), f.getCode() + "_zip", data.get("zip"));
                        } else {
                            // A key missing from the response gives null, and the field is left
                            // unchanged.
                            strValue = data.get(fCode);
                        }
                        if (strValue != null) {
                            // The model is changed here in the background; the view change waits
                            // in the queue.
                            f.setValue(strValue);
                            FieldView fieldView = getFieldViewByUUID(f.getUuid());
                            updateFieldViewRunnables.add(new UpdateFieldViewRunnable(fieldView, strValue));
                        }
                    }

                    //renamed image
                    if (data.get("image") != null) {
                        // When the server sends an image name, the full-size and small files are
                        // both renamed to it, so one name still finds both.
                        String imageName = data.get("image");
                        out.renameTo(new File(getExternalFilesDir("draft_photo"), imageName));

                        // field.getValue still holds the old name here. That is why the small file
                        // is renamed before the field value is replaced.
                        File smallImageFile = new File(getExternalFilesDir("draft_small_photo"), field.getValue());
                        smallImageFile.renameTo(new File(getExternalFilesDir("draft_small_photo"), imageName));

                        FieldView fieldView = getFieldViewByUUID(field.getUuid());
                        field.setValue(imageName);
                        updateFieldViewRunnables.add(new UpdateFieldViewRunnable(fieldView, imageName));
                    }

                } catch (NetworkException e) {
                    // Updates queued before the failure are still applied in onPostExecute.
                    exception = e;
                    Log.e(tag, "" + e);
                } catch (IOException e) {
                    exception = e;
                    Log.e(tag, "" + e);
                } catch (ErrorApiException e) {
                    exception = e;
                    Log.e(tag, "" + e);
                } catch (UnauthorizedException e) {
                    exception = e;
                    Log.e(tag, "" + e);
                }
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer id) {
            super.onPostExecute(id);
            // The steps run in order: remove the progress dialog, show the ID type error if
            // needed, apply the queued view updates, then report a failure.
            removeDialog(Constance.DIALOG_IMAGE_RECOGNIZE);

            if (id != null) {
                switch (id) {
                    case Constance.DIALOG_IMAGE_RECOGNIZE_ERROR: {
                        showDialog(Constance.DIALOG_IMAGE_RECOGNIZE_ERROR);
                        break;
                    }
                }
            }

            if (updateFieldViewRunnables != null) {
                for (Runnable r : updateFieldViewRunnables) {
                    // onPostExecute already runs on the UI thread, so each update runs at once.
                    runOnUiThread(r);
                }
                // Clearing the queue means a second onPostExecute call would apply nothing.
                updateFieldViewRunnables.clear();
            }

            // Every caught failure, including API and authorization errors, is shown as offline
            // mode. It also switches the online flag off, so clickRecognizePictureId refuses
            // further requests until the flag is set back.
            if (exception != null) {
                showError(getResources().getString(R.string.exception_Offline_mode),
                        getResources().getString(R.string.exception_Application_is_now_in_offline));
                getNotaryActApplication().setOnlineStatus(false);
            }
        }
    }

    /**
     * Carries the value to show, fixed when the object is created, and applies it to one view.
     */
    class UpdateFieldViewRunnable implements Runnable {

        private FieldView fieldView;
        private String value = null;

        public UpdateFieldViewRunnable(FieldView fieldView, String value) {
            this.fieldView = fieldView;
            this.value = value;
        }

        /**
         * This form takes the value from the view's field at construction time. The value stays
         * null if the view has no field.
         */
        public UpdateFieldViewRunnable(FieldView fieldView) {
            this.fieldView = fieldView;
            if (fieldView.getField() != null) {
                this.value = fieldView.getField().getValue();
            }
        }

        @Override
        public void run() {
            // A missing view, for example when no view matched the UUID, is skipped.
            if (fieldView != null) {
                fieldView.setValue(value);
                // Asks the view to redraw with the new value.
                fieldView.getView().invalidate();
            }
        }
    }

    @Override
    public void onBack(View v) {
        // The on-screen back control behaves like the system back key, which also leads to onStop
        // saving the screen into the model.
        onBackPressed();
    }
}
