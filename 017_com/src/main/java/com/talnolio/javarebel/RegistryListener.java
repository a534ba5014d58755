/*
 * Records each class and method name pair passed to isAllowed in the registry's own-method list,
 * then always answers true.
 */
package com.talnolio.javarebel;

public class RegistryListener extends MethodEmitter {

  final ProxyClassTransformer registry;

  protected RegistryListener(ProxyClassTransformer registry) {
    super(registry);
    this.registry = registry;
  }

  @Override
  public boolean isAllowed(String className, String methodName) {
    ProxyClassTransformer.getOwnMethods(registry).addMethod(new MethodInfo(className, methodName));
    return true;
  }
}
