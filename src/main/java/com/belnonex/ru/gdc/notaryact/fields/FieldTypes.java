/*
 * Integer codes matched against Field.getType() in FieldBuilder's switches. Related kinds share a
 * tens group: text in the 10s, numbers in the 20s, choices in the 30s and 40s, and date and time
 * in the 50s.
 */
package com.belnonex.ru.gdc.notaryact.fields;

public class FieldTypes {

    /**
     * Not a case in createField, so a field with this code gets a DefaultFieldView.
     */
    public final static int CATEGORY = -1;

    public final static int SINGLE_LINE_TEXT = 10;
    public final static int MULTI_LINE_TEXT = 11;
    public final static int NUMERIC_ENTRY = 20;
    public final static int DECIMAL_NUMBER = 21;
    public final static int CHECKBOX = 30;
    public final static int RADIO_BUTTON = 31;
    public final static int SINGLE_SELECT_DROPDOWN = 40;
    public final static int MULTI_SELECT_DROPDOWN = 41;
    public final static int DATETIME = 50;
    public final static int DATE = 51;
    public final static int TIME = 52;
    public final static int SIGNATURE_FIELD = 60;
    public final static int PICTURE_FIELD = 70;
    public final static int GPS_LOCATION = 80;

    public static final int TIMESTAMP = 90;
    public static final int TIMEZONE = 91;

    public static final int ADDRESS = 92;
}
