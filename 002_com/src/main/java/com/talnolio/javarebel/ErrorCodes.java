/*
 * Error code strings carried by RemotingException, each value equal to its constant name. The
 * groups cover agent identity and encryption, authorisation and session, missing request fields,
 * version and transaction checks, duplicate deployments, unknown commands and SAP connectivity.
 */
package com.talnolio.javarebel;

public class ErrorCodes {
  public final static String ERR_MISSING_REBEL_ID = "ERR_MISSING_REBEL_ID";
  public final static String ERR_UNKNOWN_REBEL_ID = "ERR_UNKNOWN_REBEL_ID";
  public final static String ERR_UNKNOWN_REBEL_HASH = "ERR_UNKNOWN_REBEL_HASH";
  public final static String ERR_ENCRYPTION_NOT_ENABLED = "ERR_ENCRYPTION_NOT_ENABLED";

  public final static String ERR_AUTHORISATION_REQUIRED = "ERR_AUTHORISATION_REQUIRED";
  public final static String ERR_SIGNATURE_INVALID = "ERR_SIGNATURE_INVALID";
  public final static String ERR_PROTOCOL_ERROR = "ERR_PROTOCOL_ERROR";
  public final static String ERR_INCORRECT_PASSWORD = "ERR_INCORRECT_PASSWORD";
  public final static String ERR_MISSING_SESSION_ID = "ERR_MISSING_SESSION_ID";

  public final static String ERR_MISSING_DEPLOYMENT_ID = "ERR_MISSING_DEPLOYMENT_ID";
  public final static String ERR_MISSING_TRANSACTION_ID = "ERR_MISSING_TRANSACTION_ID";
  /**
   * The upload handlers throw these for a missing path, resource type, hash or operation type.
   */
  public final static String ERR_MISSING_REBELPATH = "ERR_MISSING_REBELPATH";
  public final static String ERR_MISSING_RESTYPE = "ERR_MISSING_RESTYPE";
  public final static String ERR_MISSING_FILEHASH = "ERR_MISSING_FILEHASH";
  public final static String ERR_MISSING_OPTYPE = "ERR_MISSING_OPTYPE";

  public final static String ERR_MISSING_VERSION = "ERR_MISSING_VERSION";
  public final static String ERR_UNKNOWN_TRANSACTION_ID = "ERR_UNKNOWN_TRANSACTION_ID";
  public final static String ERR_TRANSACTION_ID_MISMATCH = "ERR_TRANSACTION_ID_MISMATCH";

  public final static String ERR_DUPLICATE_DEPLOYMENT_ID = "ERR_DUPLICATE_DEPLOYMENT_ID";


  public final static String ERR_UNKNOWN_COMMAND = "ERR_UNKNOWN_COMMAND";

  /**
   * This is the generic fallback. StatsHandler sends the same string when stats cannot be gathered
   * or written.
   */
  public final static String ERR_UNKNOWN = "ERR_UNKNOWN";

  //classes relates to SAP support.
  public final static String ERR_SAP_UNAUTHORIZED = "ERR_SAP_UNAUTHORIZED";
  public final static String ERR_SAP_CONNECTION = "ERR_SAP_CONNECTION";

}
