package org.zeroturnaround.javarebel.remoting;

import java.io.File;

/**
 * Every method has a default, so an implementation overrides only what it supports.
 */
public interface RemotingIntegration {

    /**
     * Takes JRebel specific request with specialized codec and answers back with JRebel specific response.
     *
     * @param request  JRebel specific request
     * @param response JRebel specific response
     * @return if request is handled and sent. False if normal request follows.
     */
    default boolean handle(RemotingRequestFacade request, RemotingResponseFacade response) {
        // By default every request is declined, so normal processing continues.
        return false;
    }

    /**
     * @param listener app listener what entry point can use to listen start-stop events of remoting apps
     */
    default void registerListener(RemotingAppListener listener) {
        // empty implementation
    }

    /**
     * @return The cache root directory, or null by default.
     */
    @SuppressWarnings("unused")
    default File getCacheRootDirectory(){
        // empty implementation
        return null;
    }
}
