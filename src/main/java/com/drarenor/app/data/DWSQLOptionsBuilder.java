package com.drarenor.app.data;

/**
 * Names of the per-call SQL options.
 */
public class DWSQLOptionsBuilder {

    /**
     * false leaves the call's SQL out of the operation log.
     */
    public static final String OPTION_LOG_OPERATION_ENABLED = "logOperationEnabled";
}
