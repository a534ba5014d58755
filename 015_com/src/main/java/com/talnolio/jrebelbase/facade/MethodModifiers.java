/*
 * Computes method modifiers once and marks the result with ACC_MODIFIERS_SET (0x40000000). After
 * VM boot, a ModifiersAnnotation on a method of a non-annotation class supplies the modifiers
 * instead.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.VmBooted;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class MethodModifiers {
  public static final int ACC_MODIFIERS_SET = 1073741824;
  
  public static int getMethodModifiers(int mod, Method m) {
    // Values already marked, and any call made before boot, pass through unchanged.
    if ((mod & 0x40000000) != 0 || !VmBooted.booted)
      return mod; 
    mod |= 0x40000000;
    if (m.getDeclaringClass().isAnnotation())
      return mod; 
    for (Annotation ann : m.getDeclaredAnnotations()) {
      if (ann.annotationType() == ModifiersAnnotation.class)
        return ((ModifiersAnnotation)ann).modifiers() | 0x40000000; 
    } 
    return mod;
  }
}
