/*
 * The root of a form entry: a list of categories validated together.
 */
package com.belnonex.ru.gdc.notaryact.model;

import com.belnonex.ru.gdc.notaryact.exception.ValidateException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * содержит категории с полями
 */
public class Entry implements Serializable {

    private static final long serialVersionUID = -1728526201772629833L;

    private List<Category> categories = new ArrayList<Category>();


    /**
     * Each category is validated in turn, and their failing fields are merged into one
     * ValidateException that is thrown only after all have been checked. Returns true when none
     * fail or when the list is null.
     */
    public boolean isValid() throws ValidateException {

        if (categories != null) {
            ValidateException exception = null;
            for (Category category : categories) {

                try {
                    category.isValid();
                } catch (ValidateException e) {

                    if (exception == null) exception = new ValidateException();
                    exception.getFields().addAll(e.getFields());//собираем все эксции
                }


            }
            if (exception != null)
                throw exception;
        }

        return true;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

}
