package com.belnonex.ru.gdc.notaryact.model;

/**
 * Holds one stored entry row: its id and the entry JSON waiting to be sent.
 */
public class EntrySql {


    private long id;

    private String value;

    @Override
    public String toString() {
        // Ends with a newline so rows print one per line.
        return "EntrySql [id:" + id + ", value: " + value + "]\n";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
