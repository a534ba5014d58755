package com.talnolio.javarebel;

/* internal */public final class StateTransferConstants {

  /**
   * Lookup result: nothing to take over, stop searching.
   */
  public static final int RESULT_NONE   = 0;

  /**
   * Lookup result: a value was found.
   */
  public static final int RESULT_FOUND  = 1;

  /**
   * Lookup result: not resolved here, continue searching.
   */
  public static final int RESULT_FAILED = 2;

  /**
   * Shared by the state transfer code and MethodFieldAccessor for logging.
   */
  public static final CoreLogger log    = CoreLogger.getInstance("StateTransfer");
}
