/*
 * Rewrites INSERT and UPDATE SQL just before MyBatis prepares it, so that the management fields
 * listed by the resolver carry the values the resolver supplies. intercept unwraps the statement
 * handler, parses the bound SQL into statements and passes each Insert or Update to processInsert
 * or processUpdate. These either overwrite the value of a matching column with a literal or append
 * the column with a literal value. All of them share parameterIndexes and baseParamSize: every '?'
 * replaced by a literal is recorded by its position in the whole SQL. removeParamMappings then
 * drops those mappings before the rewritten SQL is stored back into BoundSql.
 */
package com.drarenor.app.dao.mybatis.interceptor;

import com.drarenor.app.dao.filter.DWManagementFieldResolverHolder;
import com.drarenor.app.dao.filter.IDWManagementFieldResolver;
import com.drarenor.app.dao.mybatis.utils.DWManagementFieldUtil;
import com.drarenor.app.dao.mybatis.utils.DWMybatisSqlStatementHelper;
import com.drarenor.app.dao.properties.DWDaoProperties;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.expression.operators.relational.MultiExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.springframework.beans.factory.InitializingBean;

@Intercepts({
        @Signature(
                type = StatementHandler.class
                , method = "prepare"
                , args = { Connection.class,Integer.class }
        )
})
public class DWManagementFieldInterceptor implements Interceptor, InitializingBean {
    private static Log log = LogFactory.getLog(DWManagementFieldInterceptor.class);

    private final DWManagementFieldResolverHolder resolverHolder;

    // Registers the resolver as the default on the shared holder singleton; field lists and values
    // are later read from the holder's source resolver, not from this argument directly.
    public DWManagementFieldInterceptor(IDWManagementFieldResolver resolver){
        this.resolverHolder = DWManagementFieldResolverHolder.getInstance();
        this.resolverHolder.setDefaultResolver(resolver);
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        if(log.isDebugEnabled()){
            log.debug(String.format("DWManagementFieldInterceptor intercept method(name=%s)...",invocation.getMethod().getName()));
        }

        // When the management-field switch is off, nothing is parsed and the statement proceeds
        // with its SQL untouched.
        if(DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().isMgmtFieldEnabled()){
            // The handler may be wrapped in plugin proxies, so it is unwrapped first; the two
            // reflective reads then expect a delegate field on it and a mappedStatement field on
            // that delegate.
            StatementHandler statementHandler = realTarget(invocation.getTarget());
            StatementHandler delegateStatementHandler = (StatementHandler) SystemMetaObject.forObject(statementHandler).getValue("delegate");
            MappedStatement mappedStatement = (MappedStatement) SystemMetaObject.forObject(delegateStatementHandler).getValue("mappedStatement");

            //只针对insert和insert on duplicate key update以及 update语句操作
            if(mappedStatement.getSqlCommandType() == SqlCommandType.INSERT || mappedStatement.getSqlCommandType() == SqlCommandType.UPDATE){
                BoundSql boundSql = statementHandler.getBoundSql();
                // BoundSql offers no setters for its SQL or parameter mappings, so both are
                // written reflectively through this MetaObject.
                MetaObject boundSqlMetaObject = SystemMetaObject.forObject(boundSql);

                String sql = boundSql.getSql();

                // SQL in which the helper finds its tag is prepared as written, with no field
                // rewriting.
                if(DWMybatisSqlStatementHelper.checkTagExist(boundSql.getSql())){
                    return invocation.proceed();
                }

                // Several ';'-separated statements may be parsed at once; a parse failure throws
                // out of intercept, so the statement is not prepared.
                Statements statements = CCJSqlParserUtil.parseStatements(sql);

                //将追加的StatementSql添加到BoundSql
                StringBuilder statementSqls = new StringBuilder();

                //增量参数替换索引
                List<Integer> parameterIndexes = new ArrayList<Integer>();
                // Running count of the original '?' in the statements already processed; each
                // statement's placeholder positions are offset by it so they index the one shared
                // mapping list. If the first statement had 3 placeholders, the second statement's
                // first '?' is position 3.
                AtomicInteger baseParamSize = new AtomicInteger(0);

                for(Statement statement : statements.getStatements()){
                    if(statement instanceof Insert){
                        if(log.isDebugEnabled()){
                            log.debug("process [insert] statement management field...");
                        }

                        processInsert((Insert) statement, parameterIndexes, baseParamSize);

                    }else if(statement instanceof Update){
                        if(log.isDebugEnabled()){
                            log.debug("process [update] statement management field......");
                        }

                        processUpdate((Update)statement, parameterIndexes, baseParamSize);

                    }else{
                        if(log.isDebugEnabled()){
                            log.debug(String.format("not support process statement[type = %s] management field!",mappedStatement.getSqlCommandType()));
                        }
                    }
                    // Every statement, unsupported kinds included, is serialized back in order
                    // with a ';' after it, so the stored SQL keeps all statements.
                    statementSqls.append( statement.toString() + ";");
                }

                //参数重置
                if(!parameterIndexes.isEmpty()){
                    // Replaced values are now literals, so their parameter mappings must be
                    // removed; otherwise the remaining values would bind to the wrong
                    // placeholders.
                    // The bound list is the mapped statement's own, so a copy is trimmed.
                    List<ParameterMapping> parameterMappings = new ArrayList<>(boundSql.getParameterMappings());
                    removeParamMappings(parameterMappings, parameterIndexes);
                    boundSqlMetaObject.setValue("parameterMappings", parameterMappings);
                }

                // The SQL is replaced even when no field was added, so it becomes the parser's
                // rendering of the statements.
                boundSqlMetaObject.setValue("sql", statementSqls.toString());
            }
            else{
                if(log.isDebugEnabled()){
                    log.debug(String.format("not support process statement[type = %s] management field!",mappedStatement.getSqlCommandType()));
                }
            }
        }else{
            if(log.isDebugEnabled()){
                log.debug("default dao properties management field is disabled!");
            }
        }
        // Disabled, unsupported and rewritten statements all reach this call; only tagged SQL
        // returns earlier.
        return invocation.proceed();
    }

