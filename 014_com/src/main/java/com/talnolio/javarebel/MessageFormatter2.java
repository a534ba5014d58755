/*
 * Fills "{}" placeholders in a log pattern with arguments from left to right and wraps the text,
 * together with the argument array, in a FormattedMessage. appendObject renders each argument:
 * null as "null", plain objects by toString, and arrays element by element in brackets, recursing
 * into nested object arrays and showing a self-reference as "...". A backslash before "{}" keeps
 * the pair as text. A doubled backslash gives one backslash followed by the argument. When there
 * are more arguments than placeholders, the message also carries a Throwable found in the last
 * argument slot.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

/**
 * Formats SL4J-style messages.
 */
public final class MessageFormatter2 {

  static final char DELIM_START = '{';
  static final char DELIM_STOP = '}';
  /**
   * Only this adjacent pair counts as a placeholder; a lone brace is copied as ordinary text.
   */
  static final String DELIM_PAIR = "{}";
  private static final char ESCAPE_CHAR = '\\';

  /**
   * Formats a message for logging.
   *
   * @param pattern The pattern for the message.
   * @param arg The argument to be substituted into the pattern.
   *
   * @return The formatted message.
   */
  public static final FormattedMessage format(String pattern, Object arg) {
    return format(pattern, new Object[] {arg});
  }

  /**
   * Formats a message for logging.
   *
   * @param pattern The pattern for the message.
   * @param arg1 The first argument to be substituted into the pattern.
   * @param arg2 The second argument to be substituted into the pattern.
   *
   * @return The formatted message.
   */
  public static final FormattedMessage format(String pattern, Object arg1, Object arg2) {
    return format(pattern, new Object[] {arg1, arg2});
  }


  /**
   * Only the last slot is checked, so a Throwable passed earlier among the arguments is not
   * returned; a null or empty array gives null.
   */
  static final Throwable extractThrowable(Object[] argArray) {
    if (argArray == null || argArray.length == 0) {
      return null;
    }

    Object lastEntry = argArray[argArray.length-1];
    if (lastEntry instanceof Throwable) {
      return (Throwable)lastEntry;
    }
    return null;
  }

  /**
   * Formats a message for logging.
   *
   * @param messagePattern The pattern for the message.
   * @param argArray An array of arguments to be substituted into the pattern.
   *
   * @return The formatted message.
   */
  public static final FormattedMessage format(String messagePattern, Object[] argArray) {

    Throwable throwable = extractThrowable(argArray);

    // A null pattern skips formatting entirely, but the arguments and any trailing Throwable are
    // still passed along.
    if (messagePattern == null) {
      return new FormattedMessage(null, argArray, throwable);
    }
    if (argArray == null) {
      return new FormattedMessage(messagePattern);
    }

    // j is the pattern index just past the last consumed placeholder; text from j up to the next
    // pair is copied verbatim.
    int j = 0;
    StringBuffer sbuf = new StringBuffer(messagePattern.length() + 50);

    int i;
    // i advances once per filled placeholder; the escaped branch decrements it, so the same
    // argument waits for the next real placeholder.
    for (i = 0; i < argArray.length; i++) {
      int delimStart = messagePattern.indexOf(DELIM_PAIR, j);

      if (delimStart == -1) {
        if (j == 0) {
          //message does not contain any parameters
          return new FormattedMessage(messagePattern, argArray, throwable);
        } else {
          // append the rest of the messagePattern, no more parameters found
          sbuf.append(messagePattern.substring(j, messagePattern.length()));
          return new FormattedMessage(sbuf.toString(), argArray, throwable);
        }
      }

      // Example: pattern "x \{} {}" with argument 5 has its first pair at index 3 after one
      // backslash, so "x " and '{' are written and j becomes 4; the next round copies "} " and
      // then 5, giving "x {} 5".
      if (isIllegal(messagePattern, delimStart)) {
        if (!isDoubleEscaped(messagePattern, delimStart)) {
          // escaped delimiter: emit '{' literally and reuse the same argument
          i--;
          sbuf.append(messagePattern.substring(j, delimStart - 1));
          sbuf.append(DELIM_START);
          j = delimStart + 1;
        } else {
          // add part before ESCAPE_CHAR; disregard ESCAPE_CHAR
          sbuf.append(messagePattern.substring(j, delimStart - 1));
          // now append argument
          appendObject(sbuf, argArray[i], new HashMap<Object, Object>());
          // Example: two backslashes followed by "{}" with argument 5 puts the pair at index 2;
          // one backslash is copied, then 5, and j resumes at 4, giving a single backslash
          // followed by 5.
          j = delimStart + 2;
        }
      } else {
        // add part before DELIM_START
        sbuf.append(messagePattern.substring(j, delimStart));
        // now append argument
        appendObject(sbuf, argArray[i], new HashMap<Object, Object>());
        // Example: "a {} b {}" with 1 and 2 writes "a " and 1 (j=4), then " b " and 2 (j=9),
        // producing "a 1 b 2".
        j = delimStart + 2;
      }
    }

    // append the rest of the messagePattern
    sbuf.append(messagePattern.substring(j, messagePattern.length()));
    if (i < argArray.length-1) {
      return new FormattedMessage(sbuf.toString(), argArray, throwable);
    } else {
      return new FormattedMessage(sbuf.toString(), argArray, null);
    }
  }

