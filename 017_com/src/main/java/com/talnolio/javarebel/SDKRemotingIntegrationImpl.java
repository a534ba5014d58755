/*
 * Implements RemotingIntegration by passing each request and response to the static
 * RemotingHandler.handle and returning its boolean result unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.remoting.RemotingIntegration;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public class SDKRemotingIntegrationImpl implements RemotingIntegration {


    public boolean handle(RemotingRequestFacade request, RemotingResponseFacade response) {
        return RemotingHandler.handle(request, response);
    }
}
