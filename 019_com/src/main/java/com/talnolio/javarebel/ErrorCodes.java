/*
 * Error code strings matching the values that the remoting code puts in the x-rebel-response
 * header when a request fails, such as ERR_UNKNOWN_REBEL_ID for an unrecognised module id. Each
 * value is its constant name with ERR_ in front.
 */
package com.talnolio.javarebel;

/**
 * The request and transaction classes write these codes as string literals rather than through
 * these constants, so changing a value here does not change what is sent; both places must be
 * edited together.
 */
public class ErrorCodes {
    public static final String MISSING_REBEL_ID = "ERR_MISSING_REBEL_ID";
    public static final String UNKNOWN_REBEL_ID = "ERR_UNKNOWN_REBEL_ID";
    public static final String UNKNOWN_REBEL_HASH = "ERR_UNKNOWN_REBEL_HASH";
    public static final String ENCRYPTION_NOT_ENABLED = "ERR_ENCRYPTION_NOT_ENABLED";
    public static final String AUTHORISATION_REQUIRED = "ERR_AUTHORISATION_REQUIRED";
    public static final String SIGNATURE_INVALID = "ERR_SIGNATURE_INVALID";
    public static final String MISSING_SESSION_ID = "ERR_MISSING_SESSION_ID";
    public static final String MISSING_DEPLOYMENT_ID = "ERR_MISSING_DEPLOYMENT_ID";
    public static final String MISSING_TRANSACTION_ID = "ERR_MISSING_TRANSACTION_ID";
    public static final String MISSING_REBELPATH = "ERR_MISSING_REBELPATH";
    public static final String MISSING_RESTYPE = "ERR_MISSING_RESTYPE";
    public static final String MISSING_FILEHASH = "ERR_MISSING_FILEHASH";
    public static final String MISSING_OPTYPE = "ERR_MISSING_OPTYPE";
    public static final String UNKNOWN_TRANSACTION_ID = "ERR_UNKNOWN_TRANSACTION_ID";
    public static final String TRANSACTION_ID_MISMATCH = "ERR_TRANSACTION_ID_MISMATCH";
    public static final String UNKNOWN_COMMAND = "ERR_UNKNOWN_COMMAND";
    public static final String UNKNOWN = "ERR_UNKNOWN";
    public static final String SAP_UNAUTHORIZED = "ERR_SAP_UNAUTHORIZED";
    public static final String SAP_CONNECTION = "ERR_SAP_CONNECTION";
}
