package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

/**
 * Attaches the servlet context to every app whose resource conf equals the given guid. Other apps
 * are left untouched.
 */
class ServletContextBinder implements RemotingAppVisitor {

  final AppGuid appGuid;
  final RebelServletContext servletContext;
  final RemotingManagerImpl manager;

  ServletContextBinder(RemotingManagerImpl manager, AppGuid appGuid,
      RebelServletContext servletContext) {
    this.manager = manager;
    this.appGuid = appGuid;
    this.servletContext = servletContext;
  }

  public void visit(RemotingApplication app) {
    if (appGuid.equals(app.getResourceConf())) {
      RemotingManagerImpl.log.log("Registering servlet context for " + app.getRemotingId());
      app.registerServletContext(servletContext);
    }
  }
}
