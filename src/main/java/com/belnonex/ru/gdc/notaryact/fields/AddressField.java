/*
 * Shows an address field as a caption and one line of summary text, built from a layout inflated
 * through the Activity that the context must be. The stored value is a JSON object string.
 * setValue keeps that string whole in fullAddressString, which getValue returns, and passes it to
 * addressToString, which joins the street, city, zip and state entries into the visible text. The
 * key for each entry comes from StringUtils.generateAddressFieldCode with the field's code. The
 * text view and the edit icon are tagged with the field's UUID, and the whole layout with its
 * field id.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AddressField extends FieldView {
    protected TextView redAsterisk;
    protected TextView addressText;
    protected Field field;
    /**
     * Raw JSON kept exactly as set, including an empty string; the shown text is derived from it
     * and never written back.
     */
    protected String fullAddressString = "";

    public AddressField(final Field field, final Context context) {
        this.field = field;
        // The cast requires context to be an Activity; a plain Context throws ClassCastException
        // here.
        LinearLayout layout = (LinearLayout) ((Activity)context).getLayoutInflater().inflate(getTemplateId(), null);
        layout.setTag(field.getFieldId());

        TextView addressCaption = (TextView) layout.findViewById(R.id.address_caption);
        addressCaption.setText(field.getFieldName());

        // The asterisk view is looked up only for required fields, so redAsterisk stays null for
        // optional ones.
        if (field.isRequired()) {
            redAsterisk = (TextView) layout.findViewById(R.id.red_asterisk);
            redAsterisk.setVisibility(View.VISIBLE);
        }

        addressText = (TextView) layout.findViewById(R.id.address_text);
        addressText.setTag(field.getUuid());

        ImageView addressEdit = (ImageView) layout.findViewById(R.id.address_edit);
        addressEdit.setTag(field.getUuid());

        setView(layout);

        // A null value becomes an empty string, which shows as blank text.
        setValue(field.getValue() != null ? field.getValue() : "");
    }

    @Override
    public void setValue(String value) {
        fullAddressString = value;
        StringBuilder sb = addressToString(value);
        addressText.setText(sb.toString());
    }

    /**
     * Returns an empty builder for null or empty input, or for a string that is not valid JSON,
     * whose parse error is only printed. Example: with the generated keys mapped to "1 Main St",
     * "", "12345" and nothing for state, the city is skipped and the result is "1 Main St, 12345".
     */
    protected StringBuilder addressToString(final String value) {
        StringBuilder sb = new StringBuilder();

        try {
            if (value != null && value.length() > 0) {
                final JSONObject addressObject = new JSONObject(new JSONTokener(value));
                String address = StringUtils.generateAddressFieldCode("FIELD_CODE_address", field.getCode());
                if (addressObject.has(address)) {
                    sb.append(addressObject.getString(address));
                }

                // A separator is added only between two parts that are not empty, so a missing part
                // gives no leading, doubled or trailing comma.
                String city = StringUtils.generateAddressFieldCode("FIELD_CODE_city", field.getCode());
                // optString gives an empty string for a missing key, so absent and empty parts are
                // both skipped.
                if (addressObject.optString(city).length() > 0) {
                    sb.append(sb.length() > 0 ? ", " : "").append(addressObject.getString(city));
                }

                String zip = StringUtils.generateAddressFieldCode("FIELD_CODE_zip", field.getCode());
                if (addressObject.optString(zip).length() > 0) {
                    sb.append(sb.length() > 0 ? ", " : "").append(addressObject.getString(zip));
                }

                String state = StringUtils.generateAddressFieldCode("FIELD_CODE_state", field.getCode());
                if (addressObject.optString(state).length() > 0) {
                    sb.append(sb.length() > 0 ? ", " : "").append(addressObject.getString(state));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sb;
    }

    protected int getTemplateId() {
        return R.layout.template_address;
    }

    public String getValue() {
        return fullAddressString;
    }
}
