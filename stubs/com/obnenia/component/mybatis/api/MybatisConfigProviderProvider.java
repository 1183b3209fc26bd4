/*
 * Stand-in for the outside mybatis component's API, which no registry serves: only the members
 * that this library calls.
 */
package com.obnenia.component.mybatis.api;

/**
 * The tenant settings of the application.
 */
public interface MybatisConfigProviderProvider {

    String getTenantColumnName();

    /**
     * The profile key under which the current tenant sid is kept.
     */
    String getIAMTenantSidKey();

    boolean isTenantenabled();
}
