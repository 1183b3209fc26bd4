/*
 * Detects whether a SQL command text carries placeholder tags, either for tenant filtering or for
 * management fields. Tenant tags wrap braces around the tenant column name, or the fixed words
 * tenantName or tenantValue, in a shared affix. Each tag may have a leading dash, and an
 * alias-qualified form is found by regex. The tenant column name comes from a Spring bean on each
 * call.
 */
package com.drarenor.app.dao.mybatis.utils;

import com.obnenia.component.mybatis.api.MybatisConfigProviderProvider;
import com.drarenor.app.dao.mybatis.DWMybatisConstants;
import com.drarenor.app.dao.mybatis.DWMybatisSqlManagementField;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.mapping.SqlCommandType;

public class DWMybatisSqlStatementHelper {
    /**
     * Looks the bean up by name on every call, so the Spring context must be ready before any
     * check runs.
     */
    private static String getTenantColumnName(){
        MybatisConfigProviderProvider configProvider = (MybatisConfigProviderProvider) SpringContextUtils.getBean("mybatisConfigProviderProvider");
        return configProvider.getTenantColumnName();
    }

    private static String getIAMTenantSidKey(){

        MybatisConfigProviderProvider configProvider = (MybatisConfigProviderProvider) SpringContextUtils.getBean("mybatisConfigProviderProvider");
        return configProvider.getIAMTenantSidKey();
    }

    /**
     * Read once at class load; the static fields below build on it, and Java runs static
     * initializers in textual order, so it must stay declared above them.
     */
    private static String dwMybatisSqlStatementAffix = DWMybatisConstants.TAG_Affix;
    private static String getMybatisBaseTenantTag(){
        return "{" + getTenantColumnName() +"}";
    }
    private static String mybatisBaseTenantNameTag = "{tenantName}";
    private static String mybatisBaseTenantValueTag = "{tenantValue}";
    /**
     * Example: with tenant column tenant_id this yields the affix, then {tenant_id}, then the
     * affix again.
     */
    private static String getSqlTenantTagDD(){
        return dwMybatisSqlStatementAffix + getMybatisBaseTenantTag() + dwMybatisSqlStatementAffix;
    }
    private static String sqlTenantNameTagDD = dwMybatisSqlStatementAffix + mybatisBaseTenantNameTag + dwMybatisSqlStatementAffix;
    private static String sqlTenantValueTagDD = dwMybatisSqlStatementAffix + mybatisBaseTenantValueTag + dwMybatisSqlStatementAffix;
    /**
     * The dash right after the leading affix is what marks the ignore form of a tag.
     */
    private static String sqlIgnoreTenantNameTagDD = dwMybatisSqlStatementAffix + "-" + mybatisBaseTenantNameTag + dwMybatisSqlStatementAffix;
    private static String sqlIgnoreTenantValueTagDD = dwMybatisSqlStatementAffix + "-" + mybatisBaseTenantValueTag + dwMybatisSqlStatementAffix;
    private static final String _matchQuoteEmpty = Matcher.quoteReplacement(" ");

    private static final HashSet<SqlCommandType> MgmtSqlCommandTypeSet = new HashSet<SqlCommandType>(Arrays.asList(SqlCommandType.INSERT, SqlCommandType.UPDATE));

    /**
     * (?s) lets the pattern span line breaks, and %{2}\{ needs exactly two percent signs before a
     * literal brace.
     */
    static String basePrefixRegexp="(?s)%{2}\\{";
    static String basePostfixRegexp="\\}%{2}";

    // matches tags such as %%{alias.<tenantColumn>}%%
    private static String getRegExTagWithAlias(){
        // Example: with column tenant_id this matches %%{t.tenant_id}%% or %%{a/b-c.tenant_id}%%.
        // The alias may hold word characters, slashes and dashes, and the column name goes in as
        // regex text.
        return basePrefixRegexp + "[/\\w-]+\\." + getTenantColumnName() + basePostfixRegexp;
    }
    private static Pattern getPatternTagWithAlias(){
        // Compiled anew on each call, so a changed column name takes effect at once.
        return  Pattern.compile(getRegExTagWithAlias());}




    /**
     * use target sql command to check sql tag exist or not.
     */
    public static boolean checkTagExist(String sqlCommand) {
        boolean returnValue = false;

        // The management check runs only when no tenant tag was found, because || stops at the
        // first true result.
        if (checkTagTenantExist(sqlCommand) || checkTagMgmtExist(sqlCommand))
            returnValue = true;

        return returnValue;
    }

    public static boolean checkTagTenantExist(String sqlCommand) {
        boolean returnValue = false;

        // The ignore forms such as "%%-{tenantName}%%" count too, so they reach the step that
        // removes them. A null command throws a NullPointerException.
        if (sqlCommand.contains(getSqlTenantTagDD()) ||
                sqlCommand.contains(sqlTenantNameTagDD) ||
                sqlCommand.contains(sqlTenantValueTagDD) ||
                sqlCommand.contains(dwMybatisSqlStatementAffix + "-" + getMybatisBaseTenantTag() + dwMybatisSqlStatementAffix) ||
                sqlCommand.contains(sqlIgnoreTenantNameTagDD) ||
                sqlCommand.contains(sqlIgnoreTenantValueTagDD) ||
                getPatternTagWithAlias().matcher(sqlCommand).find())
            returnValue = true;

        return returnValue;
    }

    public static boolean checkTagMgmtExist(String sqlCommand) {
        boolean returnValue = false;

        // Plain substring tests, so a tag found anywhere, even inside a literal, counts.
        if (sqlCommand.contains(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_COLUMNS) ||
                sqlCommand.contains(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_PARAMS) ||
                sqlCommand.contains(DWMybatisSqlManagementField.TAG_MGMT_FIELD_UPDATE_COLUMNS))
            returnValue = true;

        return returnValue;
    }

}
