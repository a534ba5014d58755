/*
 * A class event listener that, on every event except a load, flushes JDK bean introspection caches
 * so that data for a changed class is rebuilt. The static fields resolve JDK-internal fields,
 * objects and methods reflectively at class initialization, and each is null when this JDK lacks
 * it. flushCaches skips any step whose handles are null. onClassEvent calls
 * Introspector.flushCaches, then runs flushCaches without the security manager to clear app
 * contexts, thread-group bean info caches, the ClassInfo cache, enum caches under the legacy
 * agent, and the class's StandardBeanInfo entry.
 */
package org.zeroturnaround.javarebel.integration;

import com.talnolio.javarebel.Opcodes;

import java.beans.Introspector;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.MiscIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

/**
 * Cleans various Java caches
 */
public class IntegrationClassEventListener implements ClassEventListener {

  /**
   * Each handle here is resolved once, when the class initializes, and stays null if its class or
   * member is absent. Only getStaticObject also logs whether it found its target.
   */
  private static final Field standardBeanInfoCache =
          getClassField("java.beans.StandardBeanInfo", "methodDescCache");

  // Sun specific objects
  private static final Object introspectorCacheKey =
          getStaticObject("java.beans.Introspector", "BEANINFO_CACHE");
  private static final Field appContextMap =
          getClassField("com.sun.beans.AppContext", "map");
  private static final Object appContextContexts =
          getStaticObject("com.sun.beans.AppContext", "contexts");
  private static final Object threadGroupContextContexts =
          getStaticObject("java.beans.ThreadGroupContext", "contexts");
  private static final Method threadGroupContextClearBeanInfoCache =
          getClassMethod("java.beans.ThreadGroupContext", "clearBeanInfoCache");

  /**
   * Resolved in the constructor after the two classes are made accessible. Each is null when its
   * lookup fails.
   */
  private final Object classInfoCache;
  private final Method classInfoClearCache;
  
  public IntegrationClassEventListener() {
    // A ClassNotFoundException for ClassInfo skips opening Cache here. The lookups below still run
    // and yield null when they fail.
    try {
      MiscIntegrationFactory.getInstance().makeClassAccessible(Class.forName("com.sun.beans.introspect.ClassInfo"), IntegrationClassEventListener.class);
      MiscIntegrationFactory.getInstance().makeClassAccessible(Class.forName("com.sun.beans.util.Cache"), IntegrationClassEventListener.class);
    } catch (ClassNotFoundException e) {
      //All clear- we do not use this class on this JDK
    }
    classInfoCache = getStaticObject("com.sun.beans.introspect.ClassInfo", "CACHE");
    classInfoClearCache = getClassMethod("com.sun.beans.util.Cache", "clear");
  }

  // ClassEventListener implementation
  public void onClassEvent(int eventType, final Class clazz) {
    // Load events return at once. Any other event type leads to a full flush.
    if (eventType == EVENT_LOADED) return;
    // Clear Java's internal weak caches
    Introspector.flushCaches();

    // The reflective clearing runs inside SecurityController.doWithoutSecurityManager rather than
    // directly under the current security manager.
    SecurityController.doWithoutSecurityManager(new PrivilegedAction() {
      public Object run() {
        flushCaches(clazz);
        return null;
      }
    });
  }

  private void flushCaches(Class clazz) {
    // clear sun's internal weak cache
    if(appContextContexts != null) {
      clearAppContexts();
    }

    // clear sun's internal bean info cache in thread groups
    if(threadGroupContextContexts != null && threadGroupContextClearBeanInfoCache != null) {
      clearThreadGroupContexts();
    }

    if(classInfoCache != null && classInfoClearCache != null) {
      clearClassInfoCache();
    }

    // Force enum caches to repopulate with a hack (0x4000 is the enum modifier bit)
    if (MiscIntegrationFactory.getInstance().isLegacyAgent()) {
      // Applies only to enum classes and only under the legacy agent. Other classes keep their
      // cached constants.
      if ((clazz.getModifiers() & Opcodes.ACC_ENUM) != 0) {
        clearEnumCaches(clazz);
      }
    }

    // clear cached method descriptors out of StandardBeanInfo
    if(standardBeanInfoCache != null) {
      clearStandardBeanInfoCache(clazz);
    }
  }

  // knows super-secret Sun internals
  private void clearAppContexts() {
    try {
      // Synchronizes on the Introspector cache key object while every app context's map is
      // cleared. An exception on any context abandons the remaining ones and is logged at info
      // level.
      synchronized(introspectorCacheKey) {
        for (Object appContext : getValues(appContextContexts)) {
          Map map = (Map) appContextMap.get(appContext);
          map.clear();
        }
      }
    }
    catch (Exception e) {
      LoggerFactory.getLogger("Introspector").info("Could not clear cache: " + e.getMessage(), e);
    }
  }

  // knows super-secret Sun internals
  private void clearThreadGroupContexts() {
    try {
      // Calls clearBeanInfoCache on each thread group context. An exception stops the loop and is
      // logged at info level.
      for (Object threadGroupContext : getValues(threadGroupContextContexts)) {
        threadGroupContextClearBeanInfoCache.invoke(threadGroupContext);
      }
    }
    catch (Exception e) {
      LoggerFactory.getLogger("Introspector").info("Could not clear cache: " + e.getMessage(), e);
    }
  }
  
