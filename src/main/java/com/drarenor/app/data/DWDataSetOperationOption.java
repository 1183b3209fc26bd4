/*
 * Implements IDWSQLOptions on a plain HashMap, one per operation.
 */
package com.drarenor.app.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Options of one data set operation, kept in a map.
 */
public class DWDataSetOperationOption implements IDWSQLOptions {

    private final Map<String, Object> options = new HashMap<>();

    @Override
    public Object get(String name) {
        return options.get(name);
    }

    @Override
    public Object get(String name, Object defaultValue) {
        // A name stored with a null value returns null, not the default.
        return options.getOrDefault(name, defaultValue);
    }

    @Override
    public void set(String name, Object value) {
        options.put(name, value);
    }

    @Override
    public String toString() {
        // Prints the map inline, e.g. DWDataSetOperationOption{a=1}.
        return "DWDataSetOperationOption" + options;
    }
}
