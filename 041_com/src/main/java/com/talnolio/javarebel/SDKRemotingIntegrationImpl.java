/*
 * Connects remoting requests to internal code: handle passes each request and response to
 * RemotingHandler.process and returns its result. A single PrivilegedAction can be registered to
 * supply an authentication URL on demand.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.remoting.RemotingIntegration;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public class SDKRemotingIntegrationImpl implements RemotingIntegration {

  /**
   * Null until something is registered; a later registration replaces the earlier one.
   */
  private PrivilegedAction<String> sapAuthUrlProvider = null;

  public boolean handle( RebelServletContext context, RemotingRequestFacade request, RemotingResponseFacade response ) {
    return RemotingHandler.process( context, request, response );
  }

  public synchronized void registerSapAuthURLProvider( PrivilegedAction<String> sapAuthUrlProvider ) {
    this.sapAuthUrlProvider = sapAuthUrlProvider;
  }

  /**
   * Returns null when no provider is set; otherwise it runs the provider on every call, so the URL
   * is never cached here.
   */
  public String getSapAuthURL() {
    if ( sapAuthUrlProvider == null )
      return null;
    else
      return sapAuthUrlProvider.run();
  }
}
