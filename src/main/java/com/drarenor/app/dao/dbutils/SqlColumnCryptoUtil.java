/*
 * Parses a statement with JSqlParser, swaps column values or select items for AES_ENCRYPT or
 * AES_DECRYPT calls, and renders the tree back to text. Both public methods derive the key through
 * getCryptoKey. That method reads the shared DWDaoProperties secret and, for the private key, the
 * tenant sid through the Spring beans that SpringContextUtils holds, so these must be set up
 * before any rewrite runs.
 */
package com.drarenor.app.dao.dbutils;

import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.obnenia.component.mybatis.api.MybatisConfigProviderProvider;
import com.obnenia.component.mybatis.api.MybatisRequestContextProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Rewrites SQL so that named columns are encrypted and decrypted in the database with MariaDB's
 * AES_ENCRYPT and AES_DECRYPT. Only the SQL text changes: every ? stays where it was. Column names
 * match case-insensitively.
 */
public class SqlColumnCryptoUtil {

    /**
     * Wraps the value of each named column, in every row of an INSERT or in the SET of an UPDATE,
     * in AES_ENCRYPT.
     */
    public static String applyEncryptToInsertOrUpdate(String sql, Set<String> encryptColumns, boolean usePrivateCryptoKey)
            throws JSQLParserException, NoSuchAlgorithmException {
        // A parse failure surfaces as JSQLParserException, and then nothing is rewritten.
        Statement statement = CCJSqlParserUtil.parse(sql);
        // The key is derived before the statement type is checked, so even a statement this method
        // leaves alone needs the secret and, for the private key, the tenant sid.
        String key = getCryptoKey(usePrivateCryptoKey);
        if (statement instanceof Insert insert) {
            ItemsList itemsList = insert.getItemsList();
            // A multi-row VALUES list yields several rows and a single VALUES list yields one; any
            // other source, such as INSERT ... SELECT, yields none, so its values are not wrapped.
            List<ExpressionList> rows = itemsList instanceof MultiExpressionList multiExpressionList
                    ? multiExpressionList.getExpressionLists()
                    : itemsList instanceof ExpressionList expressionList ? List.of(expressionList) : Collections.emptyList();
            // Column position i pairs with value position i in each row. For (id, name, secret)
            // VALUES (?, ?, ?) only the third value becomes AES_ENCRYPT(?, '<hex key>'), so the
            // number and order of ? stay the same.
            for (int i = 0; i < insert.getColumns().size(); i++) {
                if (containsIgnoreCase(encryptColumns, insert.getColumns().get(i).getColumnName())) {
                    for (ExpressionList row : rows) {
                        row.getExpressions().set(i, aesFunction("AES_ENCRYPT", row.getExpressions().get(i), key));
                    }
                }
            }
        } else if (statement instanceof Update update) {
            // Each UpdateSet covers one a = x or (a, b) = (x, y) group, and its columns and
            // expressions pair by index as in the insert branch.
            for (UpdateSet updateSet : update.getUpdateSets()) {
                for (int i = 0; i < updateSet.getColumns().size(); i++) {
                    if (containsIgnoreCase(encryptColumns, updateSet.getColumns().get(i).getColumnName())) {
                        updateSet.getExpressions().set(i, aesFunction("AES_ENCRYPT", updateSet.getExpressions().get(i), key));
                    }
                }
            }
        }
        // The tree is rendered again, so spacing and keyword case may differ from the input even
        // when no column matched.
        return statement.toString();
    }

    /**
     * In a plain SELECT, each named column item becomes CAST(AES_DECRYPT(column, key) AS type). An
     * item without an alias gets the column name as its alias when forceSelectDecryptColumnAlias is
     * set, so the result keeps its label.
     */
    public static String applyDecryptToQuery(String sql, Map<String, DecryptColumnType> decryptColumns, boolean usePrivateCryptoKey,
            boolean forceSelectDecryptColumnAlias) throws JSQLParserException, NoSuchAlgorithmException {
        Statement statement = CCJSqlParserUtil.parse(sql);
        // Anything but a single plain SELECT, such as a UNION or a non-query, comes back as the
        // original text.
        if (!(statement instanceof Select select) || !(select.getSelectBody() instanceof PlainSelect plainSelect)) {
            return sql;
        }
        String key = getCryptoKey(usePrivateCryptoKey);
        for (SelectItem selectItem : plainSelect.getSelectItems()) {
            // Only bare column items qualify, so *, functions and computed items are left alone.
            // getColumnName drops any table prefix, so t.secret matches secret.
            if (selectItem instanceof SelectExpressionItem item && item.getExpression() instanceof Column column) {
                DecryptColumnType type = getIgnoreCase(decryptColumns, column.getColumnName());
                if (type == null) {
                    continue;
                }
                // With secret mapped to SIGNED, the item becomes CAST(AES_DECRYPT(secret, '<hex
                // key>') AS SIGNED). With a wrong key, AES_DECRYPT gives NULL rather than an
                // error.
                item.setExpression(new CastExpression().withUseCastKeyword(true)
                        .withLeftExpression(aesFunction("AES_DECRYPT", column, key))
                        .withType(new ColDataType(type.name())));
                // Without an alias, the result label would be the CAST expression's text; an alias
                // the query already has is kept.
                if (item.getAlias() == null && forceSelectDecryptColumnAlias) {
                    item.setAlias(new Alias(column.getColumnName()));
                }
            }
        }
        return statement.toString();
    }

    /**
     * The value comes first and the key second, the key as a quoted string literal.
     */
    private static Function aesFunction(String name, Expression value, String key) {
        Function function = new Function();
        function.setName(name);
        function.setParameters(new ExpressionList(value, new StringValue(key)));
        return function;
    }

    private static boolean containsIgnoreCase(Set<String> columns, String columnName) {
        return columns.stream().anyMatch(columnName::equalsIgnoreCase);
    }

    /**
     * If two keys differ only in case, whichever the map iterates first wins.
     */
    private static DecryptColumnType getIgnoreCase(Map<String, DecryptColumnType> columns, String columnName) {
        for (Map.Entry<String, DecryptColumnType> entry : columns.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(columnName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The hex SHA-256 of the secret of DWDaoProperties, followed, for the private key, by the
     * current tenant sid. Only hex digits reach the SQL.
     */
    private static String getCryptoKey(boolean usePrivateCryptoKey) throws NoSuchAlgorithmException {
        String secret = DWDaoProperties.getDefaultProperties().getCryptoKey();
        // A null secret and an empty secret both fail here, before any key is built.
        if (StringUtils.isEmpty(secret)) {
            throw new IllegalStateException("crypto key is not set in DWDaoProperties");
        }
        if (usePrivateCryptoKey) {
            MybatisConfigProviderProvider configProvider = (MybatisConfigProviderProvider) SpringContextUtils.getBean("mybatisConfigProviderProvider");
            MybatisRequestContextProvider requestContextProvider = (MybatisRequestContextProvider) SpringContextUtils.getBean("mybatisRequestContextProvider");
            // The profile key is whatever name the config provider reports for the tenant sid.
            Object tenantSid = requestContextProvider.getProfile().get(configProvider.getIAMTenantSidKey());
            if (tenantSid == null) {
                throw new IllegalStateException("tenant sid is missing in profile for the private crypto key");
            }
            // This is plain concatenation: secret S with sid 7 gives S7, so each tenant gets its
            // own key, and data written with one key reads as NULL with another.
            secret += tenantSid;
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        // The 32 digest bytes become 64 lowercase hex characters, the same text that MariaDB's
        // SHA2(secret, 256) returns.
        return HexFormat.of().formatHex(digest);
    }
}
