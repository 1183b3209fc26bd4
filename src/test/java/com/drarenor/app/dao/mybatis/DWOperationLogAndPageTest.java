/*
 * Checks that the plug-ins record each executed statement in the request's operate log when
 * logging is switched on, and that a page query returns one page of the current tenant's rows with
 * its total.
 */
package com.drarenor.app.dao.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarenor.app.dao.mybatis.page.DWPage;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWSQLOptionsBuilder;
import com.drarenor.app.data.IDWSQLOptions;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DWOperationLogAndPageTest extends DWMybatisTestBase {

    @SuppressWarnings("unchecked")
    private static Map<Integer, Map<String, Object>> sqlMap() {
        // The log keeps statements under "sqlMap", keyed by their order within the request,
        // starting at 1.
        return (Map<Integer, Map<String, Object>>) REQUEST.getOperateLog().get("sqlMap");
    }

    @Test
    void eachStatementIsLoggedUnderSqlMap() {
        // resetState empties the operate log, which leaves logging off, so the test turns it on.
        REQUEST.getOperateLog().put("isLogRecord", true);
        mapper(m -> m.insert(1, "logged", null));
        mapper(m -> m.select(null));

        // The two mapper calls use separate sessions but share the thread's operate log, giving
        // keys 1 and 2.
        assertEquals(Set.of(1, 2), sqlMap().keySet());
        // The logged statement is not the mapper text verbatim: its keywords come out upper-case.
        assertTrue(((String) sqlMap().get(1).get("statement")).startsWith("INSERT INTO dw_item"));
        // Parameters are the bound values in order, the null secret included.
        assertEquals(Arrays.asList(1L, "logged", null), sqlMap().get(1).get("parameters"));
        assertInstanceOf(Long.class, sqlMap().get(1).get("costTime"));
        assertTrue(((String) sqlMap().get(2).get("statement")).startsWith("SELECT id, name, secret FROM dw_item"));
    }

    @Test
    void sqlLogIsLeftOutWhenSwitchedOff() {
        // Without isLogRecord nothing is logged.
        mapper(m -> m.insert(1, "no log record", null));
        assertFalse(REQUEST.getOperateLog().containsKey("sqlMap"));

        REQUEST.getOperateLog().put("isLogRecord", true);
        // isLogRecord alone is not enough; isLogSqlRecord false keeps the SQL out.
        REQUEST.getOperateLog().put("isLogSqlRecord", false);
        mapper(m -> m.select(null));
        assertFalse(REQUEST.getOperateLog().containsKey("sqlMap"));

        REQUEST.getOperateLog().put("isLogSqlRecord", true);
        IDWSQLOptions options = new DWDataSetOperationOption();
        // Even with both switches on, this per-statement option turns logging off for that call.
        options.set(DWSQLOptionsBuilder.OPTION_LOG_OPERATION_ENABLED, false);
        mapper(m -> m.select(options));
        assertFalse(REQUEST.getOperateLog().containsKey("sqlMap"));
    }

    @Test
    void pageGivesTheTotalAndOneTenantFilteredPage() {
        // Rows 1 to 3 belong to tenant 7 and row 4 to tenant 8, seeded past the plug-ins.
        jdbc("insert into dw_item (id, name, tenantsid) values (1, 'a', 7), (2, 'b', 7), (3, 'c', 7), (4, 'd', 8)");
        // Page 2 of size 2: the offset (2 - 1) * 2 = 2 skips ids 1 and 2, leaving id 3. The total
        // of 3 shows the count query is filtered by tenant too.
        IPage<Map<String, Object>> page = mapper(m -> m.page(new DWPage<>(2, 2)));
        assertEquals(3, page.getTotal());
        assertEquals(List.of(3L), page.getRecords().stream().map(r -> r.get("id")).toList());
    }
}
