/*
 * Returns the factory's manager cast to RemotingManagerImpl; any other implementation fails the
 * cast.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;

public class RemotingManagerHolder {

  public static RemotingManagerImpl get() {
    return (RemotingManagerImpl) RemotingManagerFactory.getInstance();
  }
}
