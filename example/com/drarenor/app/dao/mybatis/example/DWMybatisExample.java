/*
 * Wires a runnable demo end to end. springContext registers the request and config providers under
 * the bean names that SqlColumnCryptoUtil looks up. main configures the shared DWDaoProperties
 * with management fields and a crypto secret, and sqlSessionFactory builds a MyBatis-Plus
 * configuration on the pooled MariaDB source with the tenant, pagination, management-field, crypto
 * and log plug-ins. main then recreates the table over plain JDBC, runs the ExampleMapper
 * statements in one auto-commit session, and prints the rows, a page and the operation log. The
 * context must be refreshed and the tenant sid put into the profile before the first statement
 * runs.
 */
package com.drarenor.app.dao.mybatis.example;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.MybatisSqlSessionFactoryBuilder;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.drarenor.app.dao.filter.IDWManagementFieldResolver;
import com.drarenor.app.dao.mybatis.interceptor.DWCryptoInterceptor;
import com.drarenor.app.dao.mybatis.interceptor.DWManagementFieldInterceptor;
import com.drarenor.app.dao.mybatis.interceptor.DWMybatisTenantLineHandler;
import com.drarenor.app.dao.mybatis.interceptor.DWMybatisTenantLineInnerInterceptor;
import com.drarenor.app.dao.mybatis.interceptor.DWMybatistLogOperationSQLInnerInterceptor;
import com.drarenor.app.dao.mybatis.page.DWPage;
import com.drarenor.app.dao.mybatis.utils.DWCryptoUtil;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.obnenia.component.mybatis.api.ContextClassLoaderMybatisClassProvider;
import com.obnenia.component.mybatis.api.MybatisConfigProviderProvider;
import com.obnenia.component.mybatis.api.MybatisRequestContextProvider;
import com.obnenia.component.mybatis.api.SimpleMybatisConfigProvider;
import com.obnenia.component.mybatis.api.ThreadLocalMybatisRequestContextProvider;

import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A caller's setup: the Spring context with the stand-ins of stubs/, a MyBatis-Plus session factory
 * on MariaDB with the plug-ins, and one run of each kind of statement.
 */
public class DWMybatisExample {

    /**
     * The example's management fields: who and when.
     */
    public static class ExampleResolver implements IDWManagementFieldResolver {
        @Override
        public String[] getInsertFields() {
            // Insert field names, in the same order that getInsertFieldValues builds its values.
            return new String[] {"create_by", "create_date"};
        }

        @Override
        public String[] getUpdateFields() {
            // Each update field is resolved on its own through getFieldValue, where the _by suffix
            // picks the user.
            return new String[] {"modified_by", "modified_date"};
        }

        @Override
        public List<Object> getInsertFieldValues() {
            // Built through getFieldValue, so the list lines up index for index with
            // getInsertFields.
            return Arrays.asList(getFieldValue("create_by"), getFieldValue("create_date"));
        }

        @Override
        public Object getFieldValue(String field) {
            // Names ending in _by get the fixed user and every other name gets the current time
            // cut to whole seconds, e.g. 12345 ms becomes 12000 ms, matching what a datetime
            // column without fractions stores. Each call reads the clock again.
            return field.endsWith("_by") ? "example-user" : new Timestamp(System.currentTimeMillis() / 1000 * 1000);
        }
    }

    public static GenericApplicationContext springContext(MybatisConfigProviderProvider configProvider,
            MybatisRequestContextProvider requestContextProvider) {
        GenericApplicationContext context = new GenericApplicationContext();
        // As ApplicationContextAware, SpringContextUtils receives this context on refresh and
        // keeps it in a static field, which is how SqlColumnCryptoUtil reaches the providers
        // without Spring injection.
        context.registerBean(SpringContextUtils.class);
        // These bean names must match the strings that getCryptoKey passes to
        // SpringContextUtils.getBean. The supplier hands back the caller's own instance, so main
        // can fill that same request context later.
        context.registerBean("mybatisConfigProviderProvider", MybatisConfigProviderProvider.class, () -> configProvider);
        context.registerBean("mybatisRequestContextProvider", MybatisRequestContextProvider.class, () -> requestContextProvider);
        context.registerBean("mybatisClassProvider", ContextClassLoaderMybatisClassProvider.class);
        // Until refresh runs, SpringContextUtils holds no context and any getBean call fails.
        context.refresh();
        return context;
    }

    /**
     * MariaDB from DW_DB_URL, DW_DB_USER and DW_DB_PASSWORD; by default root with an empty password
     * on localhost's database test.
     */
    public static PooledDataSource dataSource() {
        // Each setting falls back to its default only when its environment variable is unset.
        return new PooledDataSource("org.mariadb.jdbc.Driver", env("DW_DB_URL", "jdbc:mariadb://localhost:3306/test"),
                env("DW_DB_USER", "root"), env("DW_DB_PASSWORD", ""));
    }

