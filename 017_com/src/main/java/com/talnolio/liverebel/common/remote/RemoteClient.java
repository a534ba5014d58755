/*
 * Gives out a RemoteService for requests and releases it on disconnect.
 */
package com.talnolio.liverebel.common.remote;

public interface RemoteClient {
  
  public RemoteService getConnection();

  public void disconnect();

}
