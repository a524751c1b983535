/*
 * Pairs a monthly and an annual Rate. Both start as null and are set separately.
 */
package com.belnonex.ru.gdc.notaryact.model;

public class RatePair {

    private Rate monthly;

    private Rate annual;

    public Rate getMonthly() {
        return monthly;
    }

    public void setMonthly(Rate monthly) {
        this.monthly = monthly;
    }

    public Rate getAnnual() {
        return annual;
    }

    public void setAnnual(Rate annual) {
        this.annual = annual;
    }

}
