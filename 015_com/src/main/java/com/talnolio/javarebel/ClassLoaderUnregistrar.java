/*
 * Visitor that drops a class loader key from each app holding it, and asks the manager to remove
 * an app once it has no keys and no servlet contexts left.
 */
package com.talnolio.javarebel;

class ClassLoaderUnregistrar implements RemotingAppVisitor {

  final String appKey;
  final RemotingManagerImpl manager;
  
  ClassLoaderUnregistrar(RemotingManagerImpl manager, String appKey) {
    this.manager = manager;
    this.appKey = appKey;
  }
  
  public void visit(RemotingAppImpl app) {
    if (app.getPendingKeys().remove(appKey)) {
      RemotingManagerImpl.log.log("Un-registering classloader '"+appKey+"' with "+app.getRemotingId());
      if (app.getPendingKeys().isEmpty() && !app.hasServletContexts()) {
        manager.removeApp(app);
      }
    }
  }
}
