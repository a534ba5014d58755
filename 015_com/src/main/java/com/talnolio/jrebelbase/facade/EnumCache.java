/*
 * Caches each enum's constants by name, keyed by the enum's origin class so that all versions of
 * one enum share a map; the weak outer map does not keep classes alive.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.IdentityWeakMap;
import com.talnolio.javarebel.RebelLogger;

import java.util.Map;
import java.util.WeakHashMap;

class EnumCache {
  private static final Map<Class<?>, Map<String, Enum<?>>> enumCache = new WeakHashMap<Class<?>, Map<String, Enum<?>>>();

  static Map<String, Enum<?>> getEnumMap(Class<?> enumClass) {
    // Normalizing first keeps versions of one enum from getting separate maps.
    enumClass = ReloadVersions.getOriginClass(enumClass);

    Map<String, Enum<?>> values = enumCache.get(enumClass);
    if (values == null) {
      values = new IdentityWeakMap<String, Enum<?>>();
      // The map is stored before it is filled. If reading the values fails, it stays cached with
      // whatever was added and is not read again.
      enumCache.put(enumClass, values);

      try {
        for (Enum<?> value : EnumReloadSupport.getEnumValues(enumClass)) {
          values.put(value.name(), value);
        }
      }
      catch (Exception ex) {
        RebelLogger.getInstance("Enum").info("Failed getting initial enum state for " + enumClass, ex);
      }
    }

    return values;
  }
}
