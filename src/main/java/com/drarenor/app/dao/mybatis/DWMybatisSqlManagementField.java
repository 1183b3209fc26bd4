/*
 * Fills in management columns for write statements and data rows, taking column names and values
 * from an IDWManagementFieldResolver. For SQL, doFilter replaces %%-wrapped tags with the insert
 * column list, or with matching ? placeholders whose values are appended to the parameters, or
 * with an inline update assignment list. A disable tag is simply removed. For data rows it
 * overwrites the insert or update fields with resolver values and may drop the opposite set.
 * Per-call IDWSQLOptions decide whether any of this runs, falling back to the global
 * DWDaoProperties settings, and select queries are left unchanged.
 */
package com.drarenor.app.dao.mybatis;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.dao.filter.IDWManagementFieldResolver;
import com.drarenor.app.dao.filter.IDWSQLFilter;
import com.drarenor.app.dao.properties.DWDaoProperties;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.IDWSQLOptions;
import com.drarenor.app.data.exceptions.DWDataException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * mybatis sql 在執行時添加管理欄位角色
 *
 */
public class DWMybatisSqlManagementField  implements IDWSQLFilter{
	
	/**
	 * Reads the default properties on every call, so no value is cached here.
	 */
	private static boolean getMgmtFieldEnabled() {		
		return DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().isMgmtFieldEnabled();
	}
	
	/**
	 * Every tag below is built from it, e.g. the insert columns tag reads
	 * %%{mgmtFieldInsertColumns}%%.
	 */
	private static String DWMybatisMgmtAffix = DWMybatisConstants.TAG_Affix;
	
	/**
	 * For the enabled and ignore-custom-value keys, a value set in the options overrides the
	 * global property, which is used only when the key is absent.
	 */
	public static String OPTION_MANAGEMENT_FIELD_ENABLED = "mgmtFieldEnabled";

	/**
	 * 是否忽略自定義值  true: 忽略自定義值，相關管理欄位外部傳入的值仍會被替換為系統生成的值
	 */
	public static String OPTION_MANAGEMENT_FIELD_IGNORE_CUSTOM_VALUE = "mgmtFieldIgnoreCustomValue";
	
	/**
	 * 管理欄位別名（用於update clause）
	 */
	public static String OPTION_MANAGEMENT_FIELD_ALIAS_NAME = "mgmtFieldAliasName";
	
	public static String PROPERTY_KEY_MGMT_FIELD_RESOLVER = "mgmtFieldResolver";
	
	/**
	 * The replacement begins with ", ", so the tag must sit right after the last ordinary column
	 * or placeholder.
	 */
	public static String TAG_MGMT_FIELD_INSERT_COLUMNS = DWMybatisMgmtAffix + "{mgmtFieldInsertColumns}" + DWMybatisMgmtAffix;
	public static String TAG_MGMT_FIELD_INSERT_PARAMS = DWMybatisMgmtAffix + "{mgmtFieldInsertParams}" + DWMybatisMgmtAffix;
	public static String TAG_MGMT_FIELD_UPDATE_COLUMNS = DWMybatisMgmtAffix + "{mgmtFieldUpdateColumns}" +DWMybatisMgmtAffix;
	
	/**
	 * Counts as a tag for the missing-tag check but is only removed; the ${mgmtField} part is
	 * literal text matched through Pattern.quote, not an expansion.
	 */
	public static String TAG_DISABLE_MGMT_FIELDS= DWMybatisMgmtAffix + "-${mgmtField}" +DWMybatisMgmtAffix;
	
	/**
	 * Never null once constructed, because the constructor rejects null.
	 */
	private IDWManagementFieldResolver mgmtFieldResolver;
	

	private static boolean getMgmtFieldIgnoreCustomValue() {
		return DWDaoProperties.getDefaultProperties().getMgmtFieldProperties().isMgmtFieldIgnoreCustomValue();
	}

	
	public DWMybatisSqlManagementField(IDWManagementFieldResolver mgmtFieldResolver) {
		if(mgmtFieldResolver==null) {		
			throw new IllegalArgumentException("mgmtFieldResolver is null!");
		}
		this.mgmtFieldResolver = mgmtFieldResolver;
	}
	
	/**
	 * 管理欄位引用功能是否開啟
	 * @return
	 */
	public static boolean isEnabled() {
		return getMgmtFieldEnabled();
	}
	
