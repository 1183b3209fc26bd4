package com.drarenor.app.dao.filter;

import com.drarenor.app.dao.DWQueryInfo;
import com.drarenor.app.dao.DWSqlInfo;
import com.drarenor.app.data.DWDataRow;
import com.drarenor.app.data.IDWSQLOptions;

/**
 * A filter that the DAO runs on each statement, query and row before it reaches the database.
 */
public interface IDWSQLFilter {

    void doFilter(DWSqlInfo sqlInfo, IDWSQLOptions options);

    void doFilter(DWQueryInfo queryInfo, IDWSQLOptions options);

    void doFilter(DWDataRow dataRow, IDWSQLOptions options);
}
