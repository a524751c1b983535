/*
 * Each accessor reads or writes its field directly with no checks; the tests save it through
 * DbAdapter and read it back with getStateCode.
 */
package com.belnonex.ru.gdc.notaryact.model;

/**
 * Holds one stored state row: its id, stateCode and stateName.
 */
public class State {


    /**
     * Left at 0 by both constructors; the stored row id is set afterwards through setId.
     */
    private long id;

    private String stateCode;

    private String stateName;

    public State() {
    }

    /**
     * Leaves id at 0, as when AccountDataTest saves State("XX", "Nowhere") before the download.
     */
    public State(String stateCode, String stateName) {
        this.stateCode = stateCode;
        this.stateName = stateName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStateCode() {
        return stateCode;
    }

    public void setStateCode(String stateCode) {
        this.stateCode = stateCode;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }
}
