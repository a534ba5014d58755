/*
 * Builds the CBP disk cache and assigns it to CbpCache.cache, returning null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedAction;

class CacheInitAction implements PrivilegedAction<Object> {
  public Object run() {
    CbpCache.cache = CbpCache.createCache();
    return null;
  }
}
