/*
 * PrivilegedAction that runs the owner's reextract, so LiveWarFileSource.unpack can execute it
 * under AccessController.doPrivileged. It always returns null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

class PrivilegedExtractAction implements PrivilegedAction<Object> {
  final LiveWarFileSource owner;
  PrivilegedExtractAction(LiveWarFileSource owner) {
    this.owner = owner;
  }
  
  public Object run() {
    owner.reextract();
    return null;
  }

}
