package com.talnolio.javarebel;

import java.security.PrivilegedAction;

/**
  * Privileged access action used to unpack classes bundled with WAR files.
*/
class PrivilegedUnpackAction implements PrivilegedAction<Object> {
  /**
   * Runs unpackClasses() when passed to AccessController.doPrivileged with the captured context.
   */
  final WarFileSource owner;

  PrivilegedUnpackAction(WarFileSource owner) {
    this.owner = owner;
  }

  public Object run() {
    owner.unpackClasses();
    return null;
  }
}
