/*
 * Privileged action that creates the HashCodes cache file and returns null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class InitAction implements PrivilegedAction {
  public Object run() {
    HashCodes.init();
    return null;
  }
}
