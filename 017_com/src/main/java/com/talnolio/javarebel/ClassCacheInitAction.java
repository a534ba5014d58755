/*
 * Privileged action that opens the class cache file and returns null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

final class ClassCacheInitAction
  implements PrivilegedAction {

  public Object run() {
    ClassCache.initCache();
    return null;
  }
}
