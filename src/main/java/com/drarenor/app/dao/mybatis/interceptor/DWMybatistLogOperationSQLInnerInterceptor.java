/*
 * Times each SQL statement that MyBatis runs through a StatementHandler and, when enabled, appends
 * the SQL text, its bound parameter values and its elapsed milliseconds to the operation log map
 * held by the request context. plugin wraps only StatementHandler instances, so intercept sees the
 * query, update and batch calls named in the annotation. Before the call, getMappedStatementInfo
 * resolves the parameter values in binding order. After the call, in a finally block,
 * isLogOperation checks the per-call options and putSqlInfoToContext combines service and DAO
 * settings to decide whether to store the entry. Entries accumulate in a shared map numbered from
 * 1 in execution order.
 */
package com.drarenor.app.dao.mybatis.interceptor;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.obnenia.component.mybatis.api.MybatisRequestContextProvider;
import com.drarenor.app.dao.mybatis.DWMybatisConstants;
import com.drarenor.app.data.DWDataSetOperationOption;
import com.drarenor.app.data.DWSQLOptionsBuilder;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.ParameterMode;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;

@Intercepts({
        @Signature(type = StatementHandler.class, method = "query", args = { Statement.class, ResultHandler.class }),
        @Signature(type = StatementHandler.class, method = "update", args = { Statement.class }),
        @Signature(type = StatementHandler.class, method = "batch", args = { Statement.class })
})
public class DWMybatistLogOperationSQLInnerInterceptor implements Interceptor {
	
    // 日志
    private static Log LOGGER = LogFactory.getLog(DWMybatistLogOperationSQLInnerInterceptor.class);

    // Prefix put before each debug message so this interceptor's output can be picked out of the
    // log.
    private static final String LOGTAG = "[" + DWMybatistLogOperationSQLInnerInterceptor.class.getSimpleName() + "]";
    
    @Override
    public Object intercept(Invocation invocation) throws Throwable {

        Object target = invocation.getTarget();
        
        // 标记当前sql的执行时长
        long costTime = 0;
        
        StopWatch stopWatch = null;
        
        BoundSql boundSql = null;
        
        Map<String, Object> mapperStatementInfo = Maps.newHashMap();
        
        if (target instanceof StatementHandler) {
            StatementHandler statementHandler = (StatementHandler) target;
            
            boundSql = statementHandler.getBoundSql();
            // The MyBatis-Plus helper reaches the MappedStatement behind the handler, which
            // supplies the statement id, command type and configuration that
            // getMappedStatementInfo needs.
            PluginUtils.MPStatementHandler mpSh = PluginUtils.mpStatementHandler(statementHandler);
            MappedStatement ms = mpSh.mappedStatement();
     
            // Resolved before proceed, so the logged info is ready for the finally block whether
            // or not execution succeeds.
            mapperStatementInfo = getMappedStatementInfo(ms,boundSql);
            
        }
        
        Object returnValue = null;
        
        // 执行原始方法
        try {
        	
        	// Started inside the try so the finally block can measure the call even when proceed
        	// throws; the exception still propagates after logging.
        	stopWatch = StopWatch.createStarted();
    		
    		returnValue = invocation.proceed();
        	        	
    	} finally {
    		
    		// stopWatch is null only if createStarted itself failed, leaving costTime at 0;
    		// getTime gives milliseconds.
    		if (null != stopWatch && !stopWatch.isStopped()) {
    			stopWatch.stop();
    			
    			costTime = stopWatch.getTime();
    		}
    		
    		// Logging happens in finally, so a failed statement is still recorded with the time
    		// spent before the failure, as long as the per-call option allows it.
    		if(null != boundSql && this.isLogOperation(boundSql)){
    			this.putSqlInfoToContext(costTime,boundSql.getSql(),mapperStatementInfo);
    		}
        }
        
        return returnValue;
        
    }

