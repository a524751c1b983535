/*
 * String helpers: a blank check, joining with a delimiter, filling a field code into an address
 * template, building address JSON, and repeated literal replacement.
 */
package com.belnonex.ru.gdc.notaryact.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {
    /**
     * Returns true if passed string is null or contains only whitespace
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Join a string array with a delimiter
     */
    public static String Join(String[] text, String delimiter) {
        return Join(new ArrayList<String>(Arrays.asList(text)), delimiter);
    }

    //соединить массиу строк в одну

    /**
     * Join a List of strings with a delimiter
     */
    public static String Join(List<String> text, String delimiter) {
        // This early return is needed because, for an empty list, the delete below would get a
        // negative start and throw.
        if (text.isEmpty())
            return "";

        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = text.iterator();

        // Each item is followed by the delimiter, which is then trimmed once from the end. For
        // example, ["a","b"] with "," becomes "a,b," and then "a,b".
        while (iterator.hasNext())
            sb.append(iterator.next() + delimiter);

        // Remove last instance of the delimiter
        sb.delete(sb.length() - delimiter.length(), sb.length());

        return sb.toString();
    }

    /**
     * Null input is returned as null. For example, "addr_FIELD_CODE" with code "city" gives
     * "addr_city". Because replaceAll is used, '$' and '\' in code are read as replacement syntax.
     */
    public static String generateAddressFieldCode(String address, String code) {
        String result = address;
        if (result != null) {
            if (result.indexOf("FIELD_CODE") > -1) {
                result = result.replaceAll("FIELD_CODE", code);
            }
        }
        return result;
    }

    public static String convertAddressToString(String city_code, String city,
                                                String adress_code, String address,
                                                String zip_code, String zip,
                                                String state_code, String state) {
        // The keys are the *_code arguments, put in the order state, zip, address, city. If two
        // codes are the same, the later value wins, so city overrides state when city_code equals
        // state_code.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(state_code, state);
            jsonObject.put(zip_code, zip);
            jsonObject.put(adress_code, address);
            jsonObject.put(city_code, city);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String generateAddressJson(String city, String address, String zip, String state) {
        // The keys are fixed, and the values go in verbatim between quotes, without the escaping
        // that JSONObject applies in convertAddressToString.
        return "{\"signer_address_city\":\"" + city +
                "\",\"signer_address_address\":\"" + address +
                "\",\"signer_address_zip\":\"" + zip +
                "\",\"signer_address_state\":\"" + state
                +"\"}";
    }
    /**
     * The search restarts from the start after each replacement, so text produced by a replacement
     * can be matched again. For example, replace("aab", "ab", "b") gives "ab" and then "b".
     */
    public static String replace(String source, String original, String replacement) {
        String result = source;
        while (result.indexOf(original) > -1) {
            int start = result.indexOf(original);
            result = result.substring(0, start).concat(replacement)
                    .concat(result.substring(start + original.length()));
        }
        return result;
    }
}
