package com.drarenor.app.dao.dbutils;

/**
 * A column to decrypt and the type its plain value is read as.
 */
public class DecryptColumn {

    private final String columnName;

    private final DecryptColumnType decryptColumnType;

    public DecryptColumn(String columnName, DecryptColumnType decryptColumnType) {
        this.columnName = columnName;
        this.decryptColumnType = decryptColumnType;
    }

    public String getColumnName() {
        return columnName;
    }

    public DecryptColumnType getDecryptColumnType() {
        return decryptColumnType;
    }
}
