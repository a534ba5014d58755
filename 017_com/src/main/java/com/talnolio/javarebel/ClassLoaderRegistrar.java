/*
 * Visitor that marks a class loader as pending for every registered app whose resource
 * configuration equals the given source, adding its id to that app's pending URL set.
 */
package com.talnolio.javarebel;

class ClassLoaderRegistrar implements RemotingAppVisitor {
  final RebelConfigData source;
  final String classLoaderId;
  final RemotingManagerImpl manager;

  ClassLoaderRegistrar(RemotingManagerImpl manager, RebelConfigData source, String classLoaderId) {
    this.manager = manager;
    this.source = source;
    this.classLoaderId = classLoaderId;
  }

  public void visit(RemotingAppImpl app) {
    // Equality against the app's own configuration decides the match, so an app whose
    // configuration differs gets no entry.
    if (source.equals(app.getResourceConf())) {
      RemotingManagerImpl.getLogger().log("Registering classloader '" + classLoaderId + "' with " + app.getRemotingId());
      app.getPendingUrls().add(classLoaderId);
    }
  }
}
