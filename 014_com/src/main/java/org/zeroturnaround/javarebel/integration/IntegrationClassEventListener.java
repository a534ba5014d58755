/*
 * Reacts to class events by clearing JavaBeans introspection caches and resetting the cached enum
 * constants of enum classes. A static initializer looks up private JDK fields and methods by
 * reflection for several known cache layouts, and each lookup yields null when its class or member
 * is absent. onClassEvent always calls Introspector.flushCaches(). It then clears whichever layout
 * was found, either AppContext-based or ThreadGroupContext-based, and finally drops the class from
 * the StandardBeanInfo method cache.
 */
package org.zeroturnaround.javarebel.integration;

import java.beans.Introspector;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Clears JavaBeans introspection caches and enum constant caches after a class event.
 * 
 *
 */
public class IntegrationClassEventListener implements ClassEventListener {

  /**
   * Any of these handles may be null. Each is resolved once in the static block and shared by all
   * instances and calls.
   */
  private static final Field standardBeanInfoCache;
  private static final Object introspectorCacheKey;
  private static final Field appContextMap;
  private static final Object appContextContexts;
  private static final Field weakIdentityTable;
  private static final Object threadGroupContextContexts;
  private static final Method threadGroupContextClearBeanInfoCache;
  private static final Field weakIdentityEntryValue;
  private static final Field weakIdentityEntryNext;

  static {
    standardBeanInfoCache         = getClassField("java.beans.StandardBeanInfo",    "methodDescCache");

    introspectorCacheKey  = getStaticObject("java.beans.Introspector",              "BEANINFO_CACHE");

    appContextMap         = getClassField("com.sun.beans.AppContext",               "map");
    appContextContexts    = getStaticObject("com.sun.beans.AppContext",             "contexts");

    // The WeakIdentityMap internals are tried first under com.sun.beans and then under java.beans.
    // Only the table field decides which package is used, and value and next are always read from
    // that same package.
    Field table = getClassField("com.sun.beans.WeakIdentityMap",                    "table");
    Field value = getClassField("com.sun.beans.WeakIdentityMap$Entry",              "value");
    Field next  = getClassField("com.sun.beans.WeakIdentityMap$Entry",              "next");

    if (table == null) {
      table = getClassField("java.beans.WeakIdentityMap",                           "table");
      value = getClassField("java.beans.WeakIdentityMap$Entry",                     "value");
      next  = getClassField("java.beans.WeakIdentityMap$Entry",                     "next");
    }

    weakIdentityTable             = table;
    weakIdentityEntryValue        = value;
    weakIdentityEntryNext         = next;

    threadGroupContextContexts            = getStaticObject("java.beans.ThreadGroupContext",  "contexts");
    threadGroupContextClearBeanInfoCache  = getClassMethod("java.beans.ThreadGroupContext",   "clearBeanInfoCache");
  }

