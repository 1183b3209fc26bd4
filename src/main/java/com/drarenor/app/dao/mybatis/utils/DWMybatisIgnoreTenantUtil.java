/*
 * Tracks, per thread, the table names exempt from tenant handling: isIgnore is true when the table
 * name or the key DWMybatisIgnore.ALL is present in the thread's map. Only presence counts, so the
 * stored true value is never read. checkAndInit creates the map lazily, and it persists until
 * clearIgnoreTables empties it.
 */
package com.drarenor.app.dao.mybatis.utils;

import com.drarenor.app.dao.mybatis.DWMybatisIgnore;

import java.util.HashMap;
import java.util.Map;

public class DWMybatisIgnoreTenantUtil {
    static ThreadLocal<Map<Object, Boolean>> tenantIgnoreLocal = new ThreadLocal<>();

    public static boolean isIgnore(String tableName) {
        checkAndInit();
        return tenantIgnoreLocal.get().containsKey(DWMybatisIgnore.ALL)
                || tenantIgnoreLocal.get().containsKey(tableName);
    }

    public static boolean bindIgnoreTable(String tableName) {
        checkAndInit();
        tenantIgnoreLocal.get().put(tableName, true);
        return true;
    }


    public static boolean unbindIgnoreTable(String tableName) {
        checkAndInit();
        tenantIgnoreLocal.get().remove(tableName);
        return true;
    }

    public static void clearIgnoreTables() {
        checkAndInit();
        tenantIgnoreLocal.get().clear();
    }

    public static void checkAndInit() {
        Map<Object, Boolean> ignoreTable = tenantIgnoreLocal.get();
        if (ignoreTable == null) {
            ignoreTable = new HashMap<>();

            tenantIgnoreLocal.set(ignoreTable);
        }
    }
}
