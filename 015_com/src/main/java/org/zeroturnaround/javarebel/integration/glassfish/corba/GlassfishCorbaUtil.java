/*
 * Provides runtime helpers called from the injected static initializers and constructors. Each
 * helper registers with ReloaderFactory a listener that removes a reloaded class's key from the
 * given map. All four entry points do the same thing and differ only in name, so each one adds a
 * new listener per call.
 */
package org.zeroturnaround.javarebel.integration.glassfish.corba;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class GlassfishCorbaUtil {

  public static void clearCopier(Class<?> clazz, Map<Class<?>, ?> map) {
        ReloaderFactory.getInstance().addClassReloadListener(new RemoveClassFromMap(map));
    }
    public static void clearCopierFactory(Map<Class<?>, ?> map) {
        ReloaderFactory.getInstance().addClassReloadListener(new RemoveClassFromMap(map));
    }
    public static void clearObjectStreamClass(Map<Class<?>, ?> map) {
        ReloaderFactory.getInstance().addClassReloadListener(new RemoveClassFromMap(map));
    }
    public static void clearClassInfoCache(Map<Class<?>, ?> map) {
        ReloaderFactory.getInstance().addClassReloadListener(new RemoveClassFromMap(map));
    }

    /**
     * Keeps one map and removes the reported class from it on every class event, whatever the
     * event type.
     */
    static class RemoveClassFromMap implements ClassEventListener {

        private final Map<Class<?>, ?> map;

        RemoveClassFromMap(Map<Class<?>, ?> map) {
            this.map = map;
        }

        public int priority() {
            return 1000000;
        }

      public void onClassEvent(int eventType, Class<?> klass) {
            // Locking on the map itself serializes the removal with any other code that
            // synchronizes on that same map.
            synchronized (this.map) {
                // Removal is keyed by the Class object, and a class that has no entry leaves the
                // map unchanged.
                map.remove(klass);
            }
        }
    }

}
