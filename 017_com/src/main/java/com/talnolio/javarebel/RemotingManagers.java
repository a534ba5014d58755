/*
 * Returns the factory's manager cast to RemotingManagerImpl, throwing ClassCastException for any
 * other implementation.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;

public class RemotingManagers {
  public static RemotingManagerImpl getManager() {
    return (RemotingManagerImpl) RemotingManagerFactory.getInstance();
  }


}
