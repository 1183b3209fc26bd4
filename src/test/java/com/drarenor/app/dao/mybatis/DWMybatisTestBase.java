/*
 * Shared fixture for the MyBatis plug-in tests. It builds one data source and session factory for
 * the ItemMapper statements and creates the dw_item table once. Before each test it puts the
 * shared switches back. Tests call mapper(...) to go through the plug-ins, and jdbc(...) or
 * row(...) to seed or read the table directly, so they can compare what the plug-ins wrote with
 * what the database holds. CONFIG and REQUEST are static and shared by all subclasses; tests may
 * change them because resetState restores them.
 */
package com.drarenor.app.dao.mybatis;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.drarenor.app.dao.filter.DWManagementFieldResolverHolder;
import com.drarenor.app.dao.mybatis.example.DWMybatisExample;
import com.drarenor.app.dao.mybatis.page.DWPage;
import com.drarenor.app.dao.mybatis.utils.DWCryptoUtil;
import com.drarenor.app.dao.mybatis.utils.DWManagementFieldUtil;
import com.drarenor.app.dao.mybatis.utils.DWMybatisIgnoreTenantUtil;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.data.IDWSQLOptions;
import com.obnenia.component.mybatis.api.SimpleMybatisConfigProvider;
import com.obnenia.component.mybatis.api.ThreadLocalMybatisRequestContextProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.BeforeEach;

/**
 * Wires the plug-ins into MyBatis on MariaDB as the example does, and resets the per-thread state
 * before each test. Tenant column "tenantsid", sid key "tenantSid", current tenant 7.
 */
public abstract class DWMybatisTestBase {

    /**
     * The constructor takes the tenant column, the profile key of the sid, and whether tenancy is
     * on. The column name matches the tenantsid column created below, and tests switch tenancy off
     * through setTenantEnabled.
     */
    static final SimpleMybatisConfigProvider CONFIG = new SimpleMybatisConfigProvider("tenantsid", "tenantSid", true);
    static final ThreadLocalMybatisRequestContextProvider REQUEST = new ThreadLocalMybatisRequestContextProvider();
    /**
     * The time TestResolver returns for management fields not ending in _by, so assertions can
     * compare exact timestamps.
     */
    static final Timestamp NOW = Timestamp.valueOf("2026-01-02 03:04:05");
    static final PooledDataSource DATA_SOURCE = DWMybatisExample.dataSource();
    /**
     * Static initializers run in textual order, so DATA_SOURCE exists before the factory is built
     * on it and before the static block below makes its jdbc calls.
     */
    static final SqlSessionFactory FACTORY = DWMybatisExample.sqlSessionFactory(DATA_SOURCE, new TestResolver(), ItemMapper.class);

    static {
        // CONFIG and REQUEST go to the example's context set-up before the table is recreated;
        // dropping it first starts each run from an empty schema.
        DWMybatisExample.springContext(CONFIG, REQUEST);
        jdbc("drop table if exists dw_item");
        // Besides id and name, the columns are the tenant column, the binary secret and the four
        // management fields create_by, create_date, modified_by and modified_date.
        jdbc("create table dw_item (id bigint primary key, name varchar(50), tenantsid bigint, secret varbinary(255),"
                + " create_by varchar(20), create_date datetime, modified_by varchar(20), modified_date datetime)");
    }

    /**
     * The example's resolver with a fixed time, so that tests can compare.
     */
    public static class TestResolver extends DWMybatisExample.ExampleResolver {
        @Override
        public Object getFieldValue(String field) {
            // A name ending in _by gets the user "tester" and any other name gets NOW; for example
            // create_by gives "tester" and modified_date gives NOW.
            return field.endsWith("_by") ? "tester" : NOW;
        }
    }

    /**
     * Statements written without tenant or management columns rely on the plug-ins to add them.
     * Those with %%{...}%% or %%-{...}%% markers are rewritten by the plug-ins, as the tenant
     * tests show.
     */
    public interface ItemMapper {
        @Insert("insert into dw_item (id, name, secret) values (#{id}, #{name}, #{secret})")
        int insert(@Param("id") long id, @Param("name") String name, @Param("secret") String secret);

        @Insert("insert into dw_item (id, create_by, name) values (#{id}, #{createBy}, #{name}) on duplicate key update name = #{name}")
        int upsert(@Param("id") long id, @Param("createBy") String createBy, @Param("name") String name);

        /**
         * Supplies tenant 7 itself and fills all eight columns in table order, so its values list
         * must change whenever the create table statement does.
         */
        @Insert("insert into dw_item values (#{id}, #{name}, 7, null, null, null, null, null)")
        int insertWithoutColumns(@Param("id") long id, @Param("name") String name);

        /**
         * Two rows in one statement: id gets the name with a trailing '!', id + 1 gets the plain
         * name, and both take create_date from now().
         */
        @Insert("insert into dw_item (id, create_date, name, create_by) values (#{id}, now(), concat(#{name}, '!'), #{createBy}),"
                + " (#{id} + 1, now(), #{name}, #{createBy})")
        int insertRows(@Param("id") long id, @Param("name") String name, @Param("createBy") String createBy);

        @Update("update dw_item set modified_date = now(), name = concat(#{name}, '!'), modified_by = #{modifiedBy} where id = #{id}")
        int updateWithFunction(@Param("id") long id, @Param("name") String name, @Param("modifiedBy") String modifiedBy);

