package com.drarenor.app.data;

/**
 * Per-call SQL options, read and written by name.
 */
public interface IDWSQLOptions {

    Object get(String name);

    Object get(String name, Object defaultValue);

    void set(String name, Object value);
}
