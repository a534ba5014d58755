/*
 * Session factory that can be wrapped around a given builder.
 */
package org.zeroturnaround.javarebel.hibernate;

public interface JrWrappableSessionFactory {
  Object wrap(WatchableBuilder builder);
}
