/*
 * Privileged action that registers a shutdown hook thread named "rebel-finalize" with the runtime
 * and returns null.
 */
package com.talnolio.javarebel;

import java.security.PrivilegedAction;

class ShutdownHookAction implements PrivilegedAction<Object> {
  @Override
  public Object run() {
    Runtime.getRuntime().addShutdownHook(new ShutdownHookThread("rebel-finalize"));
    return null;
  }
}
