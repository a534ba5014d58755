/*
 * Holds the static hooks that injected bytecode calls: each registers a core-priority reload
 * listener with ReloaderFactory that removes the changed class from a given map. Every call adds a
 * new listener that keeps a reference to its map. The event type is ignored, so any class event
 * clears that class's entry. The methods differ only in locking: on the owning Class, on the map
 * itself, or no lock.
 */
package org.zeroturnaround.javarebel.integration.glassfish.corba;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class GlassfishCorbaUtil {

  public static void clearCopier(final Class<?> clazz, final Map<Class<?>, Object> map) {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      public int priority() {
        return PRIORITY_CORE;
      }

      public void onClassEvent(int eventType, Class changedClass) {
        // The lock is the Class passed in rather than the map.
        synchronized (clazz) {
          map.remove(changedClass);
        }
      }
    });
  }

  public static void clearCopierFactory(final Map<Class<?>, Object> map) {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      public int priority() {
        return PRIORITY_CORE;
      }

      public void onClassEvent(int eventType, Class changedClass) {
        map.remove(changedClass);
      }
    });
  }

  public static void clearObjectStreamClass(final Map<Class<?>, Object> map) {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      public int priority() {
        return PRIORITY_CORE;
      }

      public void onClassEvent(int eventType, Class changedClass) {
        synchronized (map) {
          map.remove(changedClass);
        }
      }
    });
  }

  public static void clearClassInfoCache(final Map<Class<?>, Object> map) {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      public int priority() {
        return PRIORITY_CORE;
      }

      public void onClassEvent(int eventType, Class changedClass) {
        synchronized (map) {
          map.remove(changedClass);
        }
      }
    });
  }

}
