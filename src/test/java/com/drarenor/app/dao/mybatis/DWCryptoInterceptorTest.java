/*
 * Exercises the crypto plug-in against a real table. Each test registers columns through
 * DWCryptoUtil, runs a mapper call, then checks the stored bytes with MariaDB's own AES_DECRYPT
 * and the values read back. The asserts show that registrations and the private-key switch each
 * cover one statement, so they are repeated before every statement they apply to.
 */
package com.drarenor.app.dao.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.app.dao.dbutils.DecryptColumn;
import com.drarenor.app.dao.dbutils.DecryptColumnType;
import com.drarenor.app.dao.mybatis.utils.DWCryptoUtil;
import com.drarenor.app.dao.properties.DWDaoProperties;

import org.junit.jupiter.api.Test;

class DWCryptoInterceptorTest extends DWMybatisTestBase {

    /**
     * Decrypts in MariaDB itself, with the key made from the given secret.
     */
    private static Object decryptInDatabase(long id, String secret) {
        // SHA2(?, 256) builds the same hex key that the Java side derives. CAST AS CHAR turns the
        // bytes into text, and a wrong key gives null.
        return jdbc("select cast(aes_decrypt(secret, sha2(?, 256)) as char) plain from dw_item where id = ?", secret, id)
                .get(0).get("plain");
    }

    @Test
    void encryptedColumnIsReadBackDecryptedForOneStatement() {
        // Upper case on purpose: the name still matches the column secret.
        DWCryptoUtil.addEncryptColumns("SECRET");
        mapper(m -> m.insert(1, "n", "plain text"));
        assertEquals("plain text", decryptInDatabase(1, "secret-key"));
        assertEquals("n", row(1).get("name"));

        DWCryptoUtil.addDecryptColumns("secret");
        assertEquals("plain text", mapper(m -> m.select(null)).get(0).get("secret"));
        // A second select without registering again gets raw bytes, because the decrypt list
        // applied to one statement only.
        assertInstanceOf(byte[].class, mapper(m -> m.select(null)).get(0).get("secret"));

        DWCryptoUtil.addEncryptColumns("secret");
        mapper(m -> m.update(1, "n", "42"));
        assertEquals("42", decryptInDatabase(1, "secret-key"));
        DWCryptoUtil.addDecryptColumns(new DecryptColumn("secret", DecryptColumnType.SIGNED));
        // SIGNED makes the driver return a Long.
        assertEquals(42L, mapper(m -> m.select(null)).get(0).get("secret"));

        DWCryptoUtil.setForceSelectDecryptColumnAlias(false);
        DWCryptoUtil.addDecryptColumns("secret");
        // With the alias off, the label is the CAST text, so there is no key named secret.
        assertFalse(mapper(m -> m.select(null)).get(0).containsKey("secret"));
    }

    @Test
    void privateKeyIsTheTenantsOwn() {
        DWCryptoUtil.usePrivateCryptoKey();
        DWCryptoUtil.addEncryptColumns("secret");
        mapper(m -> m.insert(1, "n", "tenant text"));
        // The private key appends the profile's tenant sid, 7, to the secret, so the shared key
        // decrypts to null.
        assertEquals("tenant text", decryptInDatabase(1, "secret-key7"));
        assertNull(decryptInDatabase(1, "secret-key"));

        DWCryptoUtil.addDecryptColumns("secret");
        // Reading needs the private switch again, since it also lasted for only one statement.
        assertNull(mapper(m -> m.select(null)).get(0).get("secret"));
        DWCryptoUtil.usePrivateCryptoKey();
        DWCryptoUtil.addDecryptColumns("secret");
        assertEquals("tenant text", mapper(m -> m.select(null)).get(0).get("secret"));
    }

    @Test
    void missingSecretOrSidFails() {
        REQUEST.getProfile().clear();
        DWCryptoUtil.usePrivateCryptoKey();
        DWCryptoUtil.addEncryptColumns("secret");
        // The failure reaches the caller wrapped, so the IllegalStateException is checked as a
        // cause.
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> mapper(m -> m.insert(1, "n", "x")));
        cause(thrown, IllegalStateException.class);

        // A null secret fails even with the shared key.
        DWDaoProperties.getDefaultProperties().setCryptoKey(null);
        DWCryptoUtil.addEncryptColumns("secret");
        thrown = assertThrows(RuntimeException.class, () -> mapper(m -> m.insert(1, "n", "x")));
        cause(thrown, IllegalStateException.class);
    }
}
