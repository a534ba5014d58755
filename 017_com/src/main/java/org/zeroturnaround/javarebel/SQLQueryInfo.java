/*
 * Holds one recorded query: the request id, trimmed raw and expanded SQL text, timing, a stack
 * trace without its first five frames, and the statement's identity hash in hex. Processing time
 * and row count start at -1 and are set later as a pair by addProcessingInfo.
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
	volatile long processingTime;
	volatile int numRowsProcessed;
	
	public SQLQueryInfo(String requestId, Object statement, String rawSql, String sql, long timestamp, long duration,
			StackTraceElement[] stackTrace) {
		super();
		this.timestamp = timestamp;
		this.duration=duration;
		this.requestId = requestId;
		this.rawSql = rawSql != null ? rawSql.trim() : null;
		this.sql = sql != null ? sql.trim() : null;
		this.stackTrace = removeTopJrebelElements(stackTrace);
		this.statementId = getId(statement);
		this.processingTime = -1;
		this.numRowsProcessed = -1;
	}

	public synchronized void addProcessingInfo(long processingTime, int numRowsProcessed) {
		this.processingTime = processingTime;
		this.numRowsProcessed = numRowsProcessed;
	}

	private StackTraceElement[] removeTopJrebelElements(StackTraceElement[] stackTrace) {
		// The incoming trace must hold at least five frames; with fewer the array size is negative
		// and construction throws.
		StackTraceElement[] result = new StackTraceElement[stackTrace.length - 5];
		System.arraycopy(stackTrace, 5, result, 0, stackTrace.length - 5);
		return result;
	}

	public String getId(){
	  return getId(this);
	}

	  /**
	   * Element identity
	   */
	  private String getId(Object element) {
	    return Integer.toHexString(System.identityHashCode(element));
	  }

}
