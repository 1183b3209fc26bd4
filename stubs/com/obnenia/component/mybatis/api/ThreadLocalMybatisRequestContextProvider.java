/*
 * Stand-in for the outside mybatis component: the request context is the current thread, whose
 * profile and operation log are plain maps.
 */
package com.obnenia.component.mybatis.api;

import java.util.HashMap;
import java.util.Map;

public class ThreadLocalMybatisRequestContextProvider implements MybatisRequestContextProvider {

    private final ThreadLocal<Map<String, Object>> profile = ThreadLocal.withInitial(HashMap::new);

    private final ThreadLocal<Map<String, Object>> operateLog = ThreadLocal.withInitial(HashMap::new);

    @Override
    public Map<String, Object> getProfile() {
        return profile.get();
    }

    @Override
    public Map<String, Object> getOperateLog() {
        return operateLog.get();
    }
}
