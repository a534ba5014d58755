/*
 * Builds a message by replacing each "{}" in a pattern, left to right, with the string form of the
 * next argument, and reports a trailing Throwable argument alongside it. format scans the pattern
 * with indexOf, uses isEscaped and isDoubleEscaped to decide whether a placeholder is literal, and
 * hands each argument to appendObject. appendObject renders null as "null", arrays element by
 * element in square brackets (with one helper per primitive array type), and other objects through
 * toString. Nested object arrays are followed recursively, with a map of the arrays on the current
 * path to stop cycles.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Formats messages containing {} placeholders.
 */
public final class MessageFormatter {

  /**
   * Only the last element is checked: for arguments {"a", ex} it returns ex, for {ex, "a"} it
   * returns null, and a null or empty array gives null.
   */
  static final Throwable extractThrowable(Object[] argArray) {
    if (argArray == null || argArray.length == 0) {
      return null;
    }

    Object lastEntry = argArray[argArray.length - 1];
    if (lastEntry instanceof Throwable) {
      return (Throwable) lastEntry;
    } else {
      return null;
    }
  }

  public static final FormattedMessage format(String messagePattern, Object[] argArray) {

    Throwable throwableCandidate = extractThrowable(argArray);

    // A null pattern skips formatting but still passes the arguments and any trailing throwable
    // through.
    if (messagePattern == null) {
      return new FormattedMessage(null, argArray, throwableCandidate);
    }

    // With a pattern but no argument array, the pattern is used unchanged and no throwable is
    // reported.
    if (argArray == null) {
      return new FormattedMessage(messagePattern);
    }

    // i marks the start of the pattern text not yet copied into sbuf; j is the position of the
    // next "{}" found at or after i.
    int i = 0;
    int j;

    StringBuffer sbuf = new StringBuffer(messagePattern.length() + 50);

    int L;
    // L indexes the next unused argument; when arguments run out the loop ends and the rest is
    // copied verbatim, so "{} and {}" with the single argument "x" gives "x and {}".
    for (L = 0; L < argArray.length; L++) {
      j = messagePattern.indexOf("{}", i);
      if (j == -1) {
        // no more variables
        if (i == 0) { // this is a simple string
          return new FormattedMessage(messagePattern, argArray, throwableCandidate);
        } else
        // add the tail string which contains no variables and return
        // the result.
        {
          sbuf.append(messagePattern.substring(i, messagePattern.length()));
          return new FormattedMessage(sbuf.toString(), argArray, throwableCandidate);
        }
      } else {
        if (isEscaped(messagePattern, j)) {
          if (!isDoubleEscaped(messagePattern, j)) {
            // Decrementing cancels the loop's increment so the same argument fills the next
            // placeholder. Trace: a\{} b with argument x gives a{} b: the backslash is dropped,
            // '{' is written, i moves onto the '}', and the tail "} b" is copied when no further
            // "{}" is found.
            L--; // the delimiter was escaped, so no argument was used
            sbuf.append(messagePattern.substring(i, j - 1));
            sbuf.append('{');
            i = j + 1;
          } else {
            // the escape character is itself escaped: drop one backslash
            // and substitute the argument
            sbuf.append(messagePattern.substring(i, j - 1));
            appendObject(sbuf, argArray[L], new HashMap());
            i = j + 2;
          }
        } else {
          // normal case
          sbuf.append(messagePattern.substring(i, j));
          // A fresh seen-map per argument means cycle detection only spans the nesting inside one
          // argument.
          appendObject(sbuf, argArray[L], new HashMap());
          i = j + 2;
        }
      }
    }
    // append the characters following the last {} pair.
    sbuf.append(messagePattern.substring(i, messagePattern.length()));
    if (L < argArray.length - 1) {
      return new FormattedMessage(sbuf.toString(), argArray, throwableCandidate);
    } else {
      return new FormattedMessage(sbuf.toString(), argArray, null);
    }
  }

  /**
   * Test whether the char at position j-1 is an escape character.
   */
  static final boolean isEscaped(String messagePattern, int j) {
    // A placeholder at index 0 has no preceding character, so it is never escaped.
    if (j == 0) {
      return false;
    }

    if (messagePattern.charAt(j - 1) == '\\') {
      return true;
    } else {
      return false;
    }
  }

