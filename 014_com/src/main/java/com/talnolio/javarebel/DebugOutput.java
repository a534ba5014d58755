/*
 * Prints values to System.err with printf and no line separator, so output from consecutive calls
 * runs together on one line. out1 calls toString itself, so a null argument throws
 * NullPointerException, while the other outN methods print "null".
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Debug helpers that print values to standard error.
 */
@SuppressWarnings("unused")
public class DebugOutput {
  public static void out1(Object o1) {
    System.err.printf("[OUT1] %s", o1.toString());
  }

  public static void out2(Object o1, Object o2) {
    System.err.printf("[OUT2] %s, %s", o1, o2);
  }

  public static void out3(Object o1, Object o2, Object o3) {
    System.err.printf("[OUT3] %s, %s, %s", o1, o2, o3);
  }

  public static void out4(Object o1, Object o2, Object o3, Object o4) {
    System.err.printf("[OUT4] %s, %s, %s, %s", o1, o2, o3, o4);
  }

  public static void stackdump() {
    Thread.dumpStack();
  }

  public static void dump(Object o) {
    try {
      System.err.printf("======== Dump of: %s [%s]", o, o.toString());
      // Prints each declared field through SecureReflection and FieldAccessor2, shows Object
      // arrays as lists, and drops any exception.
      for (Field f : SecureReflection.declaredFields(o.getClass())) {
        Object value = FieldAccessor2.getValue(f, o);
        String sval = value instanceof Object[] ? Arrays.asList((Object[]) value).toString() : String.valueOf(value);
        System.err.printf("%s = %s [%s]", f.getName(), value, sval);
      }
      System.err.printf("---------------------------");
    } catch (Exception e) { /* ignore */
    }
  }

}
