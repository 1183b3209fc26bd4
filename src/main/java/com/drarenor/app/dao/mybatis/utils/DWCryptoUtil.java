/*
 * Static facade over a per-thread CryptoContext, which callers use before running SQL on the same
 * thread to mark columns for encryption and decryption, request the tenant-specific key and set
 * alias-based decryption. Each thread gets its own context lazily from ThreadLocal.withInitial.
 * Settings only accumulate: columns are added and flags are set, and nothing is cleared until
 * resetThreadLocal removes the context, after which the next call starts from fresh defaults. On
 * pooled threads, columns and flags therefore carry over to the next task unless resetThreadLocal
 * is called after each unit of work.
 */
package com.drarenor.app.dao.mybatis.utils;

import com.drarenor.app.dao.dbutils.DecryptColumn;
import com.drarenor.app.dao.dbutils.DecryptColumnType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * DW-MYBATIS CryptoUtil
 * <p>
 * 加解密工具类
 */
public class DWCryptoUtil {

    /**
     * Because of withInitial, get never returns null, so the methods below need no null check.
     */
    private static ThreadLocal<CryptoContext> cryptoThreadLocal = ThreadLocal.withInitial(CryptoContext::new);

    /**
     * 以特定租户的密文进行解密动作
     */
    public static void usePrivateCryptoKey() {
        CryptoContext cryptoContext = cryptoThreadLocal.get();

        // No method here sets the flag back to false; only resetThreadLocal restores the default.
        cryptoContext.setUsePrivateCryptoKey(true);
    }

    /**
     * 获取当前线程是否使用特定租户密文进行解密动作
     */
    public static boolean isUsePrivateCryptoKey() {
        CryptoContext cryptoContext = cryptoThreadLocal.get();

        return cryptoContext.isUsePrivateCryptoKey();
    }

    /**
     * 将当前的栏位名称放入加密栏位名称列表
     *
     * @param columnNames 栏位名称列表
     */
    public static void addEncryptColumns(String... columnNames) {
        // Names are copied into a set first so duplicates collapse; adding a name already present
        // leaves the set unchanged.
        Set<String> newColumnNameSet = new HashSet<>();
        Collections.addAll(newColumnNameSet, columnNames);

        CryptoContext cryptoContext = cryptoThreadLocal.get();

        Set<String> currentColumnNameSet = cryptoContext.getEncryptColumns();

        currentColumnNameSet.addAll(newColumnNameSet);

        cryptoContext.setEncryptColumns(currentColumnNameSet);
    }

    /**
     * 获取当前线程中设置需要加密的栏位名称集合
     *
     * @return 栏位名称集合
     */
    public static Set<String> getEncryptColumns() {
        CryptoContext cryptoContext = cryptoThreadLocal.get();

        // Returns the live set held by the context, so a caller's changes affect later lookups on
        // this thread.
        Set<String> encryptColumnSet = cryptoContext.getEncryptColumns();

        return encryptColumnSet;
    }

    /**
     * 将当前线程中栏位名称放入需要解密的栏位名称集合
     *
     * @param columnNames 为栏位名称可变参数
     */
    public static void addDecryptColumns(String... columnNames) {
        CryptoContext cryptoContext = cryptoThreadLocal.get();

        Map<String, DecryptColumnType> currentDecryptColumnMap = cryptoContext.getDecryptColumns();

        for (String columnName : columnNames) {
            // Plain names default to CHAR. A later call for the same name, from either overload,
            // overwrites the type, so the last call wins.
            currentDecryptColumnMap.put(columnName, DecryptColumnType.CHAR);
        }

        cryptoContext.setDecryptColumns(currentDecryptColumnMap);
    }

    /**
     * 将当前线程中栏位名称放入需要解密的栏位名称集合，指定栏位类型
     *
     * @param decryptColumns 需要解密的栏位集合
     *
     */
    public static void addDecryptColumns(DecryptColumn... decryptColumns) {
        CryptoContext cryptoContext = cryptoThreadLocal.get();

        Map<String, DecryptColumnType> currentDecryptColumnMap = cryptoContext.getDecryptColumns();

        for (DecryptColumn decryptColumn : decryptColumns) {
            currentDecryptColumnMap.put(decryptColumn.getColumnName(), decryptColumn.getDecryptColumnType());
        }

        cryptoContext.setDecryptColumns(currentDecryptColumnMap);
    }

    /**
     * 获取当前线程中设置需要进行解密的栏位名称集合
     *
     * @return 栏位名称集合
     */
    public static Map<String, DecryptColumnType> getDecryptColumns() {
        CryptoContext cryptoContext = cryptoThreadLocal.get();

        Map<String, DecryptColumnType> decryptColumnMap = cryptoContext.getDecryptColumns();

        return decryptColumnMap;
    }

    /**
     * 设置是否强制通过alias名称进行解密
     *
     * @param forceSelectDecryptColumnAlias 是否强制
     */
    public static void setForceSelectDecryptColumnAlias(boolean forceSelectDecryptColumnAlias) {
        CryptoContext cryptoContext = cryptoThreadLocal.get();

        cryptoContext.setForceSelectDecryptColumnAlias(forceSelectDecryptColumnAlias);
    }

    /**
     * 获取当前线程是否强制通过alias名称进行解密
     */
    public static boolean isForceSelectDecryptColumnAlias() {
        CryptoContext cryptoContext = cryptoThreadLocal.get();

        return cryptoContext.isForceSelectDecryptColumnAlias();
    }

    /**
     * 释放当前线程局部变量
     */
    public static void resetThreadLocal() {
        // remove drops the context; the next get on this thread builds a new one with default
        // values.
        cryptoThreadLocal.remove();
    }

}
