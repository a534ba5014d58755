/*
 * Sets the synchronized bit in a method's modifier flags when the method carries
 * SynchronizedMethod, and marks the flags so a repeat call skips the annotation scan.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class MethodModifierUtil {

  public static final int ACC_SYNC_VISITED = 0x40000000;

  public static int getMethodModifiers(int access, Method m) {
    // Until VmBooted.booted is true nothing is marked, so a later call still scans.
    if ((access & ACC_SYNC_VISITED) == 0 && VmBooted.booted) {
      access |= ACC_SYNC_VISITED;
      Annotation[] annons = m.getDeclaredAnnotations();
      for (Annotation annotation : annons) {
        if (annotation.annotationType() == SynchronizedMethod.class) {
          // synchronized modifier flag
          access |= 0x20;
          break;
        }
      }
    }

    return access;
  }

}
