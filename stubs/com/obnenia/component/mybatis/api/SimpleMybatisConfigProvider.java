/*
 * Stand-in for the outside mybatis component: a config provider that holds the settings it is
 * given.
 */
package com.obnenia.component.mybatis.api;

public class SimpleMybatisConfigProvider implements MybatisConfigProviderProvider {

    private final String tenantColumnName;

    private final String iamTenantSidKey;

    private boolean tenantEnabled;

    public SimpleMybatisConfigProvider(String tenantColumnName, String iamTenantSidKey, boolean tenantEnabled) {
        this.tenantColumnName = tenantColumnName;
        this.iamTenantSidKey = iamTenantSidKey;
        this.tenantEnabled = tenantEnabled;
    }

    @Override
    public String getTenantColumnName() {
        return tenantColumnName;
    }

    @Override
    public String getIAMTenantSidKey() {
        return iamTenantSidKey;
    }

    @Override
    public boolean isTenantenabled() {
        return tenantEnabled;
    }

    public void setTenantEnabled(boolean tenantEnabled) {
        this.tenantEnabled = tenantEnabled;
    }
}
