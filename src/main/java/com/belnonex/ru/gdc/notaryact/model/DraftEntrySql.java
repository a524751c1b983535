package com.belnonex.ru.gdc.notaryact.model;

/**
 * Holds one stored draft row: its id and the draft's "act" JSON.
 */
public class DraftEntrySql {


    private long id;

    private String draftValue;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDraftValue() {
        return draftValue;
    }

    public void setDraftValue(String draftValue) {
        this.draftValue = draftValue;
    }
}
