package com.talnolio.javarebel;

class ClassLoaderRegistrar implements RemotingAppVisitor {

  final AppGuid appGuid;
  final String appKey;
  final RemotingManagerImpl manager;
  
  ClassLoaderRegistrar(RemotingManagerImpl manager, AppGuid appGuid, String appKey) {
    this.manager = manager;
    this.appGuid = appGuid;
    this.appKey = appKey;
  }
  
  /**
   * Adds the key only to apps matching the guid. Pending keys later decide when
   * ClassLoaderUnregistrar may remove the app.
   */
  public void visit(RemotingApplication app) {
    if (appGuid.equals(app.getResourceConf())) {
      RemotingManagerImpl.log.log("Registering classloader '"+appKey+"' with "+app.getRemotingId());
      app.getPendingKeys().add(appKey);
    }
  }
  
}