	/**
	 * 管理欄位引用功能更新選項型欄位時是否忽略自定義的值 true: 忽略自定義值
	 * @return
	 */
	public static boolean isIgnoreCustomValue() {
		return getMgmtFieldIgnoreCustomValue();
	}
	
	public static void disableInOptions(IDWSQLOptions options) {
		setEnabledInOptions(options,false);
	}
	
	/**
	 * 註冊是否起用管理欄位於Options
	 * @param options
	 * @param enabled
	 */
	public static void setEnabledInOptions(IDWSQLOptions options,boolean enabled) {		
		options.set(OPTION_MANAGEMENT_FIELD_ENABLED,enabled);	
	}
	
	/**
	 * 註冊是否忽略自定義值 true: 忽略自定義值
	 * @param options
	 * @param ignored
	 */
	public static void setIgnoreCustomValueInOptions(IDWSQLOptions options,boolean ignored) {		
		options.set(OPTION_MANAGEMENT_FIELD_IGNORE_CUSTOM_VALUE,ignored);	
	}
	
	/**
	 * 是否起用管理欄位
	 * @param options
	 * @return
	 */
    public static boolean isEnabled(IDWSQLOptions options) {
    	if (options == null) {
    		return isEnabled();
    	}
		boolean enabled = (boolean)options.get(OPTION_MANAGEMENT_FIELD_ENABLED, isEnabled());
		return enabled;
    }   
    
    /**
     * 註冊表別名
     * @param options
     * @param aliasName
     */
	public static void setManagementFieldAliasName(IDWSQLOptions options,String aliasName) {		
		options.set(OPTION_MANAGEMENT_FIELD_ALIAS_NAME,aliasName);	
	}
	
    /**
     * 是否忽略自定義值 true: 忽略自定義值
     * @param options
     * @return
     */	
    public static boolean isIgnoreCustomValue(IDWSQLOptions options){
    	if (options == null) {
            return isIgnoreCustomValue();
		}
		boolean ignored = (boolean)options.get(OPTION_MANAGEMENT_FIELD_IGNORE_CUSTOM_VALUE, isIgnoreCustomValue());
		return ignored;
    }
    
    /**
     * 獲取管理欄位表別名
     * @param options
     * @return
     */
	public static String getManagementFieldAliasName(IDWSQLOptions options) {
		// An empty string means no alias, and doFilter then writes bare column names.
		if (options == null) {
			return "";
		}
		String managementFieldAliasName = (String)options.get(OPTION_MANAGEMENT_FIELD_ALIAS_NAME, "");
		return managementFieldAliasName;
	}
    
	