    // Follows JDK proxies: h is the proxy's invocation handler and target the object it wraps,
    // read reflectively and unwrapped again for nested proxies until a plain object is reached;
    // the cast to T is unchecked.
    public static <T> T realTarget(Object target) {
        //判断是否是代理对象
        if (Proxy.isProxyClass(target.getClass())) {
            MetaObject metaObject = SystemMetaObject.forObject(target);
            return realTarget(metaObject.getValue("h.target"));
        } else {
            return (T) target;
        }
    }

    // Counts the statement's placeholders first, then, unless the table name or alias is ignored,
    // appends update fields to ON DUPLICATE KEY UPDATE and sets each insert field by replacing its
    // value in every row or appending the column and a value.
    private void processInsert(Insert insert, List<Integer> parameterIndexes, AtomicInteger baseParamSize){
        Table table = insert.getTable();
        // Counted before rewriting, because replaced and added values are literals; this total is
        // the number of mappings the statement owns in the shared list.
        int paramSize = getInsertParamCount(insert);

        if(!DWManagementFieldUtil.isIgnore(table.getName()) &&
                (table.getAlias() == null || !DWManagementFieldUtil.isIgnore(table.getAlias().getName()))){
            IDWManagementFieldResolver resolver = resolverHolder.getSourceResolver();
            //如果enable insert on duplicate update
            if(insert.isUseDuplicate()){
                //补齐on duplicate key update字段
                String[] updateFields = resolver.getUpdateFields();
                for(String fieldName: updateFields){
                    if(!isIgnoreField(table, fieldName)){
                        // Appended without looking for an existing assignment of the same column;
                        // the values are literals, so they add no placeholders.
                        insert.getDuplicateUpdateColumns().add(
                            new Column(table, fieldName)
                        );
                        insert.getDuplicateUpdateExpressionList().add(
                            getValueExpression(fieldName)
                        );
                    }
                }
            }

            // 目前只考虑 values 存在于表达式列表的
            // insertFields对应ItemsList 如果格式为MultiExpressionList按照顺序对比插入即可
            // 如果格式为ExpressionList，由于无法确定参数顺序 ，只能通过columns和expressionList匹配方式进行替换
            List<Column> columns = insert.getColumns();
            String[] insertFields = resolver.getInsertFields();
            ItemsList itemsList = insert.getItemsList();
            //原始字段数量，只与原始字段进行对比
            int originSize = columns == null ? 0 : columns.size();
            // Position of each original '?', taken before any value is replaced.
            Map<JdbcParameter, Integer> paramPositions = getParamPositions(itemsList, baseParamSize.get());
            // With columns (a, b) and two unmatched fields, the second field still scans only a
            // and b, not the column appended for the first.
            for(String fieldName:insertFields){
                // Inserts without a value list, such as INSERT ... SELECT, or without a column
                // list get no insert fields.
                if(insert.getItemsList() == null || columns == null || isIgnoreField(table, fieldName)){
                    continue;
                }

                // On a match the values are replaced in place and their placeholders recorded;
                // names compare ignoring case.
                if(matchAndReplaceExpression(fieldName, getValueExpression(fieldName), insert.getColumns(), itemsList,
                        parameterIndexes, paramPositions, originSize)){
                    continue;
                }

                //未匹配到的字段追加到末尾
                columns.add(new Column(fieldName));
                if(itemsList instanceof MultiExpressionList){
                    ((MultiExpressionList) itemsList).getExpressionLists().forEach(
                            el -> {
                                el.getExpressions().add(getValueExpression(fieldName));
                            });
                }else{
                    ((ExpressionList)itemsList).getExpressions().add(getValueExpression(fieldName));
                }
            }
        }else{
            if(log.isDebugEnabled()){
                log.debug(String.format("management field ignores table(name=%s, alias=%s)!",
                        table.getName(), table.getAlias()));
            }
        }

        // Added even when the table is ignored, so the next statement's positions still start
        // after all of this statement's placeholders.
        baseParamSize.addAndGet(paramSize);
    }

