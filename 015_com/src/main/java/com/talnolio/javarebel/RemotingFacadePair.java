/*
 * Pairs the request and response facades a handler should use, so plain and encrypted wrappers can
 * be swapped in.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public interface RemotingFacadePair {

  RemotingRequestFacade getRequest();

  RemotingResponseFacade getResponse();
}
