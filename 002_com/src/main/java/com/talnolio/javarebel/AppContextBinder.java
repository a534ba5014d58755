/*
 * Detaches one servlet context from each app in the registry, and asks the registry to drop any
 * app left with no contexts.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

class AppContextBinder implements RemotingAppVisitor2 {
  final RebelServletContext context;
  final RemotingRegistry registry;

  AppContextBinder(RemotingRegistry registry, RebelServletContext webCtx) {
    this.registry = registry;
    this.context = webCtx;
  }

  public void visit(RemotingApp app) {
    app.unregisterContext(context);
    // An app counts as unused here once its last context is gone, whatever class loaders it still
    // holds.
    if(!app.hasContexts())
      registry.removeApp(app);
  }
}
