/*
 * Checks management fields and tenant filling on dw_item through two paths: mapper calls that pass
 * the MyBatis plug-ins, and DWMybatisSqlManagementField used directly as an IDWSQLFilter on
 * DWSqlInfo and DWDataRow. Most tests switch the feature on with enable(), then assert the
 * resolver's values (tester, NOW) and tenant sid 7 in the stored rows. Options objects carry
 * per-call settings such as the alias name, switching off, and ignoring custom values.
 */
package com.drarenor.app.dao.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.dao.filter.DWManagementFieldResolverHolder;
import com.drarenor.app.dao.mybatis.interceptor.DWMybatisTenantLineHandler;
import com.drarenor.app.dao.mybatis.interceptor.DWMybatisTenantLineInnerInterceptor;
import com.drarenor.app.dao.mybatis.utils.DWManagementFieldUtil;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDataException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DWManagementFieldTest extends DWMybatisTestBase {

    /**
     * Sets the flag on the shared properties; without it, tagged SQL just loses its tags, as
     * tagsAreRemovedWhenSwitchedOff shows.
     */
    private static void enable() {
        DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().setMgmtFieldEnabled(true);
    }

    @Test
    void tagsAreFilledFromTheResolverClass() throws Exception {
        enable();
        // One tagged insert fills create_by, create_date and tenantsid.
        mapper(m -> m.insertTagged(1, "tagged", null));
        Map<String, Object> row = row(1);
        assertEquals("tester", row.get("create_by"));
        assertEquals(NOW, row.get("create_date"));
        assertEquals(7L, row.get("tenantsid"));

        IDWSQLOptions options = new DWDataSetOperationOption();
        // Sets the alias t for the management columns of the tagged update.
        DWMybatisSqlManagementField.setManagementFieldAliasName(options, "t");
        assertEquals(1, (int) mapper(m -> m.updateTagged(1, "renamed", options)));
        assertEquals("tester", row(1).get("modified_by"));
        assertEquals(NOW, row(1).get("modified_date"));

        // covertMgmtTag strips the disable tag and leaves the rest of the text, trailing space
        // included.
        String sql = new DWMybatisTenantLineInnerInterceptor(new DWMybatisTenantLineHandler())
                .covertMgmtTag("update dw_item set name = ? " + DWMybatisSqlManagementField.TAG_DISABLE_MGMT_FIELDS, options);
        assertEquals("update dw_item set name = ? ", sql);
    }

    /**
     * A user name with a quote, a backslash and a dollar sign, and a plain java.util.Date.
     */
    public static class LiteralValuesResolver extends TestResolver {
        /**
         * A quote and a backslash would break a hand-built SQL literal, and a backslash or $1 has
         * special meaning in a java.util.regex replacement; the asserts require the value to
         * arrive unchanged.
         */
        @Override
        public Object getFieldValue(String field) {
            // A plain java.util.Date rather than a Timestamp; NOW.getTime() keeps the same
            // instant, so the stored value compares equal to NOW.
            return field.endsWith("_by") ? "o'k\\$1" : new Date(NOW.getTime());
        }
    }

    @Test
    void resolverValuesAreWrittenLiterally() {
        enable();
        // Set both as a class name in the properties and as an instance in the holder, so either
        // source yields this resolver.
        DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().setMgmtFieldResolver(LiteralValuesResolver.class.getName());
        DWManagementFieldResolverHolder.getInstance().setDefaultResolver(new LiteralValuesResolver());
        mapper(m -> m.insertTagged(1, "tagged", null));
        IDWSQLOptions options = new DWDataSetOperationOption();
        DWMybatisSqlManagementField.setManagementFieldAliasName(options, "t");
        mapper(m -> m.updateTagged(1, "renamed", options));
        mapper(m -> m.insert(2, "plain", null));
        mapper(m -> m.update(2, "updated", null));
        // Row 1 went through tags and row 2 through an untagged insert and update; both must store
        // the values exactly.
        for (long id : new long[] {1, 2}) {
            assertEquals("o'k\\$1", row(id).get("create_by"));
            assertEquals("o'k\\$1", row(id).get("modified_by"));
            assertEquals(NOW, row(id).get("create_date"));
            assertEquals(NOW, row(id).get("modified_date"));
        }

        DWSqlInfo update = new DWSqlInfo("update dw_item set name = ?" + DWMybatisSqlManagementField.TAG_MGMT_FIELD_UPDATE_COLUMNS
                + " where id = ?", List.of("dao", 2L));
        // Expanding the tag appends the resolver values to the DWSqlInfo parameter list, so the
        // literal travels as a bound value.
        new DWMybatisSqlManagementField(new LiteralValuesResolver()).doFilter(update, null);
        // Cleared first, so the asserted values can only come from the filtered update.
        jdbc("update dw_item set modified_by = null, modified_date = null");
        jdbc(update.getSql(), update.getParametersAsList().toArray());
        assertEquals("o'k\\$1", row(2).get("modified_by"));
        assertEquals(NOW, row(2).get("modified_date"));
    }

    @Test
    void tagsAreRemovedWhenSwitchedOff() {
        // Not enabled yet: the tags vanish, the insert still runs, and create_by stays null.
        mapper(m -> m.insertTagged(1, "off in properties", null));
        assertNull(row(1).get("create_by"));

        enable();
        IDWSQLOptions options = new DWDataSetOperationOption();
        // Enabled globally but switched off for this call through the options.
        DWMybatisSqlManagementField.disableInOptions(options);
        mapper(m -> m.insertTagged(2, "off in options", options));
        assertNull(row(2).get("create_by"));
        assertEquals("off in options", row(2).get("name"));
    }

    @Test
    void untaggedInsertAndUpdateGetTheResolverFields() {
        enable();
        // The first call creates row 1 with the create fields and the tenant only; the same call
        // again on that id changes the name and now sets modified_by.
        mapper(m -> m.upsert(1, "custom", "first"));
        Map<String, Object> row = row(1);
        assertEquals("tester", row.get("create_by"));
        assertEquals(NOW, row.get("create_date"));
        assertEquals("first", row.get("name"));
        assertEquals(7L, row.get("tenantsid"));
        assertNull(row.get("modified_by"));

        mapper(m -> m.upsert(1, "custom", "second"));
        assertEquals("second", row(1).get("name"));
        assertEquals("tester", row(1).get("modified_by"));

        mapper(m -> m.insert(2, "plain", null));
        mapper(m -> m.update(2, "updated", null));
        assertEquals("tester", row(2).get("create_by"));
        assertEquals(NOW, row(2).get("modified_date"));
        assertEquals("updated", row(2).get("name"));

        // An insert with no column list must still run.
        mapper(m -> m.insertWithoutColumns(3, "no columns"));
        assertEquals("no columns", row(3).get("name"));

        mapper(m -> m.insertRows(4, "row", "custom"));
        mapper(m -> m.updateWithFunction(5, "changed", "custom"));
        // The names end in ! from the statements' own SQL, and the management fields are added
        // alongside.
        assertEquals("row!", row(4).get("name"));
        assertEquals("changed!", row(5).get("name"));
        for (long id : new long[] {4, 5}) {
            assertEquals("tester", row(id).get("create_by"));
            assertEquals(NOW, row(id).get("create_date"));
        }
        assertEquals("tester", row(5).get("modified_by"));
        assertEquals(NOW, row(5).get("modified_date"));
    }

    @Test
    void ignoredTablesAndFieldsAreSkipped() {
        enable();
        // A table that is ignored as a whole gets no fields.
        DWManagementFieldUtil.bindIgnoreTable("dw_item");
        mapper(m -> m.insert(1, "ignored", null));
        assertNull(row(1).get("create_by"));

        DWManagementFieldUtil.unbindIgnoreTable("dw_item");
        // Ignoring some fields of the table drops just those, so create_by and modified_date are
        // still filled.
        DWManagementFieldUtil.bindIgnoreFileds("dw_item", "create_date", "modified_by");
        mapper(m -> m.insert(2, "half", null));
        mapper(m -> m.update(2, "half updated", null));
        assertEquals("tester", row(2).get("create_by"));
        assertNull(row(2).get("create_date"));
        assertNull(row(2).get("modified_by"));
        assertEquals(NOW, row(2).get("modified_date"));

        // ignoreAll skips every table.
        DWManagementFieldUtil.ignoreAll();
        mapper(m -> m.insert(3, "all ignored", null));
        assertNull(row(3).get("create_by"));
    }

    @Test
    void ignoreRules() {
        // Binding fields returns true, but a table with only field-level ignores is not ignored as
        // a whole.
        assertTrue(DWManagementFieldUtil.bindIgnoreFileds("a", "x", "y"));
        assertTrue(DWManagementFieldUtil.isIgnore("a", "x"));
        assertFalse(DWManagementFieldUtil.isIgnore("a"));
        assertTrue(DWManagementFieldUtil.unbindIgnoreFileds("a", "x"));
        assertFalse(DWManagementFieldUtil.isIgnore("a", "x"));
        // Unbinding from a table with nothing bound returns false rather than throwing.
        assertFalse(DWManagementFieldUtil.unbindIgnoreFileds("b", "x"));

        DWManagementFieldUtil.bindIgnoreTable("b");
        assertTrue(DWManagementFieldUtil.isIgnore("b", "any"));
        // Once the table itself is ignored, field-level bind and unbind both throw.
        assertThrows(RuntimeException.class, () -> DWManagementFieldUtil.bindIgnoreFileds("b", "x"));
        assertThrows(RuntimeException.class, () -> DWManagementFieldUtil.unbindIgnoreFileds("b", "x"));

        // After ignoreAll, per-table bind and unbind throw; clearIgnoreTables lifts it.
        DWManagementFieldUtil.ignoreAll();
        assertTrue(DWManagementFieldUtil.isIgnore("any table"));
        assertThrows(RuntimeException.class, () -> DWManagementFieldUtil.unbindIgnoreTable("c"));
        assertThrows(RuntimeException.class, () -> DWManagementFieldUtil.bindIgnoreTables("c"));
        assertThrows(RuntimeException.class, () -> DWManagementFieldUtil.unbindIgnoreTables("c"));
        DWManagementFieldUtil.clearIgnoreTables();
        assertFalse(DWManagementFieldUtil.isIgnore("any table"));
    }

    /**
     * A fresh filter with TestResolver for each call.
     */
    private static DWMybatisSqlManagementField filter() {
        return new DWMybatisSqlManagementField(new TestResolver());
    }

    @Test
    void sqlFilterExpandsTagsWithPlaceholders() {
        enable();
        // Three values for the three ? placeholders before expansion.
        DWSqlInfo insert = new DWSqlInfo("insert into dw_item (id, tenantsid, name" + DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_COLUMNS
                + ") values (?, ?, ?" + DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_PARAMS + ")", List.of(1L, 7L, "dao"));
        filter().doFilter(insert, null);
        // Each tag brings its own leading comma and one ? per field, so three parameters become
        // five, with the resolver values appended after 1, 7 and dao.
        assertEquals("insert into dw_item (id, tenantsid, name, create_by, create_date) values (?, ?, ?, ?, ?)", insert.getSql());
        jdbc(insert.getSql(), insert.getParametersAsList().toArray());
        assertEquals("tester", row(1).get("create_by"));

        IDWSQLOptions options = new DWDataSetOperationOption();
        DWMybatisSqlManagementField.setManagementFieldAliasName(options, "t");
        // The trailing disable tag is present, yet with management fields on, modified_date is
        // still filled below.
        DWSqlInfo update = new DWSqlInfo("update dw_item t set t.name = ?" + DWMybatisSqlManagementField.TAG_MGMT_FIELD_UPDATE_COLUMNS
                + " where t.id = ?" + DWMybatisSqlManagementField.TAG_DISABLE_MGMT_FIELDS, List.of("o'dao", 1L));
        filter().doFilter(update, options);
        jdbc(update.getSql(), update.getParametersAsList().toArray());
        assertEquals("o'dao", row(1).get("name"));
        assertEquals(NOW, row(1).get("modified_date"));
    }

    @Test
    void sqlFilterErrorsAndDisabledPath() {
        enable();
        DWSqlInfo untagged = new DWSqlInfo("update dw_item set name = ?", List.of("x"));
        // With management fields on, an update without the update tag fails with code 13014.
        assertEquals("13014", assertThrows(DWDataException.class, () -> filter().doFilter(untagged, null)).getCode());

        IDWSQLOptions options = new DWDataSetOperationOption();
        // Switched off for this call through the options.
        DWMybatisSqlManagementField.setEnabledInOptions(options, false);
        DWSqlInfo disabled = new DWSqlInfo("update dw_item set name = ?" + DWMybatisSqlManagementField.TAG_MGMT_FIELD_UPDATE_COLUMNS
                + DWMybatisSqlManagementField.TAG_DISABLE_MGMT_FIELDS, new ArrayList<>(List.of("x")));
        filter().doFilter(disabled, options);
        // Only the disable tag is removed; the update-columns tag stays in the SQL and no
        // parameter is added.
        assertEquals("update dw_item set name = ?" + DWMybatisSqlManagementField.TAG_MGMT_FIELD_UPDATE_COLUMNS, disabled.getSql());
        assertEquals(List.of("x"), disabled.getParametersAsList());
    }

    @Test
    void rowFilterSetsFieldsByRowState() {
        enable();
        DWDataRow newRow = new DWDataRow(DWDataRow.RowState.NEW);
        // The NEW row already holds a value for an update field.
        newRow.set("modified_by", "someone");
        filter().doFilter(newRow, null);
        // The NEW row ends up with just the insert fields, and the preset modified_by is gone.
        assertEquals(Map.of("create_by", "tester", "create_date", NOW), newRow.getData());

        DWDataRow updatedRow = new DWDataRow(DWDataRow.RowState.UPDATED);
        updatedRow.set("create_by", "someone");
        IDWSQLOptions options = new DWDataSetOperationOption();
        // Ignoring custom values keeps the row's own create_by while the update fields are added.
        DWMybatisSqlManagementField.setIgnoreCustomValueInOptions(options, true);
        filter().doFilter(updatedRow, options);
        assertEquals(Map.of("create_by", "someone", "modified_by", "tester", "modified_date", NOW), updatedRow.getData());

        DWDataRow unchanged = new DWDataRow(DWDataRow.RowState.UNCHANGED);
        filter().doFilter(unchanged, null);
        // An unchanged row gets nothing.
        assertTrue(unchanged.getData().isEmpty());

        DWMybatisSqlManagementField.disableInOptions(options);
        DWDataRow untouched = new DWDataRow(DWDataRow.RowState.NEW);
        // Switched off in the options, so even a NEW row gets nothing.
        filter().doFilter(untouched, options);
        assertTrue(untouched.getData().isEmpty());
    }
}
