/*
 * Subclass of the MyBatis-Plus Page that only forwards its constructors, which take a current page
 * number and a page size.
 */
package com.drarenor.app.dao.mybatis.page;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

public class DWPage<T> extends Page<T> {

    public DWPage() {


    }

    public DWPage(long current, long size) {
        super(current, size);

    }


}
