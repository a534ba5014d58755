/*
 * Counts JDBC queries per thread during one request. The singleton registers itself for request
 * callbacks when the class loads. beforeRequest zeroes the thread's count, incCount raises it, and
 * requestFinally passes the total on to the JDBC integration's listeners.
 */
package org.zeroturnaround.javarebel.jdbc;


import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

/**
 * Counter of JDBC queries. It's always registered in {@link RequestIntegration} and it
 * notifies {@link JdbcIntegrationListener} only if number of executed JDBC queries is greater then 0
 */
public class JdbcRequestListener implements RequestListener {
  
  /**
   * Each thread has its own count, starting at 0, so concurrent requests never mix their totals.
   */
  private final ThreadLocal count = new ThreadLocal() {
    protected Integer initialValue() {
      return Integer.valueOf(0);
    }
  };
  
  private static final JdbcRequestListener INSTANCE;
  
  static {
    INSTANCE = new JdbcRequestListener();
    // Registration happens once, when the class loads, so calling getInstance is enough to enable
    // counting.
    RequestIntegrationFactory.getInstance().addRequestListener(INSTANCE);
  }
  
  private JdbcRequestListener() {
  }
  
  public static JdbcRequestListener getInstance() {
    return INSTANCE;
  }
  
  @Override
  public boolean rawRequest(Object request, Object session, Object response) {
    return false;
  }

  public void incCount() {
    int cnt = ((Integer)count.get()).intValue();
    count.set(Integer.valueOf(++cnt));
  }
  
  @Override
  public void beforeRequest() {
    // Resets the count so that a pooled thread does not carry over the previous request's queries.
    count.set(Integer.valueOf(0));
  }

  @Override
  public void requestFinally() {
    int c = ((Integer)count.get()).intValue();
    if(c > 0) {
      JdbcIntegrationFactory.getInstance().notifyListeners(c);
    }
  }

  @Override
  public int priority() {
    return 0;
  }

}
