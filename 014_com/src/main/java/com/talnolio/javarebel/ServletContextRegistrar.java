/*
 * Visitor that adds the given servlet context to every remoting app whose resource configuration
 * equals the given loader. It works like the class-loader registrar but records a context instead
 * of a name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

class ServletContextRegistrar implements RemotingAppVisitor {
   final Resources loader;
   final RebelServletContext servletContext;
   final RemotingManagerImpl owner;

   ServletContextRegistrar(RemotingManagerImpl owner, Resources loader, RebelServletContext servletContext) {
      this.owner = owner;
      this.loader = loader;
      this.servletContext = servletContext;
   }

   public void visit(RemotingAppImpl remotingApp) {
      if (loader.equals(remotingApp.getResourceConf())) {
         RemotingManagerImpl.logger.log("Registering servlet context for " + remotingApp.getRemotingId());
         remotingApp.getServletContexts().add(servletContext);
      }
   }
}
