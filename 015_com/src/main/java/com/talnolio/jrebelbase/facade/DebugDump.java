/*
 * Debugging helpers that print up to four values, the current stack, or every declared field of an
 * object to standard error. printf is used without line terminators, so output from consecutive
 * calls runs together on one line.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;
import com.talnolio.reload.ReflectionHelper;

import java.lang.reflect.Field;
import java.util.Arrays;

public class DebugDump {

  /**
   * Calls toString directly, so a null message throws NullPointerException, whereas out2 to out4
   * format null as "null".
   */
  public static void out1(Object message) {
    System.err.printf("[OUT1] %s", message.toString());
  }

  public static void out2(Object message, Object message2) {
    System.err.printf("[OUT2] %s, %s", message, message2);
  }

  public static void out3(Object message, Object message2, Object message3) {
    System.err.printf("[OUT3] %s, %s, %s", message, message2, message3);
  }

  public static void out4(Object message, Object message2, Object message3, Object message4) {
    System.err.printf("[OUT4] %s, %s, %s, %s", message, message2, message3, message4);
  }

  public static void stackdump() {
    Thread.dumpStack();
  }

  /**
   * Reads each declared field with UnsafeFieldSupport.readField and also renders object arrays as
   * lists in the bracketed text. Any exception, including one caused by a null obj, ends the dump
   * silently.
   */
  public static void dump(Object obj) {
    try {
      System.err.printf("======== Dump of: %s [%s]", obj, obj.toString());
      for (Field f : ReflectionHelper.getDeclaredFieldsOf(obj.getClass())) {
        Object val = UnsafeFieldSupport.readField(f, obj);
        String text = String.valueOf(val instanceof Object[] ? Arrays.asList((Object[]) val) : val);
        System.err.printf("%s = %s [%s]", f.getName(), val, text);
      }
      System.err.print("---------------------------");
    } catch (Exception e) {
    }
  }
}
