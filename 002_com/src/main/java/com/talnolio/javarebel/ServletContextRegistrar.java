/*
 * Gives the servlet context to every registered app whose resource configuration equals the given
 * key.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

class ServletContextRegistrar implements RemotingAppVisitor2 {
  final RebelXmlResources appKey;
  final RebelServletContext context;
  final RemotingRegistry registry;

  ServletContextRegistrar(RemotingRegistry registry, RebelXmlResources appKey, RebelServletContext context) {
    this.registry = registry;
    this.appKey = appKey;
    this.context = context;
  }

  public void visit(RemotingApp app) {
    // Only equality on the configuration decides the match; apps with a different key keep their
    // contexts.
    if(appKey.equals(app.getResourceConf())) {
      RemotingRegistry.log.info("Registering servlet context for {}", app.getId());
      app.registerContext(context);
    }
  }
}
