package com.jaltemex.common;

/**
 * Error codes of the replication engine.
 */
public class ReplicationErrorCodes {
    public static final int RPLR_INTERNET_ERROR = -1001;
    public static final int RPLR_ENCODE_ERROR = -1002;
    public static final int RPLR_BATCH_ERROR = -1003;
    public static final int RPLR_SYNTAX_ERROR = -1004;
}
