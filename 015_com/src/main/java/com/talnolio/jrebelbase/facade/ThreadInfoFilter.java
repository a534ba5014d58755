package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.EnvironmentCheck;
import com.talnolio.javarebel.StackTraceFilter;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;

public class ThreadInfoFilter {

  /**
   * Fetches full-depth stacks and trims after filtering, so maxDepth counts the frames that remain
   * after filtering.
   */
  public static ThreadInfo getThreadInfo(ThreadMXBean bean, long id, int maxDepth) {
    ThreadInfo threadInfo = bean.getThreadInfo(id, Integer.MAX_VALUE);
    try {
      return trimStackTrace(threadInfo, maxDepth);
    }
    catch (IllegalArgumentException ex) {
      // reflection ops failed, fall back to the original call
      return bean.getThreadInfo(id, maxDepth);
    }
  }

  public static ThreadInfo[] getThreadInfos(ThreadMXBean bean, long[] ids, int maxDepth) {
    ThreadInfo[] result = bean.getThreadInfo(ids, Integer.MAX_VALUE);
    // Each entry falls back on its own. A failed entry is fetched again with maxDepth, without
    // filtering.
    for (int i = 0; i < result.length; i++) {
      try {
        result[i] = trimStackTrace(result[i], maxDepth);
      }
      catch (IllegalArgumentException ex) {
        // reflection ops failed, fall back to the original call
        result[i] = bean.getThreadInfo(ids[i], maxDepth);
      }
    }

    return result;
  }

  private static ThreadInfo trimStackTrace(ThreadInfo info, int maxDepth) throws IllegalArgumentException {
    try {
      StackTraceElement[] stackTrace = info.getStackTrace();
      if (stackTrace == null || stackTrace.length == 0) {
        return info;
      }
      StackTraceElement[] filtered = StackTraceFilter.filterStackTrace(stackTrace);
      // Keep at most maxDepth of the frames that remain after filtering.
      StackTraceElement[] trimmed = new StackTraceElement[Math.min(maxDepth, filtered.length)];
      System.arraycopy(filtered, 0, trimmed, 0, Math.min(maxDepth, trimmed.length));

      // replace the stack trace field through reflection
      String fieldName = "stackTrace";
      // The IBM class library names the field stackTraces.
      if (EnvironmentCheck.isIbmOrOpenJ9()) {
        fieldName = "stackTraces";
      }
      Field field = info.getClass().getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(info, trimmed);
    }
    catch (Throwable ex) {
      // Any failure, including a missing field or denied access, becomes IllegalArgumentException,
      // which both callers catch.
      throw new IllegalArgumentException();
    }

    return info;
  }

}
