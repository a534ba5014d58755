/*
 * Implements RemotingIntegration by handing each request and response to RemotingDispatcher. It
 * also holds at most one registered provider, whose run() supplies the authentication URL.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.remoting.RemotingIntegration;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public class SDKRemotingIntegrationImpl implements RemotingIntegration {
   private PrivilegedAction sapAuthURLProvider = null;

  @Override
  public boolean handle(RemotingRequestFacade request, RemotingResponseFacade response) {
    return RemotingDispatcher.dispatch(request, response);
  }

  @Override
  public synchronized void registerSapAuthURLProvider(PrivilegedAction provider) {
    this.sapAuthURLProvider = provider;
  }

  @Override
  public String getSapAuthURL() {
    // Returns null until a provider is registered. Whatever run returns is cast to String.
    if (sapAuthURLProvider == null) {
      return null;
    }
    return (String) sapAuthURLProvider.run();
  }
}
