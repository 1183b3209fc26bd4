package com.drarenor.app.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL text and the values of its parameters, in order.
 */
public class DWSqlInfo {

    private String sql;

    private List<Object> parameters;

    public DWSqlInfo(String sql, List<Object> parameters) {
        setSqlAndParameters(sql, parameters);
    }

    public String getSql() {
        return sql;
    }

    /**
     * The live list: values added to it are passed with the SQL.
     */
    public List<Object> getParametersAsList() {
        return parameters;
    }

    public void setSqlAndParameters(String sql, List<Object> parameters) {
        this.sql = sql;
        this.parameters = new ArrayList<>(parameters);
    }
}
