package com.belnonex.ru.gdc.notaryact.model;

/**
 * Holds one stored draft image row: its id, draftEntrySqlId and a file path.
 */
public class DraftImageSql {


    private long id;

    private long draftEntrySqlId;

    private String path;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDraftEntrySqlId() {
        return draftEntrySqlId;
    }

    public void setDraftEntrySqlId(long draftEntrySqlId) {
        this.draftEntrySqlId = draftEntrySqlId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