    // Counts the statement's placeholders first, then, unless the table name or alias is ignored,
    // replaces the value of each SET item whose column matches an update field and appends a new
    // SET item for every field left unmatched.
    private void processUpdate(Update update, List<Integer> parameterIndexes, AtomicInteger baseParamSize){
        Table table = update.getTable();
        int paramSize = getUpdateParamCount(update);

        if(DWManagementFieldUtil.isIgnore(table.getName()) ||
                (table.getAlias() != null && DWManagementFieldUtil.isIgnore(table.getAlias().getName()))){
            if(log.isDebugEnabled()){
                log.debug(String.format("management field ignores table(name=%s, alias=%s)!",
                        table.getName(), table.getAlias()));
            }
        }else{
            IDWManagementFieldResolver resolver = resolverHolder.getSourceResolver();
            //补齐预留字段
            String[] updateFields = resolver.getUpdateFields();
            // Matching covers only the SET items present before this loop, so items appended for
            // earlier fields are not rescanned.
            int originSize = update.getUpdateSets().size();
            // SET values are flattened in SET order so their '?' are numbered as they appear in
            // the SQL text. For SET a = ?, b = ? WHERE id = ? with base 0, a's value is 0 and b's
            // is 1; the WHERE '?' is only counted by getUpdateParamCount.
            ExpressionList setValues = new ExpressionList(new ArrayList<>());
            update.getUpdateSets().forEach(updateSet -> setValues.getExpressions().addAll(updateSet.getExpressions()));
            // Position of each original '?', taken before any value is replaced.
            Map<JdbcParameter, Integer> paramPositions = getParamPositions(setValues, baseParamSize.get());
            for(String fieldName: updateFields){
                if(isIgnoreField(table, fieldName)){
                    continue;
                }

                if(matchAndReplaceExpression4Update(fieldName, getValueExpression(fieldName), update.getUpdateSets(),
                        parameterIndexes, paramPositions, originSize)){
                    continue;
                }

                //未匹配到的字段追加到set末尾
                update.getUpdateSets().add(new UpdateSet(new Column(fieldName), getValueExpression(fieldName)));
            }
        }

        baseParamSize.addAndGet(paramSize);
    }