	// Reads the operation log map from the Spring bean named mybatisRequestContextProvider and
	// decides in three steps whether to append this SQL. First, the service flag
	// logOperationIsLogBasic must be true. Then logOperationIsLogSql, when present, can switch SQL
	// detail off; when absent it defaults to on. Finally, a DAO option, when found, decides with a
	// default of true. Example: basic true, no SQL flag and no DAO option give
	// collectSqlLogForOperate true.
	@SuppressWarnings("unchecked")
	private void putSqlInfoToContext(long costTime,String sql,Map<String, Object> mapperStatementInfo) {
		
		boolean configOfServiceLogForOperate = false;
    	
		MybatisRequestContextProvider requestContextProvider = (MybatisRequestContextProvider)SpringContextUtils.getBean("mybatisRequestContextProvider");
		
		Map<String,Object> operateLogMap = requestContextProvider.getOperateLog();
		
		// An empty or missing map, or a missing basic flag, leaves configOfServiceLogForOperate
		// false, and the method then does nothing further.
		if(MapUtils.isNotEmpty(operateLogMap) 
				&& operateLogMap.containsKey(DWMybatisConstants.logOperationIsLogBasic) 
				&& (Boolean) operateLogMap.get(DWMybatisConstants.logOperationIsLogBasic)){
			//服务配置需要操作日志记录
			configOfServiceLogForOperate = true;
		}
		
		if(configOfServiceLogForOperate){
			
			boolean collectSqlLogForOperate = false;
			
			boolean combinedConfigValueOfSqlLogForOperate = true;
			
			boolean daoOptionValueOfOperateLogEnabled = true;
			
			if(MapUtils.isNotEmpty(operateLogMap) 
					&& operateLogMap.containsKey(DWMybatisConstants.logOperationIsLogSql)){
				//服务若配置了sql明细日志，则以该配置决定是否继续参考dao配置；未配置时默认参考dao配置
				combinedConfigValueOfSqlLogForOperate = (Boolean) operateLogMap.get(DWMybatisConstants.logOperationIsLogSql);
			}
			
			if(combinedConfigValueOfSqlLogForOperate){
				//如果没有dao配置则默认记录sql日志；否则按dao配置为准
				IDWSQLOptions option = (IDWSQLOptions) mapperStatementInfo.get(DWMybatisConstants.dwMybatisDataOption);
				if(option != null){
					daoOptionValueOfOperateLogEnabled = BooleanUtils.toBooleanDefaultIfNull((Boolean) option.get(DWSQLOptionsBuilder.OPTION_LOG_OPERATION_ENABLED),true);
					collectSqlLogForOperate = daoOptionValueOfOperateLogEnabled;
				}else{
					collectSqlLogForOperate = true;
				}
				
				
			}
			
			if(collectSqlLogForOperate){
				
				 // Entry i of this list is the value of the i-th parameter mapping that is not
				 // OUT, in the order getMappedStatementInfo produced it.
				 List<Object> parameterMappingList = (List<Object>) mapperStatementInfo.get(DWMybatisConstants.mappedStatement_sqlParameters);
				 
				 Map<String, Object> currentSqlMap = new HashMap<String, Object>();
				 currentSqlMap.put(DWMybatisConstants.logOperationSqlMapStatement, sql);
				 currentSqlMap.put(DWMybatisConstants.logOperationSqlMapParameters, parameterMappingList);
				 currentSqlMap.put(DWMybatisConstants.logOperationSqlMapCostTime, costTime);
				 
				 // Entries are keyed 1, 2, 3 and so on in execution order, and the next key is
				 // size()+1; for example, after two statements the map holds keys 1 and 2, and the
				 // third statement gets key 3. When the map is missing or empty, a new map
				 // starting at key 1 is created and stored back into the operate log, which is how
				 // the first entry reaches the request context.
				 Map<Integer, Object> logRecordSqlMap = (Map<Integer, Object>) operateLogMap.get(DWMybatisConstants.logOperationSqlMap);
				 if(MapUtils.isNotEmpty(logRecordSqlMap)){
					 logRecordSqlMap.put(logRecordSqlMap.size()+1,currentSqlMap);
				 }else{
					logRecordSqlMap = new HashMap<Integer, Object>();
					
					logRecordSqlMap.put(1,currentSqlMap);
					
					operateLogMap.put(DWMybatisConstants.logOperationSqlMap,logRecordSqlMap);
				 }
				
			}
			
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("collectSqlLogForOperate="+ collectSqlLogForOperate+
						" (configOfServiceLogForOperate="+configOfServiceLogForOperate
						+" , combinedConfigValueOfSqlLogForOperate="+combinedConfigValueOfSqlLogForOperate
						+" , daoOptionValueOfOperateLogEnabled="+daoOptionValueOfOperateLogEnabled
						+" !)");
			}
			
		}
		
	}

	// Looks for the first IDWSQLOptions among the named mapper arguments and reads its
	// log-operation flag, passing TRUE as the fallback. When the parameter is not a ParamMap or
	// holds no options object, a fresh DWDataSetOperationOption is queried instead. A null result
	// becomes false through BooleanUtils.toBoolean.
	private boolean isLogOperation(BoundSql boundSql) {
		
		IDWSQLOptions dataOptions = new DWDataSetOperationOption();
		
		Object parameterObject = boundSql.getParameterObject();
        
        // A single parameter object that is not a ParamMap is not searched, so options passed that
        // way are not seen here.
        if (parameterObject instanceof MapperMethod.ParamMap) {
        	
        	@SuppressWarnings("unchecked")
			MapperMethod.ParamMap<Object> paramMap = (MapperMethod.ParamMap<Object>) parameterObject;
            
            for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            	
            	Object paramValue = entry.getValue();
            	
            	if (paramValue instanceof IDWSQLOptions) {
            		
            		dataOptions = (IDWSQLOptions) paramValue;
            		
            		if (LOGGER.isDebugEnabled()) {
            			LOGGER.debug(String.format("%s dataOptions:%s", LOGTAG, dataOptions.toString()));
            		}
            		
            		break;
            	}
            }
            
        }
       
        return BooleanUtils.toBoolean((Boolean) dataOptions.get(DWSQLOptionsBuilder.OPTION_LOG_OPERATION_ENABLED, Boolean.TRUE));
	}

	// Collects the statement id, the command type and the value of every non-OUT parameter in
	// binding order, returned in a map keyed by DWMybatisConstants names.
	private Map<String,Object> getMappedStatementInfo(MappedStatement mappedStatement, BoundSql boundSql) {
        
    	SqlCommandType sqlCommandType = mappedStatement.getSqlCommandType();
    	String sqlId = mappedStatement.getId();
    	
        Object parameterObject = boundSql.getParameterObject();
        
        List<ParameterMapping> parameterMappings = boundSql.getParameterMappings();
        
        Configuration configuration = mappedStatement.getConfiguration();
        
        TypeHandlerRegistry typeHandlerRegistry = configuration.getTypeHandlerRegistry();

        List<Object> paramsForLogOperation = Lists.newArrayList(); 
        
        if (CollectionUtils.isNotEmpty(parameterMappings)) {
            
        	for (int indexOfParamMapping = 0; indexOfParamMapping < parameterMappings.size(); ++indexOfParamMapping) {
                
        		ParameterMapping parameterMapping = parameterMappings.get(indexOfParamMapping);
                
                if (parameterMapping.getMode() != ParameterMode.OUT) {
                    
                	String propertyName = parameterMapping.getProperty();
                    
                    Object value;
                    
                    // Values are resolved in the order MyBatis's DefaultParameterHandler uses: an
                    // additional parameter such as one made by foreach or bind, then null for a
                    // null parameter object, then the whole object when it has its own type
                    // handler, and otherwise a property read through MetaObject. Example: a single
                    // Integer argument 5 with one mapping has a type handler, so the value is 5.
                    if (boundSql.hasAdditionalParameter(propertyName)) {
                        value = boundSql.getAdditionalParameter(propertyName);
                    } else if (parameterObject == null) {
                        value = null;
                    } else if (typeHandlerRegistry.hasTypeHandler(parameterObject.getClass())) {
                        value = parameterObject;
                    } else {
                    	
                        MetaObject metaObject = configuration.newMetaObject(parameterObject);
                        
                        value = metaObject.getValue(propertyName);
                    }
                    
                    if (LOGGER.isDebugEnabled()) {
                    	LOGGER.debug(String.format("%s parameter %d: %s(%s)", 
                    			LOGTAG,
                    			indexOfParamMapping, 
                    			value,
                    			value == null ? null : value.getClass().getName()));
                    }
                    
                    // 参数顺序不可变
                    paramsForLogOperation.add(value);
                    
                } else {
                    
                	if (LOGGER.isDebugEnabled()) {
                		LOGGER.debug(String.format("%s parameter %d: mode %s", LOGTAG, indexOfParamMapping, parameterMapping.getMode()));
                	}
                }
            }
            
        } else {
        	
        	if (LOGGER.isDebugEnabled()) {
        		LOGGER.debug(String.format("%s parameterMappings is null or empty", LOGTAG));
        	}
        }
        
        // result data
        Map<String,Object> returnData = new HashMap<String, Object>();
        
        returnData.put(DWMybatisConstants.mappedStatement_sqlParameters,paramsForLogOperation);

        returnData.put(DWMybatisConstants.mappedStatement_sqlCommandType, sqlCommandType);
        
        returnData.put(DWMybatisConstants.mappedStatement_sqlId, sqlId);
        
        return returnData;
    }

    // Only StatementHandler instances are proxied; every other target is returned unwrapped.
    @Override
    public Object plugin(Object target) {
    	if (target instanceof StatementHandler) {
    		
            return Plugin.wrap(target, this);
        }
    	
        return target;
    }


}