  static final boolean isDoubleEscaped(String messagePattern, int j) {
    // The j >= 2 test guards the charAt lookup; a pattern starting with \{} has j == 1 and counts
    // as singly escaped.
    if (j >= 2 && messagePattern.charAt(j - 2) == '\\') {
      return true;
    } else {
      return false;
    }

  }

  /**
   * Format the <code>Object o</code> argument into <code>sbuf</code>.
   */
  private static void appendObject(StringBuffer sbuf, Object o, Map seenMap) {
    if (o == null) {
      sbuf.append("null");
      return;
    }
    if (!o.getClass().isArray()) {
      appendToString(sbuf, o);
    } else {
      // check for primitive array types because they
      // unfortunately cannot be cast to Object[]
      if (o instanceof boolean[]) {
        appendBooleanArray(sbuf, (boolean[]) o);
      } else if (o instanceof byte[]) {
        appendByteArray(sbuf, (byte[]) o);
      } else if (o instanceof char[]) {
        appendCharArray(sbuf, (char[]) o);
      } else if (o instanceof short[]) {
        appendShortArray(sbuf, (short[]) o);
      } else if (o instanceof int[]) {
        appendIntArray(sbuf, (int[]) o);
      } else if (o instanceof long[]) {
        appendLongArray(sbuf, (long[]) o);
      } else if (o instanceof float[]) {
        appendFloatArray(sbuf, (float[]) o);
      } else if (o instanceof double[]) {
        appendDoubleArray(sbuf, (double[]) o);
      } else {
        // Every array left at this point holds references (including arrays of arrays), so the
        // cast to Object[] cannot fail.
        appendArray(sbuf, (Object[]) o, seenMap);
      }
    }
  }

  private static void appendToString(StringBuffer sbuf, Object o) {
    // A toString that throws is reported on standard error with its stack trace and replaced by
    // "[FAILED toString()]", so one bad argument does not abort the whole message.
    try {
      String oAsString = o.toString();
      sbuf.append(oAsString);
    } catch (Throwable t) {
      System.err.println("SLF4J: Failed toString() invocation on an object of type ["
          + o.getClass().getName() + "]");
      t.printStackTrace();
      sbuf.append("[FAILED toString()]");
    }

  }

  /**
   * seenMap holds the arrays on the current recursion path; arrays use identity equality as keys,
   * so a one-element array containing itself prints as [[...]], while the removal after the loop
   * lets {b, b} print b twice in full.
   */
  private static void appendArray(StringBuffer sbuf, Object[] a, Map seenMap) {
    sbuf.append('[');
    if (!seenMap.containsKey(a)) {
      seenMap.put(a, null);
      int len = a.length;
      for (int i = 0; i < len; i++) {
        appendObject(sbuf, a[i], seenMap);
        if (i != len - 1)
          sbuf.append(", ");
      }
      // allow repeats in siblings
      seenMap.remove(a);
    } else {
      sbuf.append("...");
    }
    sbuf.append(']');
  }

  /**
   * The primitive helpers share one shape, "[" then elements joined by ", " then "]", so an empty
   * array prints "[]" and {1, 2} prints "[1, 2]".
   */
  private static void appendBooleanArray(StringBuffer sbuf, boolean[] a) {
    sbuf.append('[');
    int len = a.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(a[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendByteArray(StringBuffer sbuf, byte[] a) {
    sbuf.append('[');
    int len = a.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(a[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendCharArray(StringBuffer sbuf, char[] a) {
    sbuf.append('[');
    int len = a.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(a[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendShortArray(StringBuffer sbuf, short[] a) {
    sbuf.append('[');
    int len = a.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(a[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendIntArray(StringBuffer sbuf, int[] a) {
    sbuf.append('[');
    int len = a.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(a[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendLongArray(StringBuffer sbuf, long[] a) {
    sbuf.append('[');
    int len = a.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(a[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendFloatArray(StringBuffer sbuf, float[] a) {
    sbuf.append('[');
    int len = a.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(a[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendDoubleArray(StringBuffer sbuf, double[] a) {
    sbuf.append('[');
    int len = a.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(a[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }
}
