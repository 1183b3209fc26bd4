/*
 * Records, per thread, which tables or table fields are exempt from management-field handling. In
 * the thread's map, a table name mapped to DWMybatisIgnore.ALL exempts the whole table, a table
 * name mapped to a set of field names exempts only those fields, and the key DWMybatisIgnore.ALL
 * itself marks everything exempt. checkAndInit creates the map lazily, and it stays until
 * clearIgnoreTables empties it. After ignoreAll, every method guarded by checkIgnoreAll throws
 * until clearIgnoreTables is called.
 */
package com.drarenor.app.dao.mybatis.utils;

import com.drarenor.app.dao.mybatis.DWMybatisIgnore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DWManagementFieldUtil {

    static ThreadLocal<Map<Object, Object>> managementFieldLocal = new ThreadLocal<>();

    public static boolean isIgnore(String tableName) {
        checkAndInit();
        return managementFieldLocal.get().containsKey(DWMybatisIgnore.ALL)
                || DWMybatisIgnore.ALL == managementFieldLocal.get().get(tableName);
    }

    public static boolean isIgnore(String tableName, String field) {
        // Example: after bindIgnoreFileds("t", "a"), isIgnore("t", "a") is true, isIgnore("t",
        // "b") is false and isIgnore("t") is false, because the table maps to a set rather than to
        // ALL.
        checkAndInit();
        return isIgnore(tableName)
                || (managementFieldLocal.get().get(tableName) instanceof Set
                && ((Set<?>) managementFieldLocal.get().get(tableName))
                .contains(field));
    }

    public static boolean bindIgnoreTable(String tableName) {
        checkAndInit();
        // Unlike bindIgnoreTables, this skips checkIgnoreAll, so it still works after ignoreAll;
        // it also replaces any field set bound for the table.
        managementFieldLocal.get().put(tableName,DWMybatisIgnore.ALL);
        return true;
    }


    public static boolean unbindIgnoreTable(String tableName) {
        checkIgnoreAll();
        // Returns true when the table had either an ALL marker or a field set to remove.
        return null != managementFieldLocal.get()
                .remove(tableName);
    }

    public static void clearIgnoreTables() {
        checkAndInit();
        managementFieldLocal.get().clear();
    }

    public static boolean ignoreAll() {
        // Clearing first discards all table and field entries; the empty set stored under ALL only
        // marks the key as present.
        clearIgnoreTables();
        managementFieldLocal.get().put(DWMybatisIgnore.ALL, new HashSet<>());
        return true;
    }

    public static boolean bindIgnoreFileds(String tableName, String... fields) {

        checkIgnoreAll();
        if (managementFieldLocal.get().get(tableName) == DWMybatisIgnore.ALL)
            throw new RuntimeException("already ignore all management fields in table :" + tableName);

        // Replaces any earlier field set for the table rather than merging with it.
        managementFieldLocal.get().put(tableName, new HashSet<>(Arrays.asList(fields)));
        return true;
    }

    public static boolean unbindIgnoreFileds(String tableName, String... fields) {
        checkIgnoreAll();

        if (managementFieldLocal.get().get(tableName) == DWMybatisIgnore.ALL)
            throw new RuntimeException("already ignore all management fields in table :" + tableName);

        if (managementFieldLocal.get().get(tableName) instanceof Set) {
            for (String field : fields)
                ((Set<?>) managementFieldLocal.get().get(tableName)).remove(field);
            return true;
        }
        // Returns false when the table has no field set bound.
        return false;
    }

    public static boolean unbindIgnoreTables(String... tableNames) {
        checkIgnoreAll();
        for (String tableName : tableNames)
            managementFieldLocal.get().remove(tableName);

        return true;
    }

    public static boolean bindIgnoreTables(String... tableNames) {
        checkIgnoreAll();
        for (String tableName : tableNames)
            managementFieldLocal.get().put(tableName, DWMybatisIgnore.ALL);

        return true;
    }


    private static void checkIgnoreAll() {
        checkAndInit();
        if (managementFieldLocal.get().containsKey(DWMybatisIgnore.ALL))
            throw new RuntimeException("already ignore all management fields");
    }

    private static void checkAndInit() {
        Map<Object, Object> ignoreTable = managementFieldLocal.get();
        if (ignoreTable == null) {
            ignoreTable = new HashMap<>();

            managementFieldLocal.set(ignoreTable);
        }
    }
}
