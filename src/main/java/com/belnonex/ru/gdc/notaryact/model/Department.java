package com.belnonex.ru.gdc.notaryact.model;

import java.io.Serializable;

/**
 * Holds one stored department row: its id, the server's departmentId, name and lastModified.
 */
public class Department implements Serializable {

    private static final long serialVersionUID = -3271598305842761190L;

    private long id;

    private int departmentId;

    private String name;

    /**
     * Starts as "" because the server may send none, and the download compares it with equals.
     */
    private String lastModified = "";

    @Override
    public String toString() {
        // Ends with a newline so rows print one per line.
        return "Department [id:" + id + ", departmentId: " + departmentId + ", name: " + name + ", lastModified: " + lastModified + "]\n";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(int departmentId) {
        this.departmentId = departmentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
}