        @Update("update dw_item set name = #{name}, secret = #{secret} where id = #{id}")
        int update(@Param("id") long id, @Param("name") String name, @Param("secret") String secret);

        @Delete("delete from dw_item where id = #{id}")
        int delete(long id);

        @Select("select id, name, secret from dw_item order by id")
        List<Map<String, Object>> select(@Param("options") IDWSQLOptions options);

        @Select("select id, name from dw_item order by id")
        IPage<Map<String, Object>> page(DWPage<Map<String, Object>> page);

        /**
         * Carries both an aliased tenant marker and an ignore marker; the tenant test expects the
         * result still filtered to the current tenant.
         */
        @Select("select t.id from dw_item t where 1 = 1 %%{t.tenantsid}%% %%-{tenantsid}%% order by t.id")
        List<Long> selectTaggedAlias();

        @Select("select id from dw_item where 1 = 1 %%{tenantsid}%% order by id")
        List<Long> selectTagged();

        @Select("select id from dw_item where 1 = 1 %%-{tenantsid}%% order by id")
        List<Long> selectIgnoreTagged();

        @Insert("insert into dw_item (id, name %%-{tenantName}%%) values (#{id}, #{name} %%-{tenantValue}%%)")
        int insertIgnoreTagged(@Param("id") long id, @Param("name") String name);

        @Insert("insert into dw_item (id, name %%{tenantName}%% %%{mgmtFieldInsertColumns}%%)"
                + " values (#{id}, #{name} %%{tenantValue}%% %%{mgmtFieldInsertParams}%%)")
        int insertTagged(@Param("id") long id, @Param("name") String name, @Param("options") IDWSQLOptions options);

        @Update("update dw_item t set t.name = #{name} %%{mgmtFieldUpdateColumns}%% where t.id = #{id} %%{t.tenantsid}%%")
        int updateTagged(@Param("id") long id, @Param("name") String name, @Param("options") IDWSQLOptions options);
    }

    @BeforeEach
    void resetState() {
        // Plain JDBC, so rows of every tenant are removed; a mapper delete would only reach rows
        // of tenant 7.
        jdbc("delete from dw_item");
        CONFIG.setTenantEnabled(true);
        // Clearing before putting the sid drops keys a test added or removed. Clearing the operate
        // log keeps one test's logging switches and sqlMap out of the next.
        REQUEST.getProfile().clear();
        REQUEST.getProfile().put("tenantSid", 7L);
        REQUEST.getOperateLog().clear();
        DWDaoProperties properties = DWDaoProperties.getDefaultProperties();
        // Management fields default to off; a test that needs them turns them on itself.
        properties.getMgmtFieldProperties().setMgmtFieldEnabled(false);
        properties.getMgmtFieldProperties().setMgmtFieldIgnoreCustomValue(false);
        // The resolver is set twice, by class name in the properties and as an instance in the
        // holder, both pointing at TestResolver.
        properties.getMgmtFieldProperties().setMgmtFieldResolver(TestResolver.class.getName());
        DWManagementFieldResolverHolder.getInstance().setDefaultResolver(new TestResolver());
        properties.setCryptoKey("secret-key");
        // The ignore-table lists and the crypto thread state are cleared too, so a table bound by
        // one test does not escape tenancy in the next.
        DWManagementFieldUtil.clearIgnoreTables();
        DWMybatisIgnoreTenantUtil.clearIgnoreTables();
        DWCryptoUtil.resetThreadLocal();
    }

    /**
     * Runs one mapper call in its own committed session.
     */
    static <T> T mapper(java.util.function.Function<ItemMapper, T> call) {
        // true opens the session with auto-commit, so each call's writes are at once visible to
        // jdbc(...); the session closes after the result is returned.
        try (SqlSession session = FACTORY.openSession(true)) {
            return call.apply(session.getMapper(ItemMapper.class));
        }
    }

    /**
     * Plain JDBC, past the plug-ins: the rows as the database holds them.
     */
    static List<Map<String, Object>> jdbc(String sql, Object... parameters) {
        try (Connection connection = DATA_SOURCE.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, hence i + 1.
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            // execute() is true only when a result set comes back; inserts, updates and DDL return
            // the empty list.
            if (statement.execute()) {
                ResultSet resultSet = statement.getResultSet();
                while (resultSet.next()) {
                    // LinkedHashMap keeps the select's column order, and keys are column labels,
                    // so aliases show as written.
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= resultSet.getMetaData().getColumnCount(); c++) {
                        row.put(resultSet.getMetaData().getColumnLabel(c), resultSet.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (Exception e) {
            // Checked SQL errors become unchecked, so test code and the static block can call this
            // without handling them.
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> row(long id) {
        // Reads past the tenant filter, so it sees rows of any tenant; get(0) throws when no row
        // has that id.
        return jdbc("select * from dw_item where id = ?", id).get(0);
    }

    /**
     * The first cause of the given type, through MyBatis's wrapping.
     */
    static <T extends Throwable> T cause(Throwable thrown, Class<T> type) {
        // The thrown exception is checked first, then each cause in turn; the first one of the
        // requested type is returned.
        for (Throwable t = thrown; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return type.cast(t);
            }
        }
        // An AssertionError turns a missing cause into a test failure, with the whole chain
        // attached.
        throw new AssertionError("no " + type.getSimpleName() + " in " + thrown, thrown);
    }
}
