/*
 * A serializable form category that holds its own input fields and nested subcategories, and
 * validates them. Integer flags such as isMultiply and optional count as true only when they equal
 * 1. A multiply category validates only its subcategories. Any other category validates only its
 * own fields, and an optional category whose fields are all empty passes without checks. Every
 * failure is gathered into one ValidateException instead of stopping at the first.
 */
package com.belnonex.ru.gdc.notaryact.model;

import com.belnonex.ru.gdc.notaryact.exception.ValidateException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Category implements Serializable {

    private static final long serialVersionUID = -8840955021432989742L;

    private long id;

    private Integer categoryId;

    private Integer sortOrder;

    private String name;

    private String code;

    private int isMultiply;//если 1, то multiply

    private boolean deleted;

    private long departmentId;

    private int isRequred;//если 1, то is required

    /**
     * Checked by isValid only when the category is not multiply.
     */
    private List<Field> fields = new ArrayList<Field>();

    /**
     * Checked by isValid only when the category is multiply. Each child is validated recursively.
     */
    private List<Category> categories = new ArrayList<Category>();

    /**
     * A fresh random UUID is created for each instance unless setUuid replaces it.
     */
    private UUID uuid = UUID.randomUUID();

    /**
     * 1 marks the category as optional, read through isOptional.
     */
    private int optional;

    private boolean isDeletable = false;

    private boolean justCreated = false;

    @Override
    public String toString() {
        // Only scalar properties are printed; fields, categories, isDeletable and justCreated are
        // left out. The text ends with a newline.
        return "Category [id:" + id + ", uuid: " + uuid + ", categoryId: " + categoryId
                + ", sortOrder: " + sortOrder + ", name: " + name
                + ", code: " + code + ", isMultiply: " + isMultiply + ", deleted: " + deleted + ", departmentId: " + departmentId
                + ", isRequred: " + isRequred
                + ", optional: " + optional + "]\n";
    }

    /**
     * Either returns true or throws. It never returns false, so callers tell failure apart by
     * catching ValidateException and reading its field list.
     */
    public boolean isValid() throws ValidateException {

        if (!this.isMultiply()) {
            if (this.isOptional()) {//условие для optional группы
                boolean isEmpty = true;
                // The category is empty only if every field reports isEmpty. One filled field
                // sends the whole group through full validation.
                for (Field field : fields) {

                    if (!field.isEmpty()) {
                        isEmpty = false;
                        break;
                    }

                }
                if (isEmpty) return true;
            }

            if (fields != null) {
                // The exception is created lazily on the first invalid field. Each later invalid
                // field is added, so the user sees all of them at once.
                ValidateException exception = null;
                for (Field field : fields) {
                    if (!field.isValid()) {
                        if (exception == null) exception = new ValidateException();
                        exception.getFields().add(field);
                    }
                }
                if (exception != null)
                    throw exception;
            }
        } else {

            if (categories != null) {
                ValidateException exception = null;
                for (Category subcategory : categories) {

                    try {
                        // A child that fails does not stop the loop. Its fields are merged, so
                        // deeper failures reach the top through one exception.
                        subcategory.isValid();
                    } catch (ValidateException e) {

                        if (exception == null) exception = new ValidateException();
                        exception.getFields().addAll(e.getFields());//собираем все эксции
                    }


                }
                if (exception != null)
                    throw exception;
            }
        }
        return true;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getIsMultiply() {
        return isMultiply;
    }

    public void setIsMultiply(int isMultiply) {
        this.isMultiply = isMultiply;
    }

    public boolean isMultiply() {
        // Any value other than 1, including 2 or -1, means not multiply.
        return isMultiply == 1;
    }


    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDeleted(int deleted) {
        // Only 1 maps to true; any other integer clears the flag.
        this.deleted = deleted == 1;
    }

    public long getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(long departmentId) {
        this.departmentId = departmentId;
    }

    public int getIsRequred() {
        return isRequred;
    }

    public void setIsRequred(int isRequred) {
        this.isRequred = isRequred;
    }

    public List<Field> getFields() {
        return fields;
    }

    public void setFields(List<Field> fields) {
        this.fields = fields;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public int getOptional() {
        return optional;
    }

    public boolean isOptional() {
        return optional == 1;
    }

    public void setOptional(int optional) {
        this.optional = optional;
    }

    public boolean isJustCreated() {
        return justCreated;
    }

    public void setJustCreated(boolean justCreated) {
        this.justCreated = justCreated;
    }

    public void setIsDeletable(boolean deletable) {
        isDeletable = deletable;
    }

    public boolean getIsDeletable() {
        return isDeletable;
    }
}
