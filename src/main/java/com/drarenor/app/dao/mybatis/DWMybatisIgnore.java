package com.drarenor.app.dao.mybatis;

/**
 * 
 * mybatis sql #填充參數時候，判斷是否忽略填充的值，允許忽略的有：
 * ALL: 如果parameter類型時Java Bean，表示忽略所有屬性，如果parameter為Map類型，表示忽略所有替換tag
 *
 */
public enum DWMybatisIgnore {
	/**
	 * The only constant, so ignoring is all or nothing.
	 */
	ALL
}
