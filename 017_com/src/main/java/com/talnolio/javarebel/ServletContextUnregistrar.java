/*
 * Visitor that takes a servlet context out of each app's pending set and, once that set is empty,
 * asks the manager to remove the app.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

class ServletContextUnregistrar implements RemotingAppVisitor {
  final RebelServletContext servletContext;
  final RemotingManagerImpl manager;

  ServletContextUnregistrar(RemotingManagerImpl manager, RebelServletContext servletContext) {
    this.manager = manager;
    this.servletContext = servletContext;
  }

  public void visit(RemotingAppImpl app) {
    if (app.getPendingPaths().remove(servletContext)) {
      RemotingManagerImpl.getLogger().log("Un-registering servlet context for " + app.getRemotingId());
      // Only pending servlet contexts are checked here, unlike the class-loader path, which also
      // requires the pending URL set to be empty.
      if (app.getPendingPaths().isEmpty()) {
        RemotingManagerImpl.removeApp(manager, app);
      }
    }
  }
}
