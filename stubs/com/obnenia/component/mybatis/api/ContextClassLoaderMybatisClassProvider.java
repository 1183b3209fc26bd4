/*
 * Stand-in for the outside mybatis component: loads application classes through the thread's
 * context class loader.
 */
package com.obnenia.component.mybatis.api;

public class ContextClassLoaderMybatisClassProvider implements MybatisClassProvider {

    @Override
    public Class<?> loadApplicationLayerClass(String className) throws ClassNotFoundException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }
}
