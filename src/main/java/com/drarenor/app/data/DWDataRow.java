package com.drarenor.app.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of named values and its state: new, updated or unchanged.
 */
public class DWDataRow {

    public enum RowState { NEW, UPDATED, UNCHANGED }

    private final Map<String, Object> data = new LinkedHashMap<>();

    private final RowState state;

    public DWDataRow(RowState state) {
        this.state = state;
    }

    public boolean isNew() {
        return state == RowState.NEW;
    }

    public boolean isUpdate() {
        return state == RowState.UPDATED;
    }

    /**
     * The live values: a change to the map changes the row.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public void set(String name, Object value) {
        data.put(name, value);
    }
}
