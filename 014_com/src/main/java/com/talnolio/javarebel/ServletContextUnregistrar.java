/*
 * Visitor that removes the servlet context from each remoting app holding it. Once an app has no
 * servlet contexts left, it asks the manager to remove it, whatever class-loader names the app
 * still has.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelServletContext;

class ServletContextUnregistrar implements RemotingAppVisitor {
   final RebelServletContext servletContext;
   final RemotingManagerImpl owner;

   ServletContextUnregistrar(RemotingManagerImpl owner, RebelServletContext servletContext2) {
      this.owner = owner;
      this.servletContext = servletContext2;
   }

   public void visit(RemotingAppImpl remotingApp) {
      if (remotingApp.getServletContexts().remove(servletContext)) {
         RemotingManagerImpl.logger.log("Un-registering servlet context for " + remotingApp.getRemotingId());

         if (remotingApp.getServletContexts().isEmpty()) {
            owner.removeIfUnused(remotingApp);
         }
      }
   }
}