  @SuppressWarnings("unchecked")
  public void onClassEvent(int eventType, Class klass) {

    // Event type 0 needs no cache clearing
    if (eventType == 0)
      return;
    
    Introspector.flushCaches();

    // Bean info caches kept per AppContext
    if (appContextContexts != null && weakIdentityTable != null) {
      try {
        
        // Synchronizes on the object read from Introspector's BEANINFO_CACHE field while the table
        // is walked.
        synchronized(introspectorCacheKey) {
          
          // The table is an array of hash buckets. Each bucket is a chain followed through the
          // entry's next field until null, and each entry's value is an AppContext whose map is
          // emptied.
          Object[] map = (Object[]) weakIdentityTable.get(appContextContexts);

          for (int i = 0; i < map.length; i++) {
            Object entry = map[i];
            while (entry != null) {
              Object appContext = weakIdentityEntryValue.get(entry);
              Map contextMap = (Map) appContextMap.get(appContext);
              contextMap.clear();
              
              entry = weakIdentityEntryNext.get(entry);
            }
          }
        }
      } catch (Exception e) {
        // A reflection or cast failure stops this clearing step and is only logged; the enum and
        // StandardBeanInfo steps below still run.
        LoggerFactory.getLogger("Introspector").info("Could not clear cache: " + e.getMessage(), e);
      }
      
    // Bean info caches kept per ThreadGroupContext
    } else if (threadGroupContextContexts != null && threadGroupContextClearBeanInfoCache != null) {

      try {
        // The contexts object is either a Map whose values are the contexts, or a table walked
        // bucket by bucket as above. clearBeanInfoCache is invoked on each context with no
        // arguments.
        if (threadGroupContextContexts instanceof Map) {
          Collection<Object> con = ((Map) (threadGroupContextContexts)).values();
          for (Object o: con) {
            threadGroupContextClearBeanInfoCache.invoke(o, (Object[]) null);
          }
        } else {
          Object[] map = (Object[]) weakIdentityTable.get(threadGroupContextContexts);

          for (int i = 0; i < map.length; i++) {
            Object entry = map[i];
            while (entry != null) {
              Object threadGroupContext = weakIdentityEntryValue.get(entry);
              threadGroupContextClearBeanInfoCache.invoke(threadGroupContext, (Object[]) null);
              
              entry = weakIdentityEntryNext.get(entry);
            }
          }
        }
        
      } catch (Exception e) {
        LoggerFactory.getLogger("Introspector").info("Could not clear cache: " + e.getMessage(), e);
      }
    } 

    // 0x4000 is the enum modifier flag
    if ((klass.getModifiers() & 0x4000) != 0) {
      try {
        // Two pairs of private Class field names are tried, and the try blocks are independent, so
        // a missing first pair does not skip the second. Once nulled, these caches are rebuilt on
        // the next use, for example by getEnumConstants or Enum.valueOf.
        Field fieldDirectory = Class.class.getDeclaredField("enumConstantDirectory");
        fieldDirectory.setAccessible(true);
        fieldDirectory.set(klass, null);
        
        Field fieldEnums = Class.class.getDeclaredField("enumConstants");
        fieldEnums.setAccessible(true);
        fieldEnums.set(klass, null);
      } catch (NoSuchFieldException e) {
      } catch (IllegalAccessException e) {
      } catch (SecurityException e) {
      }
      try {
        Field fieldCachedDirectory = Class.class.getDeclaredField("_cachedEnumConstantDirectory");
        fieldCachedDirectory.setAccessible(true);
        fieldCachedDirectory.set(klass, null);
        
        Field fieldCachedEnums = Class.class.getDeclaredField("_cachedEnumConstants");
        fieldCachedEnums.setAccessible(true);
        fieldCachedEnums.set(klass, null);
      } catch (NoSuchFieldException e) {
      } catch (IllegalAccessException e) {
      } catch (SecurityException e) {
      }
    }

    // Removes this class's entry from the static methodDescCache map of StandardBeanInfo. The
    // remove method is looked up on Map and invoked reflectively, and any failure is ignored.
    try {
      if (standardBeanInfoCache != null)
        Map.class.getDeclaredMethod("remove", Object.class).invoke(standardBeanInfoCache.get(null), klass);
    } catch (SecurityException e) {
    } catch (NoSuchMethodException e) {
    } catch (IllegalArgumentException e) {
    } catch (IllegalAccessException e) {
    } catch (InvocationTargetException e) {
    }

  }

  /**
   * A fixed ordering value reported to the event dispatcher.
   */
  public int priority() {
    return 1011000;
  }
  
  /**
   * Reads a static field's current value and returns null if the class, field or access is
   * unavailable. It logs at info level whether a value was found.
   */
  private static Object getStaticObject(String className, String fieldName) {
    Object res = null;
    try {
      Field f = Class.forName(className).getDeclaredField(fieldName);
      f.setAccessible(true);
      res = f.get(null);
    } catch (ClassNotFoundException e) {
      // not available on this JVM
    } catch (SecurityException e) {
      // not available on this JVM
    } catch (NoSuchFieldException e) {
      // not available on this JVM
    } catch (IllegalArgumentException e) {
      // not available on this JVM
    } catch (IllegalAccessException e) {
      // not available on this JVM
    }
    LoggerFactory.getLogger("Introspector").info("Did we find " + className + "." + fieldName + ": " + (res != null));
    return res;
  }

  /**
   * Returns an accessible Field handle without reading it, or null when the class or field does
   * not exist on this JVM.
   */
  private static Field getClassField(String className, String fieldName) {
    try {
      Field f = Class.forName(className).getDeclaredField(fieldName);
      f.setAccessible(true);
      return f;
    } catch (ClassNotFoundException e) {
      // not available on this JVM
    } catch (SecurityException e) {
      // not available on this JVM
    } catch (NoSuchFieldException e) {
      // not available on this JVM
    }
    return null;
  }

  /**
   * Looks up a declared no-argument method by name and makes it accessible, or returns null.
   */
  private static Method getClassMethod(String className, String methodName) {
    try {
      Method m = Class.forName(className).getDeclaredMethod(methodName);
      m.setAccessible(true);
      return m;
    } catch (ClassNotFoundException e) {
      // not available on this JVM
    } catch (SecurityException e) {
      // not available on this JVM
    } catch (NoSuchMethodException e) {
      // not available on this JVM
    }
    return null;
  }

}
