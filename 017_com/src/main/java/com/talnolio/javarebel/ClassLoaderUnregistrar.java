/*
 * Visitor that drops a class loader id from each app's pending URL set and, once an app has
 * nothing pending, asks the manager to remove it.
 */
package com.talnolio.javarebel;

class ClassLoaderUnregistrar implements RemotingAppVisitor {
  final String classLoaderId;
  final RemotingManagerImpl manager;

  ClassLoaderUnregistrar(RemotingManagerImpl manager, String classLoaderId) {
    this.manager = manager;
    this.classLoaderId = classLoaderId;
  }

  public void visit(RemotingAppImpl app) {
    if (app.getPendingUrls().remove(classLoaderId)) {
      RemotingManagerImpl.getLogger().log("Un-registering classloader '" + classLoaderId + "' with " + app.getRemotingId());
      // The app is only a removal candidate when both the pending URL and the pending
      // servlet-context sets are empty, and the manager may still keep it by configuration.
      if (app.getPendingUrls().isEmpty() && app.getPendingPaths().isEmpty()) {
        RemotingManagerImpl.removeApp(manager, app);
      }
    }
  }
}
