/*
 * Extends the MyBatis-Plus tenant-line interceptor so that SQL carrying affix-wrapped tags is
 * rewritten by plain string replacement instead of by the parent's parsed-SQL rewrite. For tagged
 * SQL, beforePrepare runs processTenantIsolation, then filterSqlStatement, then sqlCommandReplace.
 * That chain expands tenant tags into conditions, column names and values using the tenant sid
 * from the request profile, or strips them when tenancy is off. For INSERT and UPDATE it then
 * expands or strips management-field tags, and the result is written back into the BoundSql.
 * Untagged SQL goes to the parent in both beforeQuery and beforePrepare, while beforeQuery leaves
 * tagged SQL alone. Configuration, profile and class loading come from Spring beans looked up on
 * every call.
 */
package com.drarenor.app.dao.mybatis.interceptor;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.baomidou.mybatisplus.extension.plugins.inner.TenantLineInnerInterceptor;
import com.obnenia.component.mybatis.api.MybatisClassProvider;
import com.obnenia.component.mybatis.api.MybatisConfigProviderProvider;
import com.obnenia.component.mybatis.api.MybatisRequestContextProvider;
import com.drarenor.app.dao.filter.IDWManagementFieldResolver;
import com.drarenor.app.dao.mybatis.DWMybatisConstants;
import com.drarenor.app.dao.mybatis.DWMybatisSqlManagementField;
import com.drarenor.app.dao.mybatis.utils.DWMybatisSqlStatementHelper;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDataException;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.update.Update;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.logging.Log;
import org.apache.ibatis.logging.LogFactory;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 多租户 插件逻辑重写
 */
public class DWMybatisTenantLineInnerInterceptor extends TenantLineInnerInterceptor {

    /**
     * Shared logger; every debug message below is built only when debug logging is on.
     */
    protected final static Log _logger = LogFactory.getLog(DWMybatisTenantLineInnerInterceptor.class);
    private static final String _LOGTAG = "["+DWMybatisTenantLineInnerInterceptor.class.getSimpleName()+"]";

    /**
     * Caps how many characters of rewritten SQL the debug logs show; 200 unless setProperties
     * supplies an all-digit value.
     */
    private int sqlLogMaxLength = 200;

    /**
     * The column name is fetched from the config bean on each call, so every tag and regex built
     * from it is rebuilt per use and follows the current configuration.
     */
    private static String getTenantColumnName(){
        // TENANT_COLUMN_NAME = [a-zA-Z_]+[\\w-_]+[\\w]+ 动态命名
        MybatisConfigProviderProvider configProvider = (MybatisConfigProviderProvider) SpringContextUtils.getBean("mybatisConfigProviderProvider");
        return configProvider.getTenantColumnName();
    }

    /**
     * 数字中台的租户sid的key
     */
    private static String getIAMTenantSidKey() {
        // Key under which the request profile stores the tenant sid; covertTenantTag reads the sid
        // with it.
        MybatisConfigProviderProvider configProvider = (MybatisConfigProviderProvider) SpringContextUtils.getBean("mybatisConfigProviderProvider");
        return configProvider.getIAMTenantSidKey();
    }


    /**
     * Affix placed on both sides of every tag this class recognises.
     */
    private static String dwMybatisSqlStatementAffix = DWMybatisConstants.TAG_Affix;

    /**
     * mybatis tenant condition tag
     */
    private static String getMybatisBaseTenantTag(){
        // Wraps the configured column in braces, e.g. column tenant_id gives {tenant_id}.
        return "{"+getTenantColumnName()+"}";
    }
    /**
     * mybatis tenant condition tag
     */
    private static String mybatisBaseTenantNameTag = "{tenantName}";
    /**
     * mybatis tenant condition tag
     */
    private static String mybatisBaseTenantValueTag = "{tenantValue}";

