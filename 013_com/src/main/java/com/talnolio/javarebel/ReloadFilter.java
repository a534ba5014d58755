/*
 * Declares a single boolean accept check taking a class info, connection, exception, instance
 * count and thread flag.
 */
package com.talnolio.javarebel;

public interface ReloadFilter {
  public boolean accept(ClassInfo classInfo,
                        HttpConnection connection,
                        RebelException rebelException,
                        int numAffectedInstances,
                        boolean activeThreads);
}
