/*
 * Keeps one ReflectionFactory, obtained at class initialization by running ReflectionFactoryAction
 * through SecurityController.doWithoutSecurityManager.
 */
package com.talnolio.jrebelbase.facade;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

import sun.reflect.ReflectionFactory;

final class ReflectionFactoryHolder {

  static final ReflectionFactory reflectionFactory = createReflectionFactory();

  private static ReflectionFactory createReflectionFactory() {
    return (ReflectionFactory) SecurityController.doWithoutSecurityManager(new ReflectionFactoryAction());
  }

}