	@Override
	public void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options) {
		String sql = sqlInfo.getSql();
		List<Object> parameters = sqlInfo.getParametersAsList();
		
		// When disabled, the insert and update tags stay in the SQL; only the disable tag is
		// stripped below.
		if(isEnabled(options)) {			
			String[] insertFields = mgmtFieldResolver.getInsertFields();
			String[] updateFields = mgmtFieldResolver.getUpdateFields();
			// With zero insert fields both insert tags are replaced by an empty string instead of
			// a dangling ", ".
			boolean insertFieldCountZero = insertFields.length==0;
			//有標籤需要替換，需要檢查參數是否正確
			boolean hasTag =false;
			
			if(sql.contains(TAG_DISABLE_MGMT_FIELDS)) {
				hasTag =true;
				sql = sql.replaceAll(Pattern.quote(TAG_DISABLE_MGMT_FIELDS), "");
			}
			
			if(sql.contains(TAG_MGMT_FIELD_INSERT_COLUMNS)) {
				hasTag =true;
				// Fields [created_by, created_at] give ", created_by, created_at".
				String replacedColumnString = (insertFieldCountZero?"":", ")+String.join(", ",insertFields);
				sql = sql.replaceAll(Pattern.quote(TAG_MGMT_FIELD_INSERT_COLUMNS), replacedColumnString);
			}
			if(sql.contains(TAG_MGMT_FIELD_INSERT_PARAMS)) {
				hasTag =true;	
				// Two fields give ", ?, ?". Their values are appended after the existing
				// parameters, so they line up only if this tag follows every other ? in the
				// statement.
				String replacedParameterString = (insertFieldCountZero?"":", ") + String.join(", ", Collections.nCopies(insertFields.length, "?"));
				sql = sql.replaceAll(Pattern.quote(TAG_MGMT_FIELD_INSERT_PARAMS), replacedParameterString);
				//添加parameters
				parameters.addAll(mgmtFieldResolver.getInsertFieldValues());
			}
			if(sql.contains(TAG_MGMT_FIELD_UPDATE_COLUMNS)) {
				hasTag =true;
				List<String> columnValueSetList = new ArrayList<String>();
				// Update values are inlined into the SQL text rather than bound, so the parameter
				// list is not changed here.
				String updateFieldAliasName = getManagementFieldAliasName(options);
				for (String updateField : updateFields) {	
					Object value = mgmtFieldResolver.getFieldValue(updateField);
					String columnValueSet;
					// Each entry reads alias.col='value' or col='value'. With alias t and value
					// O'Neil it gives t.col='O''Neil'; a null value gives t.col=null. Backslashes are
					// escaped too, and a plain java.util.Date is written as a Timestamp.
					if(!"".equals(updateFieldAliasName)){
						columnValueSet = updateFieldAliasName+"."+updateField+"=";
					}else{
						columnValueSet =updateField+"=";
					}

					//值直接寫入sql，單引號需轉義
					columnValueSet+=(value == null)? "null":"'"+(value.getClass() == Date.class ? new Timestamp(((Date) value).getTime()) : value)
							.toString().replace("\\", "\\\\").replace("'", "''")+"'";
					columnValueSetList.add(columnValueSet);
				}
				//以所有更新欄位的賦值替換標籤
				String replacedParameterString = (columnValueSetList.size()==0?"":", ") + String.join(", ",columnValueSetList);
				// quoteReplacement stops $ and backslashes in the inlined values from being read
				// as group references by replaceAll.
				sql = sql.replaceAll(Pattern.quote(TAG_MGMT_FIELD_UPDATE_COLUMNS), Matcher.quoteReplacement(replacedParameterString));
			}
			// Reached only when enabled: a statement with none of the four tags fails with code
			// 13014, so untagged writes must first turn the option off, e.g. through
			// disableInOptions.
			if(!hasTag) {
				//沒有相關替換標籤
				throw new DWDataException("13014", String.format("[DWSQLManagementFieldFilter] related management field tag(%s/%s/%s) is missing in sql.",
						TAG_MGMT_FIELD_INSERT_COLUMNS,
						TAG_MGMT_FIELD_INSERT_PARAMS,
						TAG_MGMT_FIELD_UPDATE_COLUMNS));
			}
		}
		//清除所有管理欄位tag，使sql回歸原狀
		sql = sql.replaceAll(Pattern.quote(TAG_DISABLE_MGMT_FIELDS), "");
		// Stores the parameter list read at the start, grown by the insert values when the insert
		// params tag was present.
		sqlInfo.setSqlAndParameters(sql,parameters);
		
	}

	@Override
	public void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options) {
		//select doesn't need to do any action		
	}

	
	@Override
	public void doFilter(DWDataRow dataRow, IDWSQLOptions options) {
		
		if(!isEnabled(options)) {
			return;
		}
		
		// Both stay null for rows that are neither new nor updated, so the blocks below do
		// nothing.
		String[] targetFields = null;
		String[] oppositeFields = null;
	
		if(dataRow.isNew()) {			
			targetFields = mgmtFieldResolver.getInsertFields();
			/**
			 * 未忽略自定義值時，移除更新欄位
			 */
			if(!isIgnoreCustomValue(options)){
				oppositeFields 	= mgmtFieldResolver.getUpdateFields();
			}
		}else if(dataRow.isUpdate()){
			targetFields = mgmtFieldResolver.getUpdateFields();
			
			/**
			 * 未忽略自定義值時，移除新增欄位
			 */
			if(!isIgnoreCustomValue(options)){
				oppositeFields = mgmtFieldResolver.getInsertFields();
			}
		}
		
		//移除不該出現的欄位
		if(oppositeFields!=null) {
			// This runs only when custom values are kept; with ignore-custom-value set, nothing is
			// removed and only the target fields are overwritten.
			Map<String,Object> data = dataRow.getData();
			for (String notAllowedFieldName : oppositeFields) {
				data.remove(notAllowedFieldName);
			}//end for
		}//end if
		
	
		//將更新更新管理欄位
		if(targetFields!=null) {
			for (String fieldName : targetFields) {
				// Replaces any value the row already holds for each target field with the
				// resolver's value.
				dataRow.set(fieldName, mgmtFieldResolver.getFieldValue(fieldName));
			}//end for
		}//end if
		
	}

	public IDWManagementFieldResolver getMgmtFieldResolver() {
		return mgmtFieldResolver;
	}
}
