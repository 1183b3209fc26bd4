package com.drarenor.app.dao.filter;

import java.util.List;

/**
 * Names and values of the management fields (who and when a row was created or changed). The
 * application implements it.
 */
public interface IDWManagementFieldResolver {

    String[] getInsertFields();

    String[] getUpdateFields();

    /**
     * The values of the insert fields, in the order of getInsertFields().
     */
    List<Object> getInsertFieldValues();

    Object getFieldValue(String field);
}
