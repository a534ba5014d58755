/*
 * Collects SQL query records in a bounded, shared list and reports the ones belonging to a given
 * request as a diagnostics tree. Class initialization registers a single provider instance with
 * the diagnostics manager. registerSqlQuery appends records under the provider's lock.
 * getDiagnosticsInfo copies the list under that same lock, then reads each matching record under
 * the record's own lock.
 */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.List;

public class SQLDiagnosticsInfoProvider implements DiagnosticsInfoProvider {

  public static final String ID = "SqlQueries";
  /**
   * Static fields initialize in textual order, so manager and provider are set before the static
   * block below uses them.
   */
  static DiagnosticsInfoManager manager = DiagnosticsInfoManagerFactory.getInstance();
  static final SQLDiagnosticsInfoProvider provider = new SQLDiagnosticsInfoProvider();
  private final List<SQLQueryInfo> queries = new ArrayList();
  
  static {
    manager.addDiagnosticsInfoProvider(provider);
  }
  
  /**
   * Checks that the provider has been registered.
   */
  public static void init() {
    // Calling this static method forces class initialization, which runs the registration, and
    // then confirms it through a lookup by ID and class loader.
    if (manager.getProvider(ID, provider.getClass().getClassLoader()) == null) {
      throw new IllegalStateException("Failed to init and register SQLDiagnosticsInfoProvider");
    }
  }
  
  @Override
  public String getId() {
    return ID;
  }

  @Override
  public DiagnosticsInfo getDiagnosticsInfo(String[] values) {
    // Only the second element is read, as the request id; records stored with a null request id
    // never match.
    String requestId = values[1];
    
    DiagnosticsInfo diagnosticsInfo = new DiagnosticsInfo(getId());
    List<SQLQueryInfo> snapshot;
    // Copying under the lock that registerSqlQuery holds lets the loop run while other threads
    // keep adding or evicting records.
    synchronized (provider) {
      snapshot = new ArrayList<SQLQueryInfo>(queries);
    }
    for (SQLQueryInfo query : snapshot) {
      if (requestId.equals(query.requestId)) {
        // Locks on the record, as addProcessingInfo does, so processingTime and numRowsProcessed
        // are read as one consistent pair.
        synchronized(query) {
          DiagnosticsInfo qinfo = new DiagnosticsInfo("query");
          qinfo.addChild(new DiagnosticsInfo("id", query.getId()));
          qinfo.addChild(new DiagnosticsInfo("timestamp", query.timestamp));
          qinfo.addChild(new DiagnosticsInfo("requestId", query.requestId));
          qinfo.addChild(new DiagnosticsInfo("rawSql", query.rawSql));
          qinfo.addChild(new DiagnosticsInfo("sql", query.sql));
          qinfo.addChild(new DiagnosticsInfo("duration", query.duration));
          // Built through the Collection constructor, so stackTrace gets one "stack" child per
          // frame.
          qinfo.addChild(new DiagnosticsInfo("stackTrace", getStackTrace(query.stackTrace)));
          qinfo.addChild(new DiagnosticsInfo("statementId", query.statementId));
          qinfo.addChild(new DiagnosticsInfo("driverName", query.driverName));
          qinfo.addChild(new DiagnosticsInfo("dataAccessFramework", query.dataAccess));
          qinfo.addChild(new DiagnosticsInfo("processingTime", query.processingTime));
          qinfo.addChild(new DiagnosticsInfo("numRowsProcessed", query.numRowsProcessed));
          
          diagnosticsInfo.addChild(qinfo);
        }
      }
    }
    
    return diagnosticsInfo;
  }

  /**
   * Turns each frame into a "stack" node with class, method, line and file children; the line can
   * be negative when the runtime has no line number for the frame.
   */
  private List<DiagnosticsInfo> getStackTrace(StackTraceElement[] stack) {
    List<DiagnosticsInfo> result = new ArrayList<DiagnosticsInfo>();
    for (int i = 0; i < stack.length; i++) {
      StackTraceElement el = stack[i];

      DiagnosticsInfo e = new DiagnosticsInfo("stack");
      String clazz = el.getClassName();
      String file = el.getFileName();
      
      // Only the topmost frame gets names trimmed at "_$$_".
      if (i == 0) {
        // strip the generated "_$$_" suffix from the topmost frame
        if (clazz.contains("_$$_")) {
          int pos = clazz.indexOf("_$$_");
          clazz = clazz.substring(0, pos);
        }
        
        if (file != null && file.contains("_$$_")) {
          int pos = file.indexOf("_$$_");
          int dot = file.lastIndexOf(".java");
          // Keeps the text before "_$$_" and the text from the last ".java" on, so
          // "Foo_$$_x1.java" becomes "Foo.java".
          file = file.substring(0, pos) + file.substring(dot);
        }
      }
      
      e.addChild(new DiagnosticsInfo("class", clazz));
      e.addChild(new DiagnosticsInfo("method", el.getMethodName()));
      e.addChild(new DiagnosticsInfo("line", Integer.toString(el.getLineNumber())));
      e.addChild(new DiagnosticsInfo("file", file));
      result.add(e);
    }
    
    return result;
  }

  public static SQLQueryInfo registerSqlQuery(Object statement, String rawSql, String sql, long timestamp, long duration, String driver, String framework) {
    synchronized (provider) {
      // With no current request, requestId stays null.
      RequestData request = RequestInfoManagerFactory.getInstance().getCurrentRequest();
      
      String requestId = null;
      
      if (request != null) {
        requestId = request.getId();
      }
      
      // The captured stack includes frames of this call itself; SQLQueryInfo drops the first five
      // of them.
      SQLQueryInfo qi = new SQLQueryInfo(requestId, statement, rawSql, sql, timestamp, duration, Thread.currentThread().getStackTrace(), driver, framework);
      provider.queries.add(qi);
      // Evicts the oldest record once the count passes 200, so at most 200 are kept.
      if (provider.queries.size() > 200) {
        provider.queries.remove(0);
      }
      
      return qi;      
    }
  }

  private static String getId(Object obj) {
    return Integer.toHexString(System.identityHashCode(obj));
  }
}
