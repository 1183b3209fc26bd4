/*
 * Checks tenant isolation through the mapper. Statements without markers get the current tenant's
 * condition and column added, and %%{...}%% markers are replaced with the profile's sid. Ignore
 * markers, ignored tables and disabled tenancy lift the condition, and a marked statement fails
 * when there is no sid. Seeding and checking go through jdbc(...), so rows of tenant 8 can exist
 * and be seen beside those of tenant 7.
 */
package com.drarenor.app.dao.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.app.dao.mybatis.utils.DWMybatisIgnoreTenantUtil;
import com.drarenor.app.data.exceptions.DWDataException;

import java.util.List;

import org.junit.jupiter.api.Test;

class DWTenantIsolationTest extends DWMybatisTestBase {

    @Test
    void untaggedStatementsAreIsolatedByTenant() {
        // The mapper's insert names no tenant column, yet the row gets 7 from the profile.
        mapper(m -> m.insert(1, "seven", null));
        assertEquals(7L, row(1).get("tenantsid"));
        // Seeded past the plug-ins so that another tenant's row exists.
        jdbc("insert into dw_item (id, name, tenantsid) values (?, ?, ?)", 2, "eight", 8);

        assertEquals(1, (int) mapper(m -> m.select(null)).size());
        // Updates and deletes on tenant 8's row match nothing, while the same calls on row 1 match
        // one row.
        assertEquals(0, (int) mapper(m -> m.update(2, "changed", null)));
        assertEquals(0, (int) mapper(m -> m.delete(2)));
        assertEquals(1, (int) mapper(m -> m.update(1, "changed", null)));
        assertEquals("changed", row(1).get("name"));
        assertEquals(1, (int) mapper(m -> m.delete(1)));
        // Row 2 keeps its name, so the update on it left it untouched.
        assertEquals("eight", row(2).get("name"));
    }

    @Test
    void ignoredTableOrTenancyOffGetsNoCondition() {
        jdbc("insert into dw_item (id, tenantsid) values (1, 7), (2, 8)");
        // Binding the table lifts both the select filter and the tenant value on insert.
        DWMybatisIgnoreTenantUtil.bindIgnoreTable("dw_item");
        assertEquals(2, (int) mapper(m -> m.select(null)).size());
        mapper(m -> m.insert(3, "untenanted", null));
        assertEquals(null, row(3).get("tenantsid"));

        DWMybatisIgnoreTenantUtil.unbindIgnoreTable("dw_item");
        // Rows 1, 2 and 3 hold tenants 7, 8 and null; once the table is unbound only row 1
        // matches.
        assertEquals(1, (int) mapper(m -> m.select(null)).size());

        // With tenancy off nothing is filtered, so all three rows come back.
        CONFIG.setTenantEnabled(false);
        assertEquals(3, (int) mapper(m -> m.select(null)).size());
    }

    @Test
    void tenantTagsAreReplacedWithTheProfileSid() {
        // With null options the tenant marker is still filled with 7.
        mapper(m -> m.insertTagged(1, "tagged", null));
        assertEquals(7L, row(1).get("tenantsid"));
        jdbc("insert into dw_item (id, tenantsid) values (2, 8)");

        assertEquals(List.of(1L), mapper(m -> m.selectTagged()));
        // This statement also carries an ignore marker, yet its tenant marker keeps the filter.
        assertEquals(List.of(1L), mapper(m -> m.selectTaggedAlias()));
        assertEquals(1, (int) mapper(m -> m.updateTagged(1, "renamed", null)));
        assertEquals(0, (int) mapper(m -> m.updateTagged(2, "renamed", null)));
    }

    @Test
    void ignoreTagsAloneDropTheTenantCondition() {
        jdbc("insert into dw_item (id, tenantsid) values (1, 7), (2, 8)");
        // Ignore markers with no tenant marker beside them return both tenants' rows and leave the
        // tenant column null on insert.
        assertEquals(List.of(1L, 2L), mapper(m -> m.selectIgnoreTagged()));
        mapper(m -> m.insertIgnoreTagged(3, "no tenant"));
        assertEquals(null, row(3).get("tenantsid"));
    }

    @Test
    void taggedStatementWithoutSidFailsWith13013() {
        // The profile has no "tenantSid" entry while tenancy is on.
        REQUEST.getProfile().clear();
        RuntimeException thrown = assertThrows(RuntimeException.class, () -> mapper(m -> m.selectTagged()));
        // MyBatis wraps the failure, so the DWDataException is looked for down the cause chain.
        assertEquals("13013", cause(thrown, DWDataException.class).getCode());
    }

    @Test
    void tenancyOffRemovesEveryTag() {
        CONFIG.setTenantEnabled(false);
        // The cleared profile shows that no sid is needed once tenancy is off.
        REQUEST.getProfile().clear();
        jdbc("insert into dw_item (id, tenantsid) values (1, 7), (2, 8)");
        assertEquals(List.of(1L, 2L), mapper(m -> m.selectTagged()));
        assertEquals(List.of(1L, 2L), mapper(m -> m.selectTaggedAlias()));
        mapper(m -> m.insertTagged(3, "no tenant", null));
        // Tenant markers vanish on insert too, leaving the column null.
        assertEquals(null, row(3).get("tenantsid"));
    }
}
