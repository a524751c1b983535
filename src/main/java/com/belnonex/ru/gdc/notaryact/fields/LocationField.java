/*
 * Location variant of AddressField with its own template; getValue and setValue simply delegate.
 * Its addressToString shows a fixed location-detected resource text when the stored JSON holds
 * both latitude and longitude entries for this field's code. Otherwise it falls back to the
 * parent's address formatting.
 */
package com.belnonex.ru.gdc.notaryact.fields;

import android.content.Context;

import com.belnonex.ru.gdc.notaryact.R;
import com.belnonex.ru.gdc.notaryact.model.Field;
import com.belnonex.ru.gdc.notaryact.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocationField extends AddressField {

	private String locationIsDetected = null;

	public LocationField(Field field, Context contxt) {
		super(field, contxt);
		// Read once from resources and reused by addressToString.
		locationIsDetected = contxt.getResources().getString(R.string.locationIsDetected);
	}
	
	@Override
	public String getValue() {
		return super.getValue();

	}

	@Override
	public void setValue(String value) {
        super.setValue(value);
    }
	
	@Override
	protected StringBuilder addressToString(String addrRawString) {
		StringBuilder textToSet = new StringBuilder();
    	String longitudeFullCode;
    	String latitudeFullCode;
    	JSONObject jsonObject;     
        
        try {
        	if ((addrRawString != null) && (addrRawString.length() > 0)) {
                // Raw text that isn't JSON throws JSONException, which is printed; textToSet stays
                // empty, so the parent formatting is used.
                jsonObject = new JSONObject(new JSONTokener(addrRawString));
                latitudeFullCode = StringUtils.generateAddressFieldCode(
                        "FIELD_CODE_latitude", field.getCode());
                longitudeFullCode = StringUtils.generateAddressFieldCode(
        			"FIELD_CODE_longitude", field.getCode());
                // Both keys must be present; their values are not read or checked.
                if (jsonObject.has(latitudeFullCode) && jsonObject.has(longitudeFullCode)) {
        		    textToSet.append(locationIsDetected);
                }
            } 
		} catch (JSONException e) {
			e.printStackTrace();
		} 
        // Still empty after null or empty input, bad JSON or missing coordinate keys.
        if (textToSet.length() == 0) {
        	textToSet = super.addressToString(addrRawString);
        } 
        return textToSet;
	}

	@Override
    protected int getTemplateId() {
        return R.layout.template_location;
    }
}
