/*
 * Builds the folded view of a category, where one read-only field stands in for the whole
 * category, chosen by getDefaultFieldForFoldedCategory. The constructor inflates the folded
 * template and sets the shared CategoryView state (root view, body, body count). It then calls
 * loadFieldsForView, which adds at most one DisplayFieldView. updateUI later refreshes that single
 * field view, showing the category name when the chosen field has no value, and then hands on to
 * the base class.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Category;
import com.belnonex.ru.gdc.notaryact.model.Field;

import java.util.List;

/**
 * Вызов создания свернутой подкатегории
 *
 */
public class CategoryViewFolded extends CategoryView {

    public CategoryViewFolded(Category category, Context contxt) {

        this.category = category;
        // getTemplateId is overridden below, so this inflates the folded layout; the root is
        // tagged with the category id.
        RelativeLayout layoutRoot = (RelativeLayout) ((Activity) contxt).getLayoutInflater().inflate(getTemplateId(), null);
        layoutRoot.setTag(category.getCategoryId());

        // The folded form shows only one body.
        bodyCount = 1;

        categoryBody = (ViewGroup) layoutRoot.findViewById(R.id.category_body);

        setView(layoutRoot);



        loadFieldsForView(category, contxt);

        ImageView image =  (ImageView)layoutRoot.findViewById(R.id.category_body_edit);
        image.setTag(category.getUuid());

        // This is the same view as categoryBody; both it and the edit image carry the category
        // UUID as their tag.
        LinearLayout layout = (LinearLayout)layoutRoot.findViewById(R.id.category_body);
        layout.setTag(category.getUuid());

    }

    // Загрузка вью для поля.
    @Override
    protected void loadFieldsForView(Category category, Context contxt){
        // An empty field list gives null, so no field view is added and updateUI skips its own
        // refresh.
        Field field = getDefaultFieldForFoldedCategory(category.getFields());
        FieldView fieldView = field != null ? FieldBuilder.createDisplayField(field, contxt) : null;
        if (fieldView != null) {
            addField(fieldView, false);
        }
    }

    // Обновляем отображение значений полей.
    @Override
    public void updateUI() {
        //В текущей реализации одно поле. Нужно исправить.
        Field field = getDefaultFieldForFoldedCategory(category.getFields());
        if (field != null) {
            // Index 0 is the single view added by loadFieldsForView, which exists whenever the
            // chosen field is non-null.
            FieldView fieldView = getFieldViews().get(0);
            // Example: a value of "" or null falls back to the category name, so an empty title
            // field shows the category name instead.
            if (field.getValue() != null && field.getValue().length() > 0) {
                fieldView.setValue(field.getValue());
            } else {
                fieldView.setValue(category.getName());
            }
        }
        super.updateUI();
    }

    /**
     * Выбирает поле для свернутой категории.
     * Заглавным является первое обязательное для заполнения поле типа "одно поле ввода", иначе "одно поле ввода", иначе первое попавшееся.
     */
    private Field getDefaultFieldForFoldedCategory(List<Field> fields) {
        Field selectedField = null;
        for (Field field : fields) {
            // getIsRequired is an int flag; only 1 counts as required here.
            if (field.getIsRequired() == 1 && FieldTypes.SINGLE_LINE_TEXT == field.getType()) {
                selectedField = field;
                break;
            }
        }
        if (selectedField == null) {
            for (Field field : fields) {
                if (FieldTypes.SINGLE_LINE_TEXT == field.getType()) {
                    selectedField = field;
                    break;
                }
            }
        }
        if (selectedField == null) {
            // This loop takes the first element, if there is one, and stops.
            for (Field field : fields) {
                selectedField = field;
                break;
            }
        }
        return selectedField;
    }

    @Override
    protected int getTemplateId(){
        return R.layout.category_single_folder;
    }

}
