package com.drarenor.app.dao.dbutils;

/**
 * The SQL type a decrypted column is cast to.
 */
public enum DecryptColumnType {
    CHAR, SIGNED, DATE, DATETIME
}
