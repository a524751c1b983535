/*
 * Holds one stored image: its own id, the id of the entry it belongs to, and a file path. toString
 * ends in a newline so that lists print one per line.
 */
package com.belnonex.ru.gdc.notaryact.model;

public class ImageSql {


    private long id;

    private long entrySqlId;

    private String path;

    @Override
    public String toString() {
        return "ImageSql [id:" + id + ", entrySqlId: " + entrySqlId + ", path: " + path + "]\n";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEntrySqlId() {
        return entrySqlId;
    }

    public void setEntrySqlId(long entrySqlId) {
        this.entrySqlId = entrySqlId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
