/*
 * Removes one class loader from every app that holds it, then asks the registry to drop apps left
 * with no loaders and no contexts.
 */
package com.talnolio.javarebel;

class ClassLoaderUnregistrar2 implements RemotingAppVisitor2 {
  final ClassLoader loader;
  final RemotingRegistry registry;

  ClassLoaderUnregistrar2(RemotingRegistry registry, ClassLoader cl) {
    this.registry = registry;
    this.loader = cl;
  }

  public void visit(RemotingApp app) {
    if(app.getClassLoaders().remove(loader)) {
      RemotingRegistry.log.info("Un-registering classloader '{}' with {}", loader, app.getId());
      // Removal is only attempted for apps that actually held this loader, so unrelated empty apps
      // are not removed by this pass.
      if(app.getClassLoaders().isEmpty() && !app.hasContexts())
        registry.removeApp(app);
    }
  }
}