    // Builds the literal from the resolver's current value; each call makes a new node and asks
    // the resolver again.
    private Expression getValueExpression(final String fieldName){
        Object fieldValue = resolverHolder.getSourceResolver().getFieldValue(fieldName);

        if(Objects.isNull(fieldValue)){
            return new NullValue();
        }

        // A plain java.util.Date is written as a timestamp.
        if(fieldValue.getClass() == Date.class){
            fieldValue = new Timestamp(((Date) fieldValue).getTime());
        }

        // Time and Timestamp are Date subclasses, so they are tested before the general Date
        // branch.
        if(fieldValue instanceof Time){
            TimeValue timeValue = new TimeValue();
            return timeValue.withValue((Time) fieldValue);
        }else if(fieldValue instanceof Timestamp){
            TimestampValue timestampValue = new TimestampValue();
            timestampValue.setValue((Timestamp) fieldValue);
            return timestampValue;
        }else if(fieldValue instanceof Date){
            // Any other Date value must be a java.sql.Date, or the cast throws ClassCastException.
            // A plain java.util.Date became a Timestamp above.
            return new DateValue((java.sql.Date) fieldValue);
        }else{
            // All remaining types become quoted string literals built from toString(), with
            // backslashes and quotes escaped. The value is set as is, so surrounding quotes stay.
            return new StringValue().withValue(fieldValue.toString().replace("\\", "\\\\").replace("'", "''"));
        }
    }

    // True when the field is excluded for the table under its name or under its alias.
    private boolean isIgnoreField(Table table, final String fieldName){
        //忽略表地址或其别名统一进行判断
        if(DWManagementFieldUtil.isIgnore(table.getName(), fieldName) ||
                (table.getAlias() != null && DWManagementFieldUtil.isIgnore(table.getAlias().getName(), fieldName))){
            return true;
        }

        return false;
    }

    // For each of the first originSize columns whose name equals fieldName ignoring case, puts
    // fieldExpression at that index in every row, or in the single list, and passes the displaced
    // value to addParamIndexes. Returns true if any column matched; repeated column names are all
    // replaced. For INSERT INTO t (a, create_by) VALUES (?, ?), (?, ?) with base 0, positions 1
    // and 3 are recorded.
    private boolean matchAndReplaceExpression(final String fieldName, final Expression fieldExpression, final List<Column> columns,
                                              Object expressionObj, List<Integer> parameterIndexes,
                                              Map<JdbcParameter, Integer> paramPositions, int originSize){
        boolean isMatched = false;
        for(int i = 0; i < originSize; i++){
            //按照columns查找是否存在该column定义
            if(!columns.get(i).getColumnName().equalsIgnoreCase(fieldName)){
                continue;
            }

            //多个插入补充，列表替换
            if(expressionObj instanceof ItemsList){
                final int columnIndex = i;
                if(expressionObj instanceof MultiExpressionList){
                    // 将替代表达式替换到所需要的替代位置
                    ((MultiExpressionList) expressionObj).getExpressionLists().forEach(
                            expressionItem -> addParamIndexes(expressionItem.getExpressions().set(columnIndex, fieldExpression),
                                    paramPositions, parameterIndexes)
                    );
                }else{
                    addParamIndexes(((ExpressionList) expressionObj).getExpressions().set(columnIndex, fieldExpression),
                            paramPositions, parameterIndexes);
                }
            }else{
                //更新补充 字段列表替换
                addParamIndexes(((List<Expression>)expressionObj).set(i, fieldExpression), paramPositions, parameterIndexes);
            }

            isMatched = true;
        }
        return isMatched;
    }

    // Scans every column of each original SET item, multi-column items included, and replaces the
    // value at the same index in that item's expression list, which must hold one value per
    // column.
    private boolean matchAndReplaceExpression4Update(final String fieldName, final Expression fieldExpression,
                                                     final ArrayList<UpdateSet> updateSets, List<Integer> parameterIndexes,
                                                     Map<JdbcParameter, Integer> paramPositions, int originSize){
        boolean isMatched = false;

        for(int j = 0; j < originSize; j++){
            UpdateSet updateSet = updateSets.get(j);
            for(int i = 0; i < updateSet.getColumns().size(); i++){
                //按照columns查找是否存在该column定义
                if(!updateSet.getColumns().get(i).getColumnName().equalsIgnoreCase(fieldName)){
                    continue;
                }
                addParamIndexes(updateSet.getExpressions().set(i, fieldExpression), paramPositions, parameterIndexes);

                isMatched = true;
            }
        }

        return isMatched;
    }

