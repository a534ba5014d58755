/*
 * Fetches ThreadInfo with the full stack, filters it through StackTraceFilter, and cuts it to
 * maxDepth by writing the stack field of ThreadInfo reflectively. When that step fails for any
 * reason, the MXBean is asked again with maxDepth, giving a limited but unfiltered trace.
 */
package com.talnolio.javarebel;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;

public class ThreadInfoHelper {
  
  public static ThreadInfo getThreadInfo(ThreadMXBean threadMXBean, long id, int maxDepth) {
    // Integer.MAX_VALUE requests the whole stack, so filtering runs before truncation.
    ThreadInfo ti = threadMXBean.getThreadInfo(id, Integer.MAX_VALUE);
    try {
      ti = truncateStackTrace(ti, maxDepth);
    } catch (IllegalArgumentException e) {
      ti = threadMXBean.getThreadInfo(id, maxDepth);
    }
    return ti;
  }
  
  public static ThreadInfo[] getThreadInfos(ThreadMXBean threadMXBean, long[] id, int maxDepth) {
    ThreadInfo[] tis = threadMXBean.getThreadInfo(id, Integer.MAX_VALUE);
    for (int i = 0; i < tis.length; i++) {
      try {
        tis[i] = truncateStackTrace(tis[i], maxDepth);
      } catch (IllegalArgumentException e) {
        // A null entry, as for a thread that is gone, throws inside truncateStackTrace. The retry
        // then stores whatever the MXBean returns for that id.
        tis[i] = threadMXBean.getThreadInfo(id[i], maxDepth);
      }
    }
    return tis;
  }
  
  private static ThreadInfo truncateStackTrace(ThreadInfo threadInfo, int maxDepth) throws IllegalArgumentException {
    try {
      StackTraceElement[] ste = threadInfo.getStackTrace();
      if (ste == null || ste.length == 0) {
        return threadInfo;
      }
      ste = StackTraceFilter.filterStackTrace(ste);
      // Example: 10 filtered frames with maxDepth 4 keep the first 4, while with maxDepth 20 all
      // 10 are kept.
      StackTraceElement[] newSte = new StackTraceElement[Math.min(maxDepth, ste.length)];
      System.arraycopy(ste, 0, newSte, 0, Math.min(maxDepth, newSte.length));
      String fieldName = "stackTrace";
      // IBM VMs name the field "stackTraces"; other VMs name it "stackTrace".
      if (ReloadableClassVisitor.IBM_VM) {
        fieldName = "stackTraces";
      }
      Field field = threadInfo.getClass().getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(threadInfo, newSte);
      return threadInfo;
    } catch (Throwable e) {
      throw new IllegalArgumentException();
    }
  }
}
