/*
 * PrivilegedAction that unpacks the archive's classes through WarArchive.unpackClassesOf and
 * returns null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

class WarUnpackAction
implements PrivilegedAction {
  final WarArchive war;
  
  WarUnpackAction(WarArchive w) {
    this.war = w;
  }
  
  public Object run() {
    WarArchive.unpackClassesOf(this.war);
    return null;
  }
}
