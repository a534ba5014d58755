/*
 * Adds one class loader to every registered app whose resource configuration equals the given key;
 * apps with another key are left untouched.
 */
package com.talnolio.javarebel;

class ClassLoaderRegistrar2 implements RemotingAppVisitor2 {
  final RebelXmlResources appKey;
  final ClassLoader loader;
  final RemotingRegistry registry;

  ClassLoaderRegistrar2(RemotingRegistry registry, RebelXmlResources appKey, ClassLoader loader) {
    this.registry = registry;
    this.appKey = appKey;
    this.loader = loader;
  }

  public void visit(RemotingApp app) {
    // Equality on the resource configuration is the only match test, so several apps sharing one
    // key all receive the loader.
    if(appKey.equals(app.getResourceConf())) {
      RemotingRegistry.log.info("Registering classloader '{}' with {}", loader, app.getId());
      app.getClassLoaders().add(loader);
    }
  }
}