  private void clearClassInfoCache() {
    try {
      classInfoClearCache.invoke(classInfoCache);
    }
    catch (Exception e) {
      LoggerFactory.getLogger("Introspector").info("Could not clear cache: " + e.getMessage(), e);
    }
  }

  // knows super-secret Sun internals
  private Collection getValues(Object map) throws Exception {
    // A java.util.Map is used directly, and otherwise a weak identity map that LegacyMapUtil can
    // read. Anything else throws, which the callers catch and log.
    if (map instanceof Map) {
      return ((Map) map).values();
    } else if (LegacyMapUtil.isSupported(map)) {
      return LegacyMapUtil.getValuesAsList(map);
    } else {
      throw new IllegalArgumentException(map.getClass().getName() + " not supported");
    }
  }

  // resets the private enum caches of java.lang.Class via reflection
  private void clearEnumCaches(Class clazz) {
    try {
      // There are two independent attempts with different field names, and each fails silently.
      // Whichever fields exist on this JDK are set to null, and a field nulled before a later
      // lookup fails stays null.
      Field f = Class.class.getDeclaredField("enumConstantDirectory");
      f.setAccessible(true);
      f.set(clazz, null);
      f = Class.class.getDeclaredField("enumConstants");
      f.setAccessible(true);
      f.set(clazz, null);
    }
    catch (Exception e) {
      // ignore
    }
    try {
      Field f = Class.class.getDeclaredField("_cachedEnumConstantDirectory");
      f.setAccessible(true);
      f.set(clazz, null);
      f = Class.class.getDeclaredField("_cachedEnumConstants");
      f.setAccessible(true);
      f.set(clazz, null);
    }
    catch (Exception e) {
      // ignore
    }
  }

  private void clearStandardBeanInfoCache(Class clazz) {
    try {
      // The cache is a static field, so it is read with a null receiver. Only the changed class's
      // entry is removed, and a missing or non-Map value is ignored.
      Object descCache = standardBeanInfoCache.get(null);
      Map map = (Map) descCache;
      map.remove(clazz);
    }
    catch (Exception e) {
      // ignore
    }
  }

  // ClassEventListener implementation
  public int priority() {
    return 1011000;
  }
  
  /**
   * Returns the static value, or null on any failure. Unlike the two lookups below, it logs at
   * info level whether the value was found.
   */
  private static Object getStaticObject(final String className, final String field) {
    Object fieldObj = null;
    try {
      Class clazz = Class.forName(className);
      MiscIntegrationFactory.getInstance().makeClassAccessible(clazz, IntegrationClassEventListener.class);
      Field f = clazz.getDeclaredField(field);
      f.setAccessible(true);
      fieldObj = f.get(null);
    } catch (Exception e) {
      // ignore
    }
    LoggerFactory.getLogger("Introspector").info("Did we find "+ className +"." + field + ": " + (fieldObj != null));
    return fieldObj;
  }

  /**
   * Returns the accessible declared field, or null if the class lookup, field lookup or access
   * change fails.
   */
  private static Field getClassField(final String className, final String field) {
    try {
      Class clazz = Class.forName(className);
      MiscIntegrationFactory.getInstance().makeClassAccessible(clazz, IntegrationClassEventListener.class);
      Field fieldObj = clazz.getDeclaredField(field);
      fieldObj.setAccessible(true);
      return fieldObj;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Looks up only a no-argument declared method and returns null on any failure.
   */
  private static Method getClassMethod(final String className, final String methodName) {
    try {
      Class clazz = Class.forName(className);
      MiscIntegrationFactory.getInstance().makeClassAccessible(clazz, IntegrationClassEventListener.class);
      Method method = clazz.getDeclaredMethod(methodName);
      method.setAccessible(true);
      return method;
    } catch (Exception e) {
      return null;
    }
  }

  static class LegacyMapUtil {
    private static final Field weakIdentityTable;
    private static final Field weakIdentityEntryValue;
    private static final Field weakIdentityEntryNext;

    static {
      // The com.sun.beans location is tried first, and java.beans only when its table field is
      // missing. value and next always come from the same location as table.
      Field table = getClassField("com.sun.beans.WeakIdentityMap", "table");
      Field value = getClassField("com.sun.beans.WeakIdentityMap$Entry", "value");
      Field next = getClassField("com.sun.beans.WeakIdentityMap$Entry", "next");
      if (table == null) {
        table = getClassField("java.beans.WeakIdentityMap", "table");
        value = getClassField("java.beans.WeakIdentityMap$Entry", "value");
        next = getClassField("java.beans.WeakIdentityMap$Entry", "next");
      }
      weakIdentityTable = table;
      weakIdentityEntryValue = value;
      weakIdentityEntryNext = next;
    }

    private LegacyMapUtil() {}

    public static List getValuesAsList(Object map) throws Exception {
      List result = new LinkedList();
      // The table is an array of bucket heads, and each chain is followed through next until null.
      // Example: buckets [e1->e2, null, e3] yield the values of e1, e2 and e3 in that order.
      for (Object entry : (Object[]) weakIdentityTable.get(map)) {
        while (entry != null) {
          result.add(weakIdentityEntryValue.get(entry));
          entry = weakIdentityEntryNext.get(entry);
        }
      }
      return result;
    }

    public static boolean isSupported(Object map) {
      try {
        // True only when the table field resolved and this object holds a non-null table. Any
        // reflective error, such as an object of another type, yields false.
        return weakIdentityTable != null && weakIdentityTable.get(map) != null;
      }
      catch (Exception e) {
        return false;
      }
    }

  }
}
