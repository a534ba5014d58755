/*
 * Fans each query count out to a set of JdbcIntegrationListener instances, with no ordering among
 * them.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.jdbc.JdbcIntegration;
import org.zeroturnaround.javarebel.jdbc.JdbcIntegrationListener;

public class JdbcListenerRegistry
  implements JdbcIntegration {
  /**
   * A HashSet, so a listener equal to one already added is not stored twice.
   */
  private Set<JdbcIntegrationListener> listeners = new HashSet<JdbcIntegrationListener>();
  
  /**
   * Each listener's onQueries runs on the calling thread. Adding or removing listeners from inside
   * onQueries changes the set mid-iteration.
   */
  @Override
  public void notifyListeners(int queryCount) {
    for (JdbcIntegrationListener listener : this.listeners) {
      listener.onQueries(queryCount);
    }
  }

  @Override
  public boolean addListener(JdbcIntegrationListener listener) {
    return this.listeners.add(listener);
  }

  @Override
  public boolean removeListener(JdbcIntegrationListener listener) {
    return this.listeners.remove(listener);
  }
}
