/*
 * Stand-in for the outside mybatis component's API, which no registry serves: only the members
 * that this library calls.
 */
package com.obnenia.component.mybatis.api;

/**
 * Loads classes of the application layer by name.
 */
public interface MybatisClassProvider {

    Class<?> loadApplicationLayerClass(String className) throws ClassNotFoundException;
}
