package com.belnonex.ru.gdc.notaryact.model;

/**
 * Result of a zip check: the zip, its state code and city.
 */
public class Zip {


    private String zip;

    private String state;

    private String city;

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
