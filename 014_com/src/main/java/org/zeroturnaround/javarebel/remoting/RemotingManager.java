package org.zeroturnaround.javarebel.remoting;

import java.io.File;

/**
 * Interface to access remoting-related features.
 * 
 */
public interface RemotingManager {

	/**
	 * Returns a {@link RemotingApp} by name. 
	 * Name --- short symbolic identification string of the app. 
	 * 
	 * @return {@link RemotingApp instance} or null, if no app with a specified name could be found.
	 */
    RemotingApp find(String name);

    /**
    * Returns a {@link RemotingApp} by project hash.
    *
	 * @return {@link RemotingApp instance} or null, if an app with the specified hash could not be found.       
    */
    RemotingApp findByHash(String hash);
    
    /**
     * Returns the cache root directory that JRebel assumes for this JVM instance.
	 * 
     * @return Returns the cache root directory.
     */
    File getCacheRootDirectory(); 
}
