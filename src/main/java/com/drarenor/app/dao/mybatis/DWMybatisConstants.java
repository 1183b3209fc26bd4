/*
 * Holds shared string keys for the MyBatis data layer: the configuration prefix and bean names,
 * the %% affix that wraps SQL tags, keys for parsed mapped-statement data and tenant values, and
 * keys for recording API and SQL log entries.
 */
package com.drarenor.app.dao.mybatis;

public class DWMybatisConstants {
	
	public static final String MYBATIS_PROPERTIES_PREFIX = "dap.mybatis";
	public static final String BEAN_CONFIGURATION_PROPERTIES = "dw-mybatis-properties";
	public static final String BEAN_CONFIGURATION_DAO = "dw-mybatis-dao";
	/**
	 *  %% : 標籤耳朵
	 */
	public static final String TAG_Affix = "%%";

	//解析mybatis Xml所需參數
	public static final String dwMybatisDataOption = "dw-mybatis-data-option";
	/**
	 * Keys under which a parsed statement's id, command type, data options and SQL parameters are
	 * stored.
	 */
	public static final String mappedStatement_sqlId = "sqlId";
	public static final String mappedStatement_sqlCommandType = "sqlCommandType";
	public static final String mappedStatement_dataOptions = "dataOptions";
	public static final String mappedStatement_sqlParameters = "sqlParameters";
	
	public static final String tenantName = "tenantName";
	public static final String tenantValue = "tenantValue";
	
	//[API Log參數記錄] 基本
	public static final String logOperationIsLogBasic = "isLogRecord";      //是否有啟用紀錄API Log

	//[API Log參數記錄] 仅 sql 相關
	public static final String logOperationIsLogSql = "isLogSqlRecord";    //是否有啟用紀錄 sql Log
	//[API Log參數記錄] 仅 sql 相關：
	public static final String logOperationSqlMap = "sqlMap";               //紀錄調用sqlMap的list
	/**
	 * Keys inside each sqlMap entry: the executed statement, its parameters and how long it took.
	 */
	public static final String logOperationSqlMapStatement = "statement";   //紀錄statment
	public static final String logOperationSqlMapParameters = "parameters"; //紀錄parameter
	public static final String logOperationSqlMapCostTime = "costTime";     //紀錄處理時間
	

	
}
