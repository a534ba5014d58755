/*
 * Records one SQL execution: its request, trimmed SQL text, timing, driver details and a trimmed
 * caller stack, all fixed at construction. Only processingTime and numRowsProcessed change later;
 * they start at -1 and are set together through addProcessingInfo.
 */
package org.zeroturnaround.javarebel;

public class SQLQueryInfo {
  
  final long timestamp;
  final long duration;
  final String requestId;
  final String rawSql;
  final String sql;
  final String statementId;
  final StackTraceElement[] stackTrace;
  final String driverName;
  final String dataAccess;
  
  volatile long processingTime;
  volatile int numRowsProcessed;
  
  public SQLQueryInfo(String requestId, Object statement, String rawSql, String sql, long timestamp, long duration, StackTraceElement[] stackTrace, String driverName, String dataAccessFramework) {
    this.timestamp = timestamp;
    this.duration = duration;
    this.requestId = requestId;
    this.rawSql = rawSql != null ? rawSql.trim() : null;
    this.sql = sql != null ? sql.trim() : null;
    this.stackTrace = removeTopJrebelElements(stackTrace);
    // Identity hash in hex; a null statement yields "0", and different objects can share a value.
    this.statementId = getId(statement);
    this.driverName = driverName;
    this.dataAccess = dataAccessFramework;
    this.processingTime = -1;
    this.numRowsProcessed = -1;
  }
 
  /**
   * Synchronized so that readers locking on this object see both fields from the same call.
   */
  public synchronized void addProcessingInfo(long processingTime, int numRowsProcessed) {
    this.processingTime = processingTime;
    this.numRowsProcessed = numRowsProcessed;
  }

  private StackTraceElement[] removeTopJrebelElements(StackTraceElement[] stack) {
    // Requires at least five frames. A 12-frame stack yields 7, with newStack[0] taken from
    // stack[5].
    StackTraceElement[] newStack = new StackTraceElement[stack.length-5];
    System.arraycopy(stack, 5, newStack, 0, stack.length-5);
    return newStack;
  }
  
  public String getId() {
    return getId(this);
  }
  
  private String getId(Object obj) {
    return Integer.toHexString(System.identityHashCode(obj));
  }
}
