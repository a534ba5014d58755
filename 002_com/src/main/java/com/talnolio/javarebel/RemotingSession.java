/*
 * Pairs the request and response facades that a remoting command reads from and writes to.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public interface RemotingSession {

	RemotingRequestFacade getRequest();
	RemotingResponseFacade getResponse();
}
