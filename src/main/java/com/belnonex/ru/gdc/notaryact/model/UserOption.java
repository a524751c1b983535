/*
 * A serializable record that ties an option id to a field id, with an enabled flag, a string value
 * and its own row id.
 */
package com.belnonex.ru.gdc.notaryact.model;

import java.io.Serializable;

public class UserOption implements Serializable {

    private long id;

    private long optionId;

    private long fieldId;

    private boolean enable;

    private String value;

    public long getOptionId() {
        return optionId;
    }

    public void setOptionId(long optionId) {
        this.optionId = optionId;
    }

    public long getFieldId() {
        return fieldId;
    }

    public void setFieldId(long fieldId) {
        this.fieldId = fieldId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // enable is printed as 1 or 0 instead of true or false, and the text ends in a newline, so
        // several records print one per line.
        return "UserOption [id:" + id + ", option_id: " + optionId
                + ", fieldId: " + fieldId + ", enable: " + (enable ? "1" : "0") + ", value: " + value + "]\n";
    }


}
