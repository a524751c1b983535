/*
 * Holds the definition of one form field as stored, the user's value for it and a list of user
 * options, and decides whether that value meets the required flag. isEmpty judges checkbox fields
 * by their stored text and all other types through StringUtils.isEmpty; isValid combines this with
 * isRequired. The UUID, not the database ids, tells one instance from another, and it has no
 * setter.
 */
package com.belnonex.ru.gdc.notaryact.model;

import com.belnonex.ru.gdc.notaryact.fields.FieldTypes;
import com.belnonex.ru.gdc.notaryact.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One row of table Field, plus the value entered for it, its own UUID and its enabled user
 * options. isValid fails only for a required field left empty.
 */
public class Field implements Serializable {

    private static final long serialVersionUID = 4512871930566104215L;

    private long id;

    /**
     * Boxed, so it can be null when unset, unlike the int and long fields, which default to 0.
     */
    private Integer fieldId;

    private Integer sortOrder;

    /**
     * Only the value 1 makes isRequired() true.
     */
    private int isRequired;

    private String fieldName;

    private String code;

    private int type;

    private String maxLen;

    private String options;

    private long categoryId;

    private String categoryIdName;

    private int deleted;

    private String ocrCode;

    private String value;

    /**
     * Every new instance gets its own random UUID.
     */
    private UUID uuid = UUID.randomUUID();

    /**
     * Only DbAdapter.getFieldsByCategoryId fills it; empty otherwise, never null.
     */
    private List<UserOption> userOptions = new ArrayList<UserOption>();

    public boolean isRequired() {
        return isRequired == 1;
    }

    public boolean isEmpty() {
        // A checkbox stores "0" when unchecked; like the int flags, only "1" counts as set.
        if (type == FieldTypes.CHECKBOX) {
            // For a checkbox, "1" is not empty, while "0", null or any other text is.
            return !"1".equals(value);
        }
        return StringUtils.isEmpty(value);
    }

    public boolean isValid() {
        // Example: isRequired 1 with a null value gives false; isRequired 0 gives true whatever
        // the value; isRequired 1 on a checkbox with value "1" gives true.
        return !(isRequired() && isEmpty());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Integer getFieldId() {
        return fieldId;
    }

    public void setFieldId(Integer fieldId) {
        this.fieldId = fieldId;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getIsRequired() {
        return isRequired;
    }

    /**
     * Any number but 1, such as 2 or -1, makes the field optional.
     */
    public void setIsRequired(int isRequired) {
        this.isRequired = isRequired;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMaxLen() {
        return maxLen;
    }

    public void setMaxLen(String maxLen) {
        this.maxLen = maxLen;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryIdName() {
        return categoryIdName;
    }

    public void setCategoryIdName(String categoryIdName) {
        this.categoryIdName = categoryIdName;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public String getOcrCode() {
        return ocrCode;
    }

    public void setOcrCode(String ocrCode) {
        this.ocrCode = ocrCode;
    }

    public String getValue() {
        return value;
    }

    /**
     * No check or trimming: the value is stored as given, and isEmpty reads it as stored.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Java deserialization restores this field from the stream without running its initializer, so
     * a copy passed through an intent keeps the same UUID.
     */
    public UUID getUuid() {
        return uuid;
    }

    public List<UserOption> getUserOptions() {
        return userOptions;
    }

    public void setUserOptions(List<UserOption> userOptions) {
        this.userOptions = userOptions;
    }
}