    //where %%{tenant_id}%%
    private static String getSqlTenantTagDD(){
        // Full condition tag (affix, braced column, affix); covertTenantTag turns it into an "and
        // column= sid" condition.
        return dwMybatisSqlStatementAffix+getMybatisBaseTenantTag()+dwMybatisSqlStatementAffix;
    }
    /**
     * Tags for the tenant column name and tenant value, used in INSERT column and value lists.
     */
    private static String sqlTenantNameTagDD = dwMybatisSqlStatementAffix+mybatisBaseTenantNameTag+dwMybatisSqlStatementAffix;
    private static String sqlTenantValueTagDD = dwMybatisSqlStatementAffix+mybatisBaseTenantValueTag+dwMybatisSqlStatementAffix;

    //where %%-{tenant_id}%%
    private static String getSqlIgnoreTenantTagDD(){
        // Ignore variants put "-" after the leading affix; sqlCommandReplace blanks them first,
        // whether or not tenancy is enabled.
        return dwMybatisSqlStatementAffix+"-"+getMybatisBaseTenantTag()+dwMybatisSqlStatementAffix;
    }
    private static String sqlIgnoreTenantNameTagDD = dwMybatisSqlStatementAffix+"-"+mybatisBaseTenantNameTag+dwMybatisSqlStatementAffix;
    private static String sqlIgnoreTenantValueTagDD = dwMybatisSqlStatementAffix+"-"+mybatisBaseTenantValueTag+dwMybatisSqlStatementAffix;

    // ne %%{tenant_id}%%
    private String getRegEx() {
        return "(?s).%%\\{.*?"+ getTenantColumnName()+"\\}" + dwMybatisSqlStatementAffix;
    }
    private String getRegExCheckTenantTag() {
        // Matches the whole SQL when any "column}" followed by the affix is still present; used
        // only to flag leftover tags in debug logs.
        return "(?s).*?"+ getTenantColumnName()+"\\}" + dwMybatisSqlStatementAffix + ".*";
    }
    // 提取ne%%{billAge.tenant_id}%%
    String basePrefixRegexp = "(?s)%{2}\\{";
    /**
     * In the regex, %{2} means two literal percent signs, so prefix and postfix match "%%{" and
     * "}%%".
     */
    String basePostfixRegexp = "\\}%{2}";

    /**
     * 情境化
     */
    private String getRegExTagWithAlias() {
        // Matches an alias-qualified tag, e.g. with column tenant_id it matches
        // %%{billAge.tenant_id}%%; the alias may hold word characters, "/" and "-".
        return basePrefixRegexp+"[/\\w-]+\\." + getTenantColumnName()+basePostfixRegexp;
    }
    private String getPostfixRegex() {
        return "." + getTenantColumnName()+basePostfixRegexp;
    }

    /**
     * 情境化
     */
    private Pattern getPatternTagWithAlias() {
        // Compiled afresh on each call because the column name is read live.
        return Pattern.compile(getRegExTagWithAlias());
    }

    /**
     * Kept here for buildTableExpression; the same handler is also passed to the parent.
     */
    private TenantLineHandler tenantLineHandler;

    public DWMybatisTenantLineInnerInterceptor(TenantLineHandler tenantLineHandler){
        super(tenantLineHandler);
        this.tenantLineHandler = tenantLineHandler;
    }

    /**
     *
     * @param sh not null
     * @param connection not null
     * @param transactionTimeout 此参数可能为null
     */
    @Override
    public void beforePrepare(StatementHandler sh, Connection connection, Integer transactionTimeout) {
        BoundSql boundSql = sh.getBoundSql();
        // The tag check runs on the raw SQL; tagged statements are rewritten in place and skip the
        // parent's parser-based tenant injection.
        boolean tagExisted = DWMybatisSqlStatementHelper.checkTagExist(boundSql.getSql());
        if (tagExisted) {
            // The MyBatis-Plus wrapper exposes the MappedStatement, whose command type decides
            // whether management fields apply.
            PluginUtils.MPStatementHandler mpSh = PluginUtils.mpStatementHandler(sh);
            MappedStatement ms = mpSh.mappedStatement();
            processTenantIsolation(ms, boundSql);
        } else {
            // 没有 tag 用原逻辑
            super.beforePrepare(sh, connection, transactionTimeout);
        }
    }

