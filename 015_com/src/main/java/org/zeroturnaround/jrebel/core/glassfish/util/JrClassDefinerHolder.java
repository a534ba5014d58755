/*
 * Routes class definition through a JrClassDefiner stored per thread, so jrDefineClass uses only
 * the definer that the calling thread last passed to setJrClassDefiner.
 */
package org.zeroturnaround.jrebel.core.glassfish.util;

import java.security.ProtectionDomain;

import org.zeroturnaround.jrebel.core.glassfish.ejb.container.JrClassDefiner;

public class JrClassDefinerHolder {
  public static final ThreadLocal<JrClassDefiner> currentJrDefiner = new ThreadLocal<JrClassDefiner>();

  public static void setJrClassDefiner(JrClassDefiner definer) {
    currentJrDefiner.set(definer);
  }

  public static Class<?> jrDefineClass(ClassLoader loader, String className, byte[] classData, ProtectionDomain protectionDomain) {
    JrClassDefiner jrClassDefiner = currentJrDefiner.get();
    if(jrClassDefiner != null) {
      return jrClassDefiner.jrDefineClass(loader, className, classData, protectionDomain);
    }

    // When no definer is set on this thread, callers get null instead of a Class.
    return null;
  }
}
