/*
 * Visitor that attaches a servlet context to each remoting app whose resource configuration equals
 * the given resources; other apps are skipped.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

class ServletContextBinder implements RemotingAppVisitor {

  final Resources resources;
  final RebelServletContext servletContext;
  final RemotingManagerImpl manager;

  ServletContextBinder(RemotingManagerImpl manager, Resources resources,
      RebelServletContext servletContext) {
    this.manager = manager;
    this.resources = resources;
    this.servletContext = servletContext;
  }

  public void visit(RemotingAppImpl app) {
    // equals is called on the given resources, so an app with a null configuration simply does not
    // match.
    if (resources.equals(app.getResourceConf())) {
      RemotingManagerImpl.log.log("Registering servlet context for " + app.getRemotingId());
      app.registerServletContext(servletContext);
    }
  }
}
