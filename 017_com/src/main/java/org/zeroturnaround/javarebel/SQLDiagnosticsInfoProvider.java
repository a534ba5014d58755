/*
 * Records SQL queries together with the request they ran under, and exposes them as diagnostics
 * trees. The static registerSqlQuery appends an SQLQueryInfo to the registered instance's list,
 * keeping at most the newest 200. getDiagnosticsInfo later filters that list by request id and
 * turns each match into a "query" node. Both methods lock the registered instance, so recording
 * and reading do not interleave.
 */
package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.ck;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reports time spent in database queries bounded to web requests
 * at their respecting requests.
 *
 */
public class SQLDiagnosticsInfoProvider implements DiagnosticsInfoProvider {

	/**
	 * Static fields initialize in textual order, so manager and provider must stay above the
	 * static block that registers provider with manager.
	 */
	static DiagnosticsInfoManager manager = DiagnosticsInfoManagerFactory.getInstance();

	static final SQLDiagnosticsInfoProvider provider = new SQLDiagnosticsInfoProvider();

	public static final String ID = "SqlQueries";

	private final List queries = new ArrayList();

	static {
		manager.addDiagnosticsInfoProvider(provider);
	}

	public String getId() {
		return ID;
	}

	public DiagnosticsInfo getDiagnosticsInfo(String[] args) {
		// fetch all queries for selected web request
		String requestId = args[1];
		DiagnosticsInfo di = new DiagnosticsInfo(ID);

		synchronized (this) {
		for (Iterator iter = queries.iterator(); iter.hasNext();) {
			SQLQueryInfo queryInfo = (SQLQueryInfo) iter.next();
			if (requestId.equals(queryInfo.requestId)) {
				DiagnosticsInfo queryDi = null;
				// Locking the query matches the synchronized addProcessingInfo, so processingTime
				// and numRowsProcessed are read as a pair; both stay -1 until that call.
				synchronized (queryInfo) {
					queryDi = new DiagnosticsInfo("query");
					queryDi.addChild(new DiagnosticsInfo("id", queryInfo.getId()));
					queryDi.addChild(new DiagnosticsInfo("timestamp", queryInfo.timestamp));
					queryDi.addChild(new DiagnosticsInfo("requestId", queryInfo.requestId));
					queryDi.addChild(new DiagnosticsInfo("rawSql", queryInfo.rawSql));
					queryDi.addChild(new DiagnosticsInfo("sql", queryInfo.sql));
					queryDi.addChild(new DiagnosticsInfo("duration", queryInfo.duration));
					queryDi.addChild(new DiagnosticsInfo("stackTrace", getStackTrace(queryInfo.stackTrace)));
					queryDi.addChild(new DiagnosticsInfo("statementId", queryInfo.statementId));
					queryDi.addChild(new DiagnosticsInfo("processingTime", queryInfo.processingTime));
					queryDi.addChild(new DiagnosticsInfo("numRowsProcessed", queryInfo.numRowsProcessed));
				}
				di.addChild(queryDi);
			}
		}
		}
		return di;
	}


	/**
	 * Each frame becomes a stack node with class, method, line and file children; the line text is
	 * whatever StackTraceElement reports, negative when unknown.
	 */
	private List getStackTrace(StackTraceElement[] stackTrace) {
		List list = new ArrayList();

		for (int i = 0; i < stackTrace.length; i++) {
			StackTraceElement ste = stackTrace[i];
			DiagnosticsInfo stackDi = new DiagnosticsInfo("stack");
			stackDi.addChild(new DiagnosticsInfo("class", ste.getClassName()));
			stackDi.addChild(new DiagnosticsInfo("method", ste.getMethodName()));
			stackDi.addChild(new DiagnosticsInfo("line", Integer.toString(ste.getLineNumber())));
			stackDi.addChild(new DiagnosticsInfo("file", ste.getFileName()));
			list.add(stackDi);
		}
		return list;
	}

	public static SQLQueryInfo registerSqlQuery(Object _this, String sql, String expandedSQL, long timestamp, long duration) {
		SQLQueryInfo sqlQueryInfo;
		synchronized (provider) {
			RequestData currentWebRequest = RequestInfoManagerFactory.getInstance().getCurrentRequest();
			String requestId = currentWebRequest != null ? currentWebRequest.getId() : null;

			StackTraceElement[] stackTrace = ck.a_2(Thread.currentThread());

			sqlQueryInfo = new SQLQueryInfo(requestId, _this, sql, expandedSQL, timestamp, duration, stackTrace);
			provider.queries.add(sqlQueryInfo);
			// With 200 entries present, adding one makes 201 and index 0, the oldest query, is
			// dropped, bringing the list back to 200.
			if (provider.queries.size() > 200) {
				provider.queries.remove(0);
			}
		}
		return sqlQueryInfo;
	}

	  /**
	   * Element identity
	   */
	  private static String getId(Object element) {
	    return Integer.toHexString(System.identityHashCode(element));
	  }

}
