/*
 * Privileged action that sets sun.boot.class.path to the path given at construction and returns
 * null. The bootstrap runs it through SecurityController after computing the shortened boot class
 * path.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

class BootClassPathUpdateAction implements SecurityController.PrivilegedAction {

  final JavaRebelBootstrap owner;
  final String path;

  BootClassPathUpdateAction(JavaRebelBootstrap owner, String path) {
    this.owner = owner;
    this.path = path;
  }

public Void setBootClassPath() {
      System.setProperty("sun.boot.class.path", path);
      return null;
  }

  @Override
  public Object run() {
    return this.setBootClassPath();
  }
}
