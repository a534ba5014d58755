/*
 * Wraps one system-property write so it can run through AccessController: run sets
 * sun.boot.class.path to the path given at construction and returns null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

class BootClassPathAction implements PrivilegedAction {

  final String bootPath;
  final JavaRebelBootstrap owner;

  BootClassPathAction(JavaRebelBootstrap owner, String bootPath) {
    this.owner = owner;
    this.bootPath = bootPath;
  }

  public Void applyBootPath() {
    System.setProperty("sun.boot.class.path", bootPath);
    return null;
  }

  @Override
  public Object run() {
    return applyBootPath();
  }

}