    @Override
    public void beforeQuery(Executor executor, MappedStatement ms, Object parameter, RowBounds rowBounds, ResultHandler resultHandler, BoundSql boundSql) throws SQLException {
        // Untagged queries get the parent's tenant handling here; tagged ones are left for
        // beforePrepare so they are rewritten once.
        boolean tagExisted = DWMybatisSqlStatementHelper.checkTagExist(boundSql.getSql());
        if (!tagExisted) {
            super.beforeQuery(executor, ms, parameter, rowBounds, resultHandler, boundSql);
        }
    }

    /**
     * Checked exceptions from reflection and resolver loading are wrapped in RuntimeException so
     * the unchecked hook signature holds; elapsed time is logged at debug level.
     */
    private void processTenantIsolation(MappedStatement ms,BoundSql boundSql) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            filterSqlStatement(boundSql,ms);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug(String.format(_LOGTAG + " %s filterSqlStatement() costs %d (ms)", ms.getId(), stopWatch.getTime()));
        }
        stopWatch.reset();
    }


    private void filterSqlStatement(BoundSql boundSql, org.apache.ibatis.mapping.MappedStatement mappedStatement ) throws Exception {

        // sqlCommand
        SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();

        String sqlCommand = boundSql.getSql();
        if (_logger.isDebugEnabled()) {

            MybatisConfigProviderProvider configProvider = (MybatisConfigProviderProvider) SpringContextUtils.getBean("mybatisConfigProviderProvider");

            _logger.debug(_LOGTAG +
                    "[filterSqlStatement] TenantEnabled:" + configProvider.isTenantenabled() +
                    ",before sql command:"+sqlCommand);
        }

        // get dataOptions from MapperMethod$ParamMap
        Object parameterObject = boundSql.getParameterObject();
        // Default options stand in when no parameter carries IDWSQLOptions, so sqlCommandReplace
        // never gets null from this path.
        IDWSQLOptions dataOptions = new DWDataSetOperationOption();
        // Only a multi-argument mapper call yields a ParamMap; a single argument object is not
        // searched. The first IDWSQLOptions met in iteration order wins.
        if (parameterObject instanceof MapperMethod.ParamMap<?> paramMap){
            Iterator<? extends Map.Entry<String, ?>> entries = paramMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, ?> entry =  entries.next();
                Object paramValue = entry.getValue();
                if (paramValue instanceof IDWSQLOptions) {
                    dataOptions = ((IDWSQLOptions)paramValue);
                    if (_logger.isDebugEnabled()) {
                        _logger.debug(String.format("%s dataOptions:%s",_LOGTAG,dataOptions.toString()));
                    }
                    break;
                }
            }
        }

        sqlCommand = sqlCommandReplace(sqlCommandType, sqlCommand,dataOptions);

        // BoundSql offers no setter for its SQL text, so the private "sql" field is overwritten; a
        // missing field throws NoSuchFieldException, which the caller wraps.
        Field field = boundSql.getClass().getDeclaredField("sql");
        field.setAccessible(true);
        field.set(boundSql, sqlCommand);

    }

    /**
     * 原始方法 mapperStatementInfo 用 Map 传递 dataOptions object
     * @param boundSql
     * @param mapperStatementInfo
     * @throws Exception
     */
    @Deprecated
    private void filterSqlStatementOrg(BoundSql boundSql, Map<String, Object> mapperStatementInfo) throws Exception {

        // sqlCommand
        SqlCommandType sqlCommandType = (SqlCommandType) mapperStatementInfo.get(DWMybatisConstants.mappedStatement_sqlCommandType);
        String sqlCommand = boundSql.getSql();
        if (_logger.isDebugEnabled()) {

            MybatisConfigProviderProvider configProvider = (MybatisConfigProviderProvider) SpringContextUtils.getBean("mybatisConfigProviderProvider");

            _logger.debug(_LOGTAG +
                    "[filterSqlStatement] TenantEnabled:" + configProvider.isTenantenabled() +
                    ",before sql command:"+sqlCommand);
        }

        // dataOptions
        IDWSQLOptions dataOptions = (IDWSQLOptions)MapUtils.getObject(mapperStatementInfo, DWMybatisConstants.mappedStatement_dataOptions, null);

        // Unlike filterSqlStatement, dataOptions here is null when the map has no entry for the
        // options key.
        sqlCommand = sqlCommandReplace(sqlCommandType, sqlCommand,dataOptions);

        Field field = boundSql.getClass().getDeclaredField("sql");
        field.setAccessible(true);
        field.set(boundSql, sqlCommand);

    }

    /**
     * CRUD 替换
     * @param sqlCommandType
     * @param sqlCommand
     * @param dataOptions
     * @return
     * @throws ClassNotFoundException
     * @throws InstantiationException
     * @throws IllegalAccessException
     */
    private String sqlCommandReplace(SqlCommandType sqlCommandType, String sqlCommand,IDWSQLOptions dataOptions) throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        /**
         * tenant isolation
         */
        // 忽略租戶隔離 tag
        sqlCommand = sqlCommand.replaceAll(Pattern.quote(getSqlIgnoreTenantTagDD()),_matchQuoteEmpty);
        // Each ignore tag becomes one space, dropping the condition while keeping neighbouring
        // tokens apart.
        sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlIgnoreTenantNameTagDD),_matchQuoteEmpty);
        sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlIgnoreTenantValueTagDD),_matchQuoteEmpty);

        MybatisConfigProviderProvider configProvider = (MybatisConfigProviderProvider) SpringContextUtils.getBean("mybatisConfigProviderProvider");
        // The tenancy flag is read per call, so switching it in configuration affects the next
        // statement.
        boolean tenantEnabled = configProvider.isTenantenabled();

        String tenantLogPrefix = _LOGTAG + "[sqlCommandReplace] tenantEnabled("+ tenantEnabled +") ";
        if (tenantEnabled) {
            sqlCommand = covertTenantTag(sqlCommand);
        } else {
            // tenantEnabled false, remove tag simply
            sqlCommand = sqlCommand.replaceAll(Pattern.quote(getSqlTenantTagDD()),_matchQuoteEmpty);
            // With tenancy off, every plain tenant tag is blanked so the SQL stays valid without a
            // tenant condition.
            sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlTenantNameTagDD),_matchQuoteEmpty);
            sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlTenantValueTagDD),_matchQuoteEmpty);
            // Alias-qualified tags are blanked as well; replaceAll resets the matcher, so the
            // match found by find() is included.
            Matcher matcher = getPatternTagWithAlias().matcher(sqlCommand);
            if (matcher.find()) {
                sqlCommand = matcher.replaceAll(_matchQuoteEmpty);
            }
        }
        // A leftover tag logs the full SQL; otherwise the log is cut to sqlLogMaxLength
        // characters.
        if (_logger.isDebugEnabled()) {
            // something wrong, some tenant tag not replace
            if (sqlCommand.matches(getRegExCheckTenantTag())) {
                _logger.debug(tenantLogPrefix+ " after clean tag, something wrong. Full sql:" + sqlCommand);
            } else {
                _logger.debug(tenantLogPrefix+ " after clean tag, " +
                        StringUtils.abbreviate(sqlCommand,0,sqlLogMaxLength));
            }
        }

        // management field
        if (MgmtSqlCommandTypeSet.contains(sqlCommandType)) {

            // Management fields apply only to INSERT and UPDATE; SELECT and DELETE keep any
            // management tags untouched.
            String mgmtLogPrefix = _LOGTAG + "[sqlCommandReplace] ";
            // 檢查是否啟用
            DWDaoProperties dwDaoProperties = DWDaoProperties.getDefaultProperties();
            // Expansion needs both the global switch in the DAO properties and the per-call
            // options to allow it.
            if ((dwDaoProperties != null) &&
                    (dwDaoProperties.getMgmtFieldProperties().isMgmtFieldEnabled())) {

                boolean mgmtEnabled = DWMybatisSqlManagementField.isEnabled(dataOptions);
                mgmtLogPrefix = mgmtLogPrefix + "mgmtEnabled("+ mgmtEnabled +") ";

                if (mgmtEnabled) {
                    // disable 與 mybatis 沒搭起來
                    sqlCommand = covertMgmtTag(sqlCommand,dataOptions);
                }
            }

            // clear tag
            sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_DISABLE_MGMT_FIELDS),_matchQuoteEmpty);
            // Management tags left after the optional expansion, such as when it is disabled,
            // become one space each, so none reach the database.
            sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_COLUMNS),_matchQuoteEmpty);
            sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_PARAMS),_matchQuoteEmpty);
            sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_MGMT_FIELD_UPDATE_COLUMNS),_matchQuoteEmpty);

            if (_logger.isDebugEnabled()) {
                _logger.debug(mgmtLogPrefix+ " after clean tag, " +
                        StringUtils.abbreviate(sqlCommand,0,sqlLogMaxLength));
            }
        }

        return sqlCommand;
    }

    /**
     * A single space, made literal for use as replacement text.
     */
    private static final String _matchQuoteEmpty = Matcher.quoteReplacement(" ");

    /**
     * Command types whose SQL gets management-field processing.
     */
    private static final HashSet<SqlCommandType> MgmtSqlCommandTypeSet = new HashSet<>(Arrays.asList(SqlCommandType.INSERT, SqlCommandType.UPDATE));


    private String getInsertOrUpdateMgmtValueSql(List<Object> insertOrUpdateValues) {

        // Every value gets a leading ", " and a trailing space, e.g. ["u1", 5] gives ", 'u1' , 5
        // "; an empty list gives "".
        StringBuffer returnValue = new StringBuffer();
        for(Object rowValue:insertOrUpdateValues) {
            // Strings are quoted with embedded backslashes and quotes escaped, e.g. O'Brien becomes
            // 'O''Brien'. Dates are quoted using their toString() text, a plain java.util.Date
            // that of a Timestamp, and all other values are written unquoted.
            if (rowValue instanceof  String ) {
                // 字串加上單引號，內含的單引號需轉義
                returnValue.append(", '"+ ((String) rowValue).replace("\\", "\\\\").replace("'", "''") +"' ");
            } else if (rowValue instanceof Date) {
                // 時間加上單引號
                returnValue.append(", '"+ (rowValue.getClass() == Date.class ? new Timestamp(((Date) rowValue).getTime()) : rowValue) +"' ");
            } else {
                // default value
                returnValue.append(", "+ rowValue +" ");
            }
        }
        // Result is appended after the statement's own values, so it starts with a comma.
        return returnValue.toString();
    }

    public void setProperties(Properties properties) {
        // Accepts only all-digit text; null, empty or signed text keeps the current limit, and
        // digits beyond the int range make createInteger throw.
        String sqlLogMaxLength = properties.getProperty("sqlLogMaxLength");
        if (NumberUtils.isDigits(sqlLogMaxLength)) {
            this.sqlLogMaxLength = NumberUtils.createInteger(sqlLogMaxLength);
        }
    }


    /**
     * sqlCommand 替換
     * @param sqlCommand
     * @return
     */
    public String covertTenantTag(String sqlCommand) {

        // get tenant id from profile , from auth token
        Long tenantsid = null;

        // The request profile comes from the request context bean for the current call.
        MybatisRequestContextProvider requestContextProvider = (MybatisRequestContextProvider) SpringContextUtils.getBean("mybatisRequestContextProvider");

        Map<String, Object> profile = requestContextProvider.getProfile();
        // 获取 tenant_sid
        String tenantSidKey = getIAMTenantSidKey();
        // The stored sid is cast to Long; a value of another type throws ClassCastException.
        if (profile.containsKey(tenantSidKey)) {
            tenantsid = (Long) profile.get(tenantSidKey);
        }


        //////// TEST CODE ////////
        try {
            Statements statements = CCJSqlParserUtil.parseStatements(sqlCommand);
            Statement statement = statements.getStatements().get(0);

            if (statement instanceof Insert) {

            } else if (statement instanceof Select) {

            } else if (statement instanceof Update) {

            } else if (statement instanceof Delete) {

            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }


        /**
         * tenant isolation
         */
        if (DWMybatisSqlStatementHelper.checkTagTenantExist(sqlCommand)) {

            String tenantColumnName = getTenantColumnName();

            // A sid is required only when the SQL has tenant tags; if it is missing,
            // DWDataException 13013 is thrown.
            if (tenantsid == null) {
                throw new DWDataException("13013",
                        String.format("[DWSQLTenantIsolationFilter.doFilter] %s is missing in profile.",tenantColumnName));
            }

            // %%{tenant_id}%%
            String sqlTenantTagDD = getSqlTenantTagDD();
            // With column tenant_id and sid 42: the condition tag becomes " and tenant_id= 42 ",
            // the name tag ", tenant_id" and the value tag ", 42 ".
            if (sqlCommand.contains(sqlTenantTagDD)) {
                sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlTenantTagDD),
                        Matcher.quoteReplacement(" and " + tenantColumnName + "= "+ tenantsid+" "));
            }
            if (sqlCommand.contains(sqlTenantNameTagDD)) {
                sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlTenantNameTagDD),
                        Matcher.quoteReplacement(", "+ tenantColumnName));
            }
            if (sqlCommand.contains(sqlTenantValueTagDD)) {
                sqlCommand = sqlCommand.replaceAll(Pattern.quote(sqlTenantValueTagDD),
                        Matcher.quoteReplacement(", "+ tenantsid+" "));
            }

            /**
             * 情境化
             */
            Matcher matcher = getPatternTagWithAlias().matcher(sqlCommand);
            // The matcher scans the text as it was before this loop, and each replacement swaps
            // every copy of that tag, so a repeated tag is fully handled on its first match.
            while (matcher.find()) {
                String source = matcher.group();
                // %%{billAge.tenant_id}%% with sid 42 becomes "and billAge.tenant_id = 42"; no
                // space is added before "and", so the SQL must supply one.
                String target = source.replaceAll(basePrefixRegexp, "and ");
                target = target.replaceAll(basePostfixRegexp," = " + tenantsid);
                if (_logger.isDebugEnabled()) {
                    _logger.debug(String.format(_LOGTAG+" replace '%s' to '%s' ",source,target));
                }
                sqlCommand = sqlCommand.replaceAll(Pattern.quote(source),target);
            }

        }
        if (_logger.isDebugEnabled()) {
            _logger.debug(_LOGTAG + "[covertTenantTag] result sqlCommand:"+sqlCommand);
        }

        return sqlCommand;
    }

    /**
     * The resolver class name comes from the DAO properties and is loaded through the class
     * provider bean; a new instance is made through its no-argument constructor on every call.
     */
    public String covertMgmtTag(String sqlCommand, IDWSQLOptions dataOptions) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // management field
        String mgmtFieldResolverClazz = DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().getMgmtFieldResolver();

        MybatisClassProvider classProvider = (MybatisClassProvider) SpringContextUtils.getBean("mybatisClassProvider");
        Class<?> resolverClass = classProvider.loadApplicationLayerClass(mgmtFieldResolverClazz);
        IDWManagementFieldResolver resolver = (IDWManagementFieldResolver)resolverClass.newInstance();

        // The resolver is wrapped in the management-field helper and read back from it; field
        // names and values come from that resolver.
        DWMybatisSqlManagementField filter = new DWMybatisSqlManagementField(resolver);
        final IDWManagementFieldResolver mgmtFieldResolver = filter.getMgmtFieldResolver();

        String[] insertFields = mgmtFieldResolver.getInsertFields();
        String[] updateFields = mgmtFieldResolver.getUpdateFields();

        // One flag governs both the column list and the value list, so with no insert fields both
        // expand to nothing.
        boolean insertFieldCountZero = insertFields.length==0;

        // $columns  columns $values  values  update $columns
        boolean hasTag = false;
        if (sqlCommand.contains(DWMybatisSqlManagementField.TAG_DISABLE_MGMT_FIELDS)) {
            hasTag = true;
            // The disable tag is simply removed here with no replacement.
            sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_DISABLE_MGMT_FIELDS),"");
        }
        if (sqlCommand.contains(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_COLUMNS)) {
            hasTag = true;
            // Fields [create_by, create_date] give ", create_by, create_date", appended after the
            // statement's own columns.
            String replacedColumnString = (insertFieldCountZero? "":", ") + String.join(", ",insertFields);
            sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_COLUMNS),replacedColumnString);
        }
        if (sqlCommand.contains(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_PARAMS)) {
            hasTag = true;
            String paramValues = getInsertOrUpdateMgmtValueSql(mgmtFieldResolver.getInsertFieldValues());
            // Values are computed but dropped when there are no insert fields, so the values added
            // match the columns added.
            String replacedParameterString = (insertFieldCountZero? "":paramValues);
            sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_MGMT_FIELD_INSERT_PARAMS),Matcher.quoteReplacement(replacedParameterString));
        }
        if (sqlCommand.contains(DWMybatisSqlManagementField.TAG_MGMT_FIELD_UPDATE_COLUMNS)) {
            hasTag = true;
            // ,column='value',column='value'
            List<String> columnValueSetList = new ArrayList<>();
            // An empty alias leaves update columns unqualified.
            String updateFieldAliasName = DWMybatisSqlManagementField.getManagementFieldAliasName(dataOptions);
            for (String updateField : updateFields) {
                Object value = mgmtFieldResolver.getFieldValue(updateField);
                String columnValueSet = "";
                // With alias "t", an update field is written as t.modified_by='x'. A null value
                // becomes SQL null, and any other value is quoted from toString with backslashes and
                // single quotes escaped, e.g. 5 becomes '5'. A plain java.util.Date is written as a
                // Timestamp.
                if (!"".equals(updateFieldAliasName)) {
                    columnValueSet = updateFieldAliasName+ "."+updateField+"=";
                } else {
                    columnValueSet = updateField+"=";
                }
                columnValueSet += (value==null)?"null":"'"+(value.getClass() == Date.class ? new Timestamp(((Date) value).getTime()) : value)
                        .toString().replace("\\", "\\\\").replace("'", "''")+"'";
                columnValueSetList.add(columnValueSet);
            }
            // E.g. ", t.modified_by='x', t.modified_date='…'"; with no update fields the tag
            // becomes "".
            String replacedParameterString = (columnValueSetList.size() == 0? "" : ", ") + String.join(", ",columnValueSetList);
            // quoteReplacement keeps "$" or "\" in values from being read as group references.
            sqlCommand = sqlCommand.replaceAll(Pattern.quote(DWMybatisSqlManagementField.TAG_MGMT_FIELD_UPDATE_COLUMNS),Matcher.quoteReplacement(replacedParameterString));
        }
        // hasTag records whether any management tag was present, for the debug log only.
        if (_logger.isDebugEnabled()) {
            _logger.debug(_LOGTAG + String.format("[covertMgmtTag] hasTag(%b), result sqlCommand:%s",
                            hasTag,
                            StringUtils.abbreviate(sqlCommand,0,sqlLogMaxLength)));
        }

        return sqlCommand;
    }


    /**
     * Parent hook for the parser-based path. It returns null, meaning no tenant condition, when
     * the handler ignores the table's name or its alias. Otherwise it builds "column = tenant id",
     * where getAliasColumn comes from the parent.
     */
    public Expression buildTableExpression(Table table, Expression where, String whereSegment) {
        if (tenantLineHandler.ignoreTable(table.getName())) {
            return null;
        }

        if (table.getAlias() != null && tenantLineHandler.ignoreTable(table.getAlias().getName())) {
            return null;
        }

        return new EqualsTo(getAliasColumn(table), tenantLineHandler.getTenantId());
    }
}
