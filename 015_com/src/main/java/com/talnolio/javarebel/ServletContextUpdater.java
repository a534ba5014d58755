/*
 * Visitor that detaches a servlet context from every app and asks the manager to remove any app
 * left with no servlet contexts.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

class ServletContextUpdater implements RemotingAppVisitor {

  final RebelServletContext servletContext;
  final RemotingManagerImpl manager;

  ServletContextUpdater(RemotingManagerImpl manager, RebelServletContext servletContext) {
    this.manager = manager;
    this.servletContext = servletContext;
  }

  public void visit(RemotingAppImpl app) {
    app.unregisterServletContext(servletContext);
    // Pending class loader keys are not checked here.
    if (!app.hasServletContexts()) {
      manager.removeApp(app);
    }
  }
}
