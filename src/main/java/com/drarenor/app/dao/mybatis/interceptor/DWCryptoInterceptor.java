/*
 * Rewrites SQL just before MyBatis prepares it, so that columns registered in thread-local state
 * are decrypted in selects and encrypted in inserts and updates. intercept unwraps plugin proxies
 * to reach the statement handler and reads the command type from its delegate's mapped statement.
 * It then asks DWCryptoUtil for the current column settings and writes the rewritten text into the
 * BoundSql before proceeding. The thread-local state is reset after every intercepted prepare, so
 * columns must be registered again before each statement that needs rewriting.
 */
package com.drarenor.app.dao.mybatis.interceptor;

import com.drarenor.app.dao.dbutils.DecryptColumnType;
import com.drarenor.app.dao.dbutils.SqlColumnCryptoOperation;
import com.drarenor.app.dao.dbutils.SqlColumnCryptoUtil;
import com.drarenor.app.dao.mybatis.utils.DWCryptoUtil;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.sf.jsqlparser.JSQLParserException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.springframework.beans.factory.InitializingBean;

/**
 * Hooks StatementHandler.prepare(Connection, Integer), which runs after the SQL is bound but
 * before the JDBC statement is created.
 */
@Intercepts({
	@Signature(
		type = StatementHandler.class,
		method = "prepare",
		args = {Connection.class, Integer.class}),
})
public class DWCryptoInterceptor  implements Interceptor,InitializingBean{
	private static Log log = LogFactory.getLog(DWCryptoInterceptor.class);
	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		try {
			if (log.isDebugEnabled()) {
				log.debug(String.format("DWCryptoInterceptor intercept method(name=%s)...",invocation.getMethod().getName()));
			}
			
			StatementHandler statementHandler = realTarget(invocation.getTarget(), StatementHandler.class);
			// The mapped statement is read through the outer handler's delegate field, not from
			// the outer handler itself.
			StatementHandler delegateStatementHandler = (StatementHandler) SystemMetaObject.forObject(statementHandler).getValue("delegate");
			MappedStatement mappedStatement = (MappedStatement) SystemMetaObject.forObject(delegateStatementHandler).getValue("mappedStatement");					
			SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();			
			
			/**
			 * 查詢時依線程保存之解密欄位，改寫查詢語句加入解密
			 * Selected encrypt columns are rewritten for decryption, using the columns stored in ThreadLocal
			 */
			if(sqlCommandType==SqlCommandType.SELECT) {
				Map<String, DecryptColumnType> currentDecryptColumnMap = DWCryptoUtil.getDecryptColumns();
				boolean usePrivateCryptoKey = DWCryptoUtil.isUsePrivateCryptoKey();
				boolean forceSelectDecryptColumnAlias = DWCryptoUtil.isForceSelectDecryptColumnAlias();
				BoundSql boundSql = statementHandler.getBoundSql();
				MetaObject boundSqlMetaObject = SystemMetaObject.forObject(boundSql);
				String sql = boundSql.getSql();
			
				// The parse and rewrite run only when decrypt columns are registered; sql holds
				// the bound text captured before any change.
				applyCryptoIfPresent(boundSqlMetaObject, () -> currentDecryptColumnMap.size() != 0, 
					() -> SqlColumnCryptoUtil.applyDecryptToQuery(sql, currentDecryptColumnMap, usePrivateCryptoKey, forceSelectDecryptColumnAlias));
					
			}
						
			// Delete and other command types pass through unchanged but still clear the
			// thread-local state.
			if(sqlCommandType==SqlCommandType.INSERT||sqlCommandType==SqlCommandType.UPDATE) {								
				//Encrypt current inserted columns and update it in new sql
				Set<String> encryptColumnNameSet = DWCryptoUtil.getEncryptColumns();
				boolean usePrivateCryptoKey = DWCryptoUtil.isUsePrivateCryptoKey();
				
				BoundSql boundSql = statementHandler.getBoundSql();
				MetaObject boundSqlMetaObject = SystemMetaObject.forObject(boundSql);
				String sql = boundSql.getSql();

				applyCryptoIfPresent(boundSqlMetaObject, () -> encryptColumnNameSet.size() != 0, 
					() -> SqlColumnCryptoUtil.applyEncryptToInsertOrUpdate(sql, encryptColumnNameSet, usePrivateCryptoKey));
				
			}
			
			// Proceeding only after the rewrite makes prepare use the new SQL.
			return invocation.proceed();
			
		} finally {
			// Runs even when rewriting or prepare throws, so column settings never carry over to
			// the next statement on the same thread.
			DWCryptoUtil.resetThreadLocal();
		}
	}

	private static <T> T realTarget(Object target, Class<T> targetType) {
			Object realTarget = realTarget(target);
			return targetType.cast(realTarget);
	}

	// Recurses through h.target because the handler can be wrapped in several JDK proxies, one per
	// plugin; an object that is not a proxy is returned unchanged.
	private static Object realTarget(Object target) {
		if (Proxy.isProxyClass(target.getClass())) {
				MetaObject metaObject = SystemMetaObject.forObject(target);
				return realTarget(metaObject.getValue("h.target"));
		}
		return target;
	}

	private void applyCryptoIfPresent(MetaObject boundSqlMetaObject,
               BooleanSupplier condition,
               SqlColumnCryptoOperation sqlColumnCryptoOperation) throws IllegalArgumentException, IllegalAccessException, NoSuchFieldException, SecurityException, NoSuchAlgorithmException, UnsupportedEncodingException, JSQLParserException {	
		if (condition.getAsBoolean()) {
			String newSql = sqlColumnCryptoOperation.applyToSql();
			// BoundSql has no setter for its sql, so the new text is written through MetaObject
			// reflection.
			boundSqlMetaObject.setValue("sql", newSql);
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}

}
