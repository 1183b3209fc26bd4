package com.drarenor.app.dao.dbutils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import net.sf.jsqlparser.JSQLParserException;

/**
 * One SQL rewrite of SqlColumnCryptoUtil, run only when there are columns to rewrite.
 */
@FunctionalInterface
public interface SqlColumnCryptoOperation {

    String applyToSql() throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException,
            NoSuchAlgorithmException, UnsupportedEncodingException, JSQLParserException;
}
