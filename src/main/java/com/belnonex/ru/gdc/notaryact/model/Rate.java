/*
 * Holds one rate's six text values; they enter only through setters, and the class has no getter.
 */
package com.belnonex.ru.gdc.notaryact.model;

/**
 * One subscription rate as the server sends it; every value is kept as text.
 */
public class Rate {


    private String rateId;

    private String rate;

    private String startDate;

    private String fee;

    private String isEnterprise;

    private String type;

    /**
     * Each setter stores its argument as given, with no parsing; a null or empty string is kept as
     * well.
     */
    public void setRateId(String rateId) {
        this.rateId = rateId;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public void setIsEnterprise(String isEnterprise) {
        this.isEnterprise = isEnterprise;
    }

    public void setType(String type) {
        this.type = type;
    }
}
