/*
 * Holds one thread's encryption settings for DWCryptoUtil: a private-key flag, the names of
 * columns to encrypt, the columns to decrypt with their types, and whether decryption goes by
 * column alias. The getters return the live collections, so changes made through them stay in this
 * context.
 */
package com.drarenor.app.dao.mybatis.utils;

import com.drarenor.app.dao.dbutils.DecryptColumnType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class CryptoContext {
    private boolean usePrivateCryptoKey = false;

    private Set<String> encryptColumns = new HashSet<>();

    private Map<String, DecryptColumnType> decryptColumns = new HashMap<>();

    /**
     * Defaults to true, unlike the private-key flag, so a fresh context uses alias-based
     * decryption unless told otherwise.
     */
    private boolean forceSelectDecryptColumnAlias = true;

    public boolean isUsePrivateCryptoKey() {
        return usePrivateCryptoKey;
    }

    public void setUsePrivateCryptoKey(boolean usePrivateCryptoKey) {
        this.usePrivateCryptoKey = usePrivateCryptoKey;
    }

    public Set<String> getEncryptColumns() {
        return encryptColumns;
    }

    public void setEncryptColumns(Set<String> encryptColumns) {
        this.encryptColumns = encryptColumns;
    }

    public Map<String, DecryptColumnType> getDecryptColumns() {
        return decryptColumns;
    }

    public void setDecryptColumns(Map<String, DecryptColumnType> decryptColumns) {
        this.decryptColumns = decryptColumns;
    }

    public boolean isForceSelectDecryptColumnAlias() {
        return forceSelectDecryptColumnAlias;
    }

    public void setForceSelectDecryptColumnAlias(boolean forceSelectDecryptColumnAlias) {
        this.forceSelectDecryptColumnAlias = forceSelectDecryptColumnAlias;
    }
}