  /**
   * True when a backslash directly precedes the pair; index 0 returns false first, so charAt never
   * reads position -1.
   */
  static final boolean isIllegal(String messagePattern, int delimStart) {
    if (delimStart == 0) {
      return false;
    } else if (messagePattern.charAt(delimStart - 1) == ESCAPE_CHAR) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The check for index 2 or more keeps a pair at index 1, as in "\{}", from reading position -1,
   * and treats it as singly escaped.
   */
  static final boolean isDoubleEscaped(String messagePattern, int delimStart) {
    if (delimStart >= 2 && messagePattern.charAt(delimStart - 2) == ESCAPE_CHAR) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * seenMap holds the object arrays being rendered on the current path; format passes a fresh map
   * for each argument, so detection never spans arguments.
   */
  private static void appendObject(StringBuffer sbuf, Object argument, Map<Object, Object> seenMap) {
    if (argument == null) {
      sbuf.append("null");
      return;
    }
    Class<?> argClass = argument.getClass();

    if (!argClass.isArray()) {
      appendSafeToString(sbuf, argument);
    } else if (argument instanceof boolean[]) {
      appendBooleans(sbuf, (boolean[]) argument);
    } else if (argument instanceof byte[]) {
      appendBytes(sbuf, (byte[]) argument);
    } else if (argument instanceof char[]) {
      appendChars(sbuf, (char[]) argument);
    } else if (argument instanceof short[]) {
      appendShorts(sbuf, (short[]) argument);
    } else if (argument instanceof int[]) {
      appendInts(sbuf, (int[]) argument);
    } else if (argument instanceof long[]) {
      appendLongs(sbuf, (long[]) argument);
    } else if (argument instanceof float[]) {
      appendFloats(sbuf, (float[]) argument);
    } else if (argument instanceof double[]) {
      appendDoubles(sbuf, (double[]) argument);
    } else {
      // Any array of references, such as String[] or Object[][], fits the Object[] cast and is
      // rendered recursively.
      appendArray(sbuf, (Object[]) argument, seenMap);
    }
  }

  /**
   * A toString that throws anything, Errors included, is reported on standard error with its stack
   * trace, and "[FAILED toString()]" is written in its place so formatting continues.
   */
  private static void appendSafeToString(StringBuffer sbuf, Object argument) {
    try {
      String argAsStr = argument.toString();
      sbuf.append(argAsStr);
    } catch (Throwable t) {
      System.err.println("SLF4J: Failed toString() invocation on an object of type [" + argument.getClass().getName() + "]");
      t.printStackTrace();
      sbuf.append("[FAILED toString()]");
    }
  }

  /**
   * Arrays keep Object's equals, so the map matches by identity; for example Object[] a = {1,
   * null} with a[1] = a renders as "[1, [...]]".
   */
  private static void appendArray(StringBuffer sbuf, Object[] argArray, Map<Object, Object> seenMap) {
    sbuf.append('[');
    if (!seenMap.containsKey(argArray)) {
      seenMap.put(argArray, null);
      final int len = argArray.length;
      for (int i = 0; i < len; i++) {
        appendObject(sbuf, argArray[i], seenMap);
        if (i != len - 1)
          sbuf.append(", ");
      }
      // allow repeats in siblings
      seenMap.remove(argArray);
    } else {
      sbuf.append("...");
    }
    sbuf.append(']');
  }

  /**
   * All primitive helpers share one shape: brackets around the elements joined by ", ", and "[]"
   * for an empty array; {true, false} gives "[true, false]".
   */
  private static void appendBooleans(StringBuffer sbuf, boolean[] array) {
    sbuf.append('[');
    final int len = array.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(array[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendBytes(StringBuffer sbuf, byte[] array) {
    sbuf.append('[');
    final int len = array.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(array[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  /**
   * Chars are appended as characters, not as numbers: {'a','b'} gives "[a, b]".
   */
  private static void appendChars(StringBuffer sbuf, char[] array) {
    sbuf.append('[');
    final int len = array.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(array[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendShorts(StringBuffer sbuf, short[] array) {
    sbuf.append('[');
    final int len = array.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(array[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendInts(StringBuffer sbuf, int[] array) {
    sbuf.append('[');
    final int len = array.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(array[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendLongs(StringBuffer sbuf, long[] array) {
    sbuf.append('[');
    final int len = array.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(array[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendFloats(StringBuffer sbuf, float[] array) {
    sbuf.append('[');
    final int len = array.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(array[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }

  private static void appendDoubles(StringBuffer sbuf, double[] array) {
    sbuf.append('[');
    final int len = array.length;
    for (int i = 0; i < len; i++) {
      sbuf.append(array[i]);
      if (i != len - 1)
        sbuf.append(", ");
    }
    sbuf.append(']');
  }
}
