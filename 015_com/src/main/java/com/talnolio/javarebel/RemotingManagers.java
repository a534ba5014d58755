/*
 * Returns the factory's remoting manager cast to RemotingManagerImpl; any other implementation
 * causes a ClassCastException.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;

public class RemotingManagers {
  public static RemotingManagerImpl getManager() {
    return (RemotingManagerImpl) RemotingManagerFactory.getInstance();
  }
}
