/*
 * Process-wide singleton holding one resolver that any thread can set and read.
 */
package com.drarenor.app.dao.filter;

/**
 * Keeps the management field resolver in force for the whole application.
 */
public class DWManagementFieldResolverHolder {

    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final DWManagementFieldResolverHolder INSTANCE = new DWManagementFieldResolverHolder();

    /**
     * volatile, so a resolver set on one thread is seen by the others; null until set.
     */
    private volatile IDWManagementFieldResolver defaultResolver;

    public static DWManagementFieldResolverHolder getInstance() {
        return INSTANCE;
    }

    public void setDefaultResolver(IDWManagementFieldResolver resolver) {
        this.defaultResolver = resolver;
    }

    public IDWManagementFieldResolver getSourceResolver() {
        return defaultResolver;
    }
}