    private static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        // A variable set to an empty value is kept as it is; only a missing one (null) takes the
        // default.
        return value == null ? defaultValue : value;
    }

    public static SqlSessionFactory sqlSessionFactory(PooledDataSource dataSource, IDWManagementFieldResolver resolver, Class<?> mapper) {
        MybatisConfiguration configuration = new MybatisConfiguration();
        // JdbcTransactionFactory leaves commits to the autoCommit flag the session is opened with.
        configuration.setEnvironment(new Environment("dw", new JdbcTransactionFactory(), dataSource));
        MybatisPlusInterceptor mybatisPlusInterceptor = new MybatisPlusInterceptor();
        // MyBatis-Plus calls its inner interceptors in the order they are added here, tenant line
        // first and pagination second.
        mybatisPlusInterceptor.addInnerInterceptor(new DWMybatisTenantLineInnerInterceptor(new DWMybatisTenantLineHandler()));
        mybatisPlusInterceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        // The MyBatis-Plus interceptor counts as one plug-in; the DW interceptors below are
        // registered beside it on the same configuration.
        configuration.addInterceptor(mybatisPlusInterceptor);
        configuration.addInterceptor(new DWManagementFieldInterceptor(resolver));
        configuration.addInterceptor(new DWCryptoInterceptor());
        // MyBatis wraps each target with the plug-ins in the order they were added, so the last
        // one added is the outermost.
        configuration.addInterceptor(new DWMybatistLogOperationSQLInnerInterceptor());
        // addMapper parses the annotated SQL of the given interface; the factory knows only this
        // one mapper.
        configuration.addMapper(mapper);
        return new MybatisSqlSessionFactoryBuilder().build(configuration);
    }

    public static void main(String[] args) throws Exception {
        // One request context object is shared: the Spring bean and main's own calls both read and
        // write its profile and operate log.
        ThreadLocalMybatisRequestContextProvider request = new ThreadLocalMybatisRequestContextProvider();
        springContext(new SimpleMybatisConfigProvider("tenantsid", "tenantSid", true), request);
        // The tenant sid must be in the profile before the first statement runs.
        request.getProfile().put("tenantSid", 1001L);
        // The sqlMap entry printed at the end is read back from this same operate log map.
        request.getOperateLog().put("isLogRecord", true);
        // This is the process-wide instance, so these settings apply to every later statement, not
        // just this session.
        DWDaoProperties properties = DWDaoProperties.getDefaultProperties();
        properties.getMgmtFieldProperties().setMgmtFieldEnabled(true);
        properties.getMgmtFieldProperties().setMgmtFieldResolver(ExampleResolver.class.getName());
        // Without a non-empty secret, getCryptoKey throws IllegalStateException on the first
        // statement that has crypto columns.
        properties.setCryptoKey("example-secret");

        PooledDataSource dataSource = dataSource();
        // Table setup uses plain JDBC outside MyBatis, so none of the plug-ins touch it; closing
        // the pooled connection hands it back to the pool.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Dropping the table first lets the demo run again on the same database.
            statement.execute("drop table if exists dw_example");
            // secret is varbinary because AES_ENCRYPT returns bytes, not text.
            statement.execute("create table dw_example (id bigint primary key, name varchar(50), secret varbinary(255),"
                    + " tenantsid bigint, create_by varchar(20), create_date datetime, modified_by varchar(20), modified_date datetime)");
        }
        // openSession(true) commits each statement on its own, so no commit call is needed; the
        // session closes before the log is printed.
        try (SqlSession session = sqlSessionFactory(dataSource, new ExampleResolver(), ExampleMapper.class).openSession(true)) {
            ExampleMapper mapper = session.getMapper(ExampleMapper.class);
            mapper.insert(1, "Alice");
            mapper.insertTagged(2, "Bob");
            mapper.rename(1, "Alice Smith");
            // Registered right before insertSecret, so the three earlier statements ran with no
            // columns to encrypt.
            DWCryptoUtil.addEncryptColumns("secret");
            mapper.insertSecret(3, "Carol", "Carol's secret");

            // Decryption is registered separately from encryption, right before the select it
            // applies to.
            DWCryptoUtil.addDecryptColumns("secret");
            System.out.println("Rows of tenant 1001, secret decrypted:");
            mapper.selectAll().forEach(row -> System.out.println("  " + row));

            // The mapper's order by id fixes which rows fall on page 1.
            IPage<Map<String, Object>> page = mapper.page(new DWPage<>(1, 2));
            System.out.println("Page 1 of size 2: total " + page.getTotal() + ", rows " + page.getRecords());
        }
        System.out.println("Operation log sqlMap:");
        ((Map<?, ?>) request.getOperateLog().get("sqlMap")).forEach((key, entry) -> System.out.println("  " + key + " " + entry));
    }
}
