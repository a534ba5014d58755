/*
 * Runnable that lets a thread pool transform one loaded class by passing its transformer, class
 * and slash-separated name to BootstrapManager.transformClass.
 */
package com.talnolio.javarebel;

class ClassTransformTask implements Runnable {
  final BootClassTransformer2 transformer;
  final Class clazz;
  final String className;
  final BootstrapManager owner;

  ClassTransformTask(BootstrapManager owner, BootClassTransformer2 transformer, Class clazz, String className) {
    this.owner = owner;
    this.transformer = transformer;
    this.clazz = clazz;
    this.className = className;
  }

  @Override
  public void run() {
    BootstrapManager.transformClass(transformer, clazz, className);
  }
}
