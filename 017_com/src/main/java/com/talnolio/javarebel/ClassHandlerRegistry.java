/*
 * Process-wide map from each Class to a ClassDescriptor3, written by register and read by find.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ClassHandlerRegistry {
  private static Map handlersByClass = Collections.synchronizedMap(new HashMap());
  
  public static void register(Class clazz, ClassDescriptor3 snapshot) {
    handlersByClass.put(clazz, snapshot);
  }
  
  public static ClassDescriptor3 find(Class clazz) {
    // Returns null when the class was never registered.
    return (ClassDescriptor3) handlersByClass.get(clazz);
  }
}
