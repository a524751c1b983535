/*
 * Limits typed numbers to a set count of digits before and after one decimal separator, which may
 * be '.' or ','. Android calls filter for each edit: returning null accepts the input, and
 * returning "" rejects it.
 */
package com.belnonex.ru.gdc.notaryact.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {

    private final int decimalDigits;
    private final int digits;

    /**
     * The first argument caps the integer part and the second caps the fraction part.
     */
    public DecimalInputFilter(int digitsBeforeZero, int digitsAfterZero) {
        this.decimalDigits = digitsAfterZero;
        this.digits = digitsBeforeZero;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        // The position of the first separator in the current text, or -1 if there is none.
        int dotPos = -1;
        int len = dest.length();
        for (int i = 0; i < len; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                dotPos = i;
                break;
            }
        }
        // When a selection is replaced, the selected text is removed and nothing is inserted.
        if (dstart != dend) {
            return "";
        }

        // A second separator is refused.
        if (dotPos >= 0 && (source.toString().equals(".") || source.toString().equals(","))) {
            return "";
        }

        if (dotPos > 0) {
            if (dend <= dotPos) {//цифры до разделителя

                // With digits=5, "123.4" has dotPos 3, so inserting "45" gives 5 and is accepted,
                // while inserting "456" gives 6 and is refused.
                if (dotPos + source.length() > digits) {
                    return "";
                }
            } else {
                // len - dotPos also counts the separator. With decimalDigits=2, "12.3" gives 2 and
                // accepts one more digit, while "12.34" gives 3 and refuses it.
                if ((len - dotPos) > decimalDigits) {
                    return "";
                }
            }
        } else {
            if (source.toString().equals(".") || source.toString().equals(",")) {
                // The separator is accepted only if at most decimalDigits characters follow dstart
                // and at most digits characters precede it.
                if ((len - dstart) <= decimalDigits && (len - (len - dstart)) <= digits) {
                } else {
                    return "";
                }
            } else if (len + source.length() > digits) {
                return "";
            }
        }

        return null;
    }
}
