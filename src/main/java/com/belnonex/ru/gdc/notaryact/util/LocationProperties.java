/*
 * Holds seven location strings and converts them to and from one semicolon-separated line.
 * getString writes the fields in the order the string constructor reads them, so its output can be
 * parsed back, as long as no field contains ';'.
 */
package com.belnonex.ru.gdc.notaryact.util;

import android.util.Log;

public class LocationProperties {
    public String longitude = "";
    public String latitude = "";
    public String radius = "";
    public String state = "";
    public String city = "";
    public String address = "";
    public String zip = "";

    /**
     * All fields keep their default of "".
     */
    public LocationProperties(){

    }

    public LocationProperties ( String properties){
        // The limit -1 keeps trailing empty parts, so an empty zip still yields 7 parts. Unless
        // there are exactly 7 parts, every field stays "".
        String[] data = properties.split("\\;", -1);
        // Logs the raw input and the number of parts under the tag "--".
        Log.d("--", String.valueOf(properties));
        Log.d("--", String.valueOf(data.length));
        if( data.length == 7){
            this.longitude = data[0];
            this.latitude = data[1];
            this.radius = data[2];
            this.state = data[3];
            this.city = data[4];
            this.address = data[5];
            this.zip = data[6];
        }
    }
    public String getString(){
        return this.longitude+";"+this.latitude+";"+this.radius+";"+this.state+";"+this.city+";"+this.address+";"+this.zip;
    }

}
