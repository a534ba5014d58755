package org.zeroturnaround.javarebel.jdbc;

/**
 * Fans query counts out to registered listeners. Adding the same listener twice returns false and
 * keeps a single registration.
 */
public interface JdbcIntegration {
  
  /**
   * Notifies all {@link JdbcIntegrationListener} about a set of queries.
   * @param count number of queries which has been executed since last notification
   */
  public void notifyListeners(int count);
  
  /**
   * Adds new listener to JDBC.
   * @param listener new JDBC listener
   * @return <code>true</code> if it's new listener or return <code>false</code> when the same 
   * listener already includes to list
   */
  public boolean addListener(JdbcIntegrationListener listener);
  
  /**
   * Removes JDBC listener
   * @param listener to removed
   * @return <code>true</code> if it's removed successfully or return <code>false</code> when such listener 
   * not includes to list
   */
  public boolean removeListener(JdbcIntegrationListener listener);
}
