/*
 * Supplies the class loader chosen by LambdaClassGenerator to the reflective lookup, and keeps a
 * reference back to the generator that built it.
 */
package com.talnolio.javarebel;

class LambdaClassLoaderHolder implements ClassLoaderProvider {

  final ClassLoader classLoader;
  final LambdaClassGenerator owner;

  LambdaClassLoaderHolder(LambdaClassGenerator owner, ClassLoader classLoader) {
    this.owner = owner;
    this.classLoader = classLoader;
  }

  @Override
  public ClassLoader getClassLoader() {
    return this.classLoader;
  }
}
