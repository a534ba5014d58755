/*
 * Callback that DependencyManager.processDependents invokes with a class loader and a dotted class
 * name it has chosen to process.
 */
package com.talnolio.javarebel;

public interface ClassProcessor {

  void processClass(ClassLoader cl, String name);

}