    // Numbers the '?' placeholders of the values in SQL text order, from base. SET and VALUES
    // placeholders come before WHERE and ON DUPLICATE KEY UPDATE ones in the SQL text.
    private Map<JdbcParameter, Integer> getParamPositions(ItemsList itemsList, int base){
        // Keyed by node instance rather than equals, so every '?' gets its own position.
        Map<JdbcParameter, Integer> positions = new IdentityHashMap<>();
        if(itemsList != null){
            itemsList.accept(new ExpressionVisitorAdapter(){
                @Override
                public void visit(JdbcParameter parameter) {
                    // Position is base plus the count already seen: with base 2, three
                    // placeholders get 2, 3 and 4.
                    positions.put(parameter, base + positions.size());
                }
            });
        }
        return positions;
    }

    // Records the parameter mapping of every '?' in a replaced value: none for a literal, each
    // one for a function or expression.
    private void addParamIndexes(Expression replaced, Map<JdbcParameter, Integer> paramPositions, List<Integer> parameterIndexes){
        replaced.accept(new ExpressionVisitorAdapter(){
            @Override
            public void visit(JdbcParameter parameter) {
                parameterIndexes.add(paramPositions.get(parameter));
            }
        });
    }

    // The TreeSet removes duplicates and sorts descending, so each index is removed once and
    // earlier removals don't shift later ones: for [1, 3], removing 1 first would move mapping 3
    // to index 2.
    private void removeParamMappings(List<ParameterMapping> paramMappings, List<Integer> paramIndexes){
        Set<Integer> descendingSet = new TreeSet<>(Comparator.reverseOrder());
        descendingSet.addAll(paramIndexes);
        //从后往前删除，避免索引偏移
        descendingSet.forEach(paramIndex -> paramMappings.remove(paramIndex.intValue()));
    }

    // Counts placeholders in SET values and in WHERE; a null update counts 0.
    private int getUpdateParamCount(Update update){
        if(Objects.isNull(update)){
            return 0;
        }

        // One-element array, so the anonymous visitors can increment it.
        final int[] count = {0};

        if(update.getUpdateSets() != null){
            for(UpdateSet updateSet:update.getUpdateSets()){
                if(updateSet.getExpressions() != null){
                    for(Expression expr : updateSet.getExpressions()){
                        expr.accept(new ExpressionVisitorAdapter(){
                            @Override
                            public void visit(JdbcParameter parameter) {
                                count[0]++;
                            }
                        });
                    }
                }
            }
        }

        if(update.getWhere() != null){
            update.getWhere().accept(new ExpressionVisitorAdapter(){
                @Override
                public void visit(JdbcParameter parameter) {
                    count[0]++;
                }
            });
        }

        return count[0];
    }

    // Counts placeholders in ON DUPLICATE KEY UPDATE values and in VALUES rows; only the total is
    // used, so the order of counting does not matter.
    private int getInsertParamCount(Insert insert){
        if(Objects.isNull(insert)){
            return 0;
        }

        final int[] count = {0};

        //仅解析参数化匹配参数列表
        ExpressionVisitorAdapter visitor = new ExpressionVisitorAdapter(){
            @Override
            public void visit(JdbcParameter parameter) {
                count[0]++;
            }

            @Override
            public void visit(ExpressionList expressionList) {
                for(Expression expr: expressionList.getExpressions()){
                    expr.accept(this);
                }
            }
        };

        if(Objects.nonNull(insert.getDuplicateUpdateExpressionList())){
            for(Expression expr : insert.getDuplicateUpdateExpressionList()){
                expr.accept(visitor);
            }
        }
        ItemsList itemsList = insert.getItemsList();
        if(Objects.nonNull(itemsList)){
            if(itemsList instanceof MultiExpressionList){
                List<ExpressionList> expressionLists =
                        ((MultiExpressionList) itemsList).getExpressionLists();

                expressionLists.forEach(
                        expressionList -> expressionList.accept(visitor)
                );
            }else{
                List<Expression> expressions = ((ExpressionList)itemsList).getExpressions();
                expressions.forEach(
                        expr -> expr.accept(visitor)
                );
            }
        }
        return count[0];
    }

    @Override
    public void afterPropertiesSet() throws Exception {
    }
}
