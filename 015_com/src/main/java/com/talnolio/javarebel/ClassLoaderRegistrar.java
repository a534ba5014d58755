/*
 * Visitor that adds a class loader key to the pending keys of each remoting app whose resource
 * configuration equals the given resources.
 */
package com.talnolio.javarebel;

class ClassLoaderRegistrar implements RemotingAppVisitor {

  final Resources resources;
  final String appKey;
  final RemotingManagerImpl manager;
  
  ClassLoaderRegistrar(RemotingManagerImpl manager, Resources resources, String appKey) {
    this.manager = manager;
    this.resources = resources;
    this.appKey = appKey;
  }
  
  public void visit(RemotingAppImpl app) {
    if (resources.equals(app.getResourceConf())) {
      RemotingManagerImpl.log.log("Registering classloader '"+appKey+"' with "+app.getRemotingId());
      // Apps with any other resource configuration are left untouched.
      app.getPendingKeys().add(appKey);
    }
  }
  
}
