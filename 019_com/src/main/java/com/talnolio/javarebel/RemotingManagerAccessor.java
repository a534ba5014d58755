package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;

/**
 * Provides an easy access to the remoting manager.
 */
public class RemotingManagerAccessor
{

    /**
     * Assumes the factory's manager is a RemotingManagerImpl; any other type throws
     * ClassCastException.
     */
    public static RemotingManagerImpl getRemotingManager()
    {
        return (RemotingManagerImpl)RemotingManagerFactory.getInstance();
    }
}
