/*
 * Declares how remoting apps are looked up by id or hash, where the cache root directory is, and
 * how developer GUIDs and remoting ids are registered and listed.
 */
package org.zeroturnaround.javarebel.remoting;

import java.io.File;
import java.util.Set;

/**
 * Managing class for Remoting
 */
public interface RemotingManager {

  public RemotingApp find(String id);
  
  public RemotingApp findByHash(String hash);
  
  public File getCacheRootDirectory();
  
  public void registerDeveloperGuid(String guid);
  
  public Set<String> getDeveloperGuids();
  
  public Set<String> getRemotingIds();
  
}
