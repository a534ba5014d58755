/*
 * Counts statement executions per thread during one request and reports the count when the request
 * ends. beforeRequest resets the thread's counter to zero, and incCount adds one per call.
 * requestFinally passes the total to JdbcIntegrationFactory only when it is above zero. The single
 * instance registers itself as a request listener when the class is initialised.
 */
package org.zeroturnaround.javarebel.jdbc;

import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

public class JdbcRequestListener implements RequestListener {

  /**
   * ThreadLocal gives each request thread its own count, starting at zero.
   */
  private final ThreadLocal<Integer> count = new ThreadLocal<Integer>() {
    protected Integer initialValue() {
      return 0;
    }
  };

  /**
   * Declared before the static block, so the instance already exists when it is registered.
   */
  private static final JdbcRequestListener INSTANCE = new JdbcRequestListener();

  static {
    RequestIntegrationFactory.getInstance().addRequestListener(INSTANCE);
  }

  private JdbcRequestListener() {
  }

  public static JdbcRequestListener getInstance() {
    return INSTANCE;
  }

  public boolean rawRequest(Object req, Object res, Object chain) {
    return false;
  }

  public void incCount() {
    count.set(count.get() + 1);
  }

  @Override
  public void beforeRequest() {
    count.set(0);
  }

  @Override
  public void requestFinally() {
    int countInt = count.get();

    if (countInt > 0) {
      JdbcIntegrationFactory.getInstance().notifyListeners(countInt);
    }
  }

  @Override
  public int priority() {
    return 0;
  }
}
