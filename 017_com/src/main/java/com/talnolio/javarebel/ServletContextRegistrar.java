/*
 * Visitor that adds a servlet context to the pending set of every registered app whose resource
 * configuration equals the given source.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

class ServletContextRegistrar implements RemotingAppVisitor {
  final RebelConfigData source;
  final RebelServletContext servletContext;
  final RemotingManagerImpl manager;

  ServletContextRegistrar(RemotingManagerImpl manager, RebelConfigData source, RebelServletContext servletContext) {
    this.manager = manager;
    this.source = source;
    this.servletContext = servletContext;
  }

  public void visit(RemotingAppImpl app) {
    // Apps whose configuration is not equal to the source are left untouched, so one call may mark
    // several matching apps.
    if (source.equals(app.getResourceConf())) {
      RemotingManagerImpl.getLogger().log("Registering servlet context for " + app.getRemotingId());
      app.getPendingPaths().add(servletContext);
    }
  }
}
