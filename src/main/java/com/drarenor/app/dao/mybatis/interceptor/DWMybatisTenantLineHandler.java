/*
 * Supplies MyBatis-Plus tenant-line filtering with the tenant id, the tenant column and the tables
 * to skip. The config and request-context providers are looked up as Spring beans by name on every
 * call.
 */
package com.drarenor.app.dao.mybatis.interceptor;

import com.baomidou.mybatisplus.extension.plugins.handler.TenantLineHandler;
import com.obnenia.component.mybatis.api.MybatisConfigProviderProvider;
import com.obnenia.component.mybatis.api.MybatisRequestContextProvider;
import com.drarenor.app.dao.mybatis.utils.DWMybatisIgnoreTenantUtil;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.util.Map;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;

public class DWMybatisTenantLineHandler implements TenantLineHandler{

    private static String getIAMTenantSidKey()
    {
        MybatisConfigProviderProvider configProvider = (MybatisConfigProviderProvider)SpringContextUtils.getBean("mybatisConfigProviderProvider");
        return configProvider.getIAMTenantSidKey();
    }

    @Override
    public Expression getTenantId() {
        Long tenantsid = null;
        MybatisRequestContextProvider requestContextProvider = (MybatisRequestContextProvider)SpringContextUtils.getBean("mybatisRequestContextProvider");
        Map<String,Object> profile = requestContextProvider.getProfile();
        String tenantSidKey = getIAMTenantSidKey();
        // The value under the configured key must be a Long, or the cast throws
        // ClassCastException; without the key, null is returned.
        if(profile.containsKey(tenantSidKey)){
            tenantsid = (Long) profile.get(tenantSidKey);
            return new LongValue(tenantsid);
        }else{
            return null;
        }
    }

    @Override
    public boolean ignoreTable(String tableName) {

        MybatisConfigProviderProvider configProvider = (MybatisConfigProviderProvider)SpringContextUtils.getBean("mybatisConfigProviderProvider");
        // With tenancy off, every table is reported as ignored, so no tenant condition is added.
        if(!configProvider.isTenantenabled()){
            return true;
        }

        // Otherwise the utility decides per table name.
        return DWMybatisIgnoreTenantUtil.isIgnore(tableName);
    }

    @Override
    public String getTenantIdColumn() {
        MybatisConfigProviderProvider configProvider = (MybatisConfigProviderProvider)SpringContextUtils.getBean("mybatisConfigProviderProvider");
        return configProvider.getTenantColumnName();
    }
}
