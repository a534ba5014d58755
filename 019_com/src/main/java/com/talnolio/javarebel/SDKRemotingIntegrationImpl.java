/*
 * Remoting integration that passes each request to a delegate and holds one replaceable callback
 * that supplies a URL on demand.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.remoting.RemotingIntegration;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public class SDKRemotingIntegrationImpl implements RemotingIntegration {

  private PrivilegedAction<String> sapAuthURLProvider = null;

  public boolean handle(RebelServletContext context, RemotingRequestFacade request, RemotingResponseFacade response) {
    return apS.a(context, request, response);
  }

  /**
   * A later registration replaces the earlier provider, and registering null clears it.
   */
  public synchronized void registerSapAuthURLProvider(PrivilegedAction<String> provider) {
    this.sapAuthURLProvider = provider;
  }

  /**
   * Returns null until a provider is registered; after that it runs the provider on every call, so
   * the URL is produced fresh each time rather than cached.
   */
  public String getSapAuthURL() {
    if (sapAuthURLProvider == null) return null;
    return sapAuthURLProvider.run();
  }

}
