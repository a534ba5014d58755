/*
 * Privileged action that runs synchronous licensing initialization and logs any failure instead of
 * propagating it. It always returns null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedAction;

class LicensingInitAction implements PrivilegedAction<Object> {

  @Override
  public Object run() {

    try {
      LicensingManager.initSynchronouslyInternal();
    } catch (Throwable e) {  LicensingManager.LOG.warn("Licensing init failed: {}", e.getMessage(), e); }

    return null;
  }
}
