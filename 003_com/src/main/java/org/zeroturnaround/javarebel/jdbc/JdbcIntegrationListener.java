package org.zeroturnaround.javarebel.jdbc;

/**
 * Receives query counts in batches, not one call per query.
 */
public interface JdbcIntegrationListener {

  /**
   * Notifies the listener about a set of queries.
   * @param count number of queries which has been executed since last notification
   */
  public void onQueries(int count);
  
}
