/*
 * Stand-in for the outside mybatis component's API, which no registry serves: only the members
 * that this library calls.
 */
package com.obnenia.component.mybatis.api;

import java.util.Map;

/**
 * The current request: the caller's profile and its operation log.
 */
public interface MybatisRequestContextProvider {

    Map<String, Object> getProfile();

    Map<String, Object> getOperateLog();
}
