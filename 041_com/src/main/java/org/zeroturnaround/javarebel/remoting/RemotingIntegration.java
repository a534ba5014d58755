/*
 * Contract for handling a remoting request and response within a servlet context, and for
 * registering and reading an authentication URL.
 */
package org.zeroturnaround.javarebel.remoting;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.RebelServletContext;

public interface RemotingIntegration {

  boolean handle(RebelServletContext context, RemotingRequestFacade request,
      RemotingResponseFacade response);

  /**
   * The provider is a PrivilegedAction, whose run() method returns a String.
   */
  void registerSapAuthURLProvider(PrivilegedAction<String> sapAuthURLProvider);

  String getSapAuthURL();
}
