/*
 * Clears the reflection caches of an OGNL runtime class whenever a class reload event arrives, so
 * that method, field and descriptor lookups made before the reload are not reused. The constructor
 * looks up a public no-argument clearCache method once. It then registers a listener wrapper with
 * the reloader and asks to be told when the runtime class's loader is destroyed, at which point
 * that wrapper is removed. Each event calls clearOgnlCache, which uses clearCache when it exists
 * and otherwise empties the known static cache fields by reflection.
 */
package org.zeroturnaround.javarebel.integration.ognl;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class OgnlHandler implements ClassEventListener {
  /**
   * Kept in a field so that the exact wrapper instance registered in the constructor can be
   * removed again by cdl.
   */
  final ClassEventListener weakCel;

  /**
   * Runs when the loader of the OGNL runtime class is destroyed and stops further reload events
   * from reaching this handler.
   */
  private final ClassLoaderDestructionListener cdl = new ClassLoaderDestructionListener() {
    public void onDestroy(ClassLoader loader) {
      ReloaderFactory.getInstance().removeClassReloadListener(weakCel);
    }
  };

  private final Class<?> ognlRuntimeClass;
  private final Method clearCacheMethod;

  public OgnlHandler(Class<?> ognlRuntimeClass) {
    this.ognlRuntimeClass = ognlRuntimeClass;
    // Resolved before the listener is registered, so the first event already sees the final value.
    this.clearCacheMethod = getClearCacheMethod(ognlRuntimeClass);
    weakCel = WeakUtil.weakCEL(this);
    ReloaderFactory.getInstance().addClassReloadListener(weakCel);
    // Tied to the loader that defined the OGNL runtime class, not to the loader of this handler.
    IntegrationFactory.getInstance().addClassLoaderDestructionListener(ognlRuntimeClass.getClassLoader(), WeakUtil.weakCDL(cdl));
  }

  /**
   * Both the event type and the class are ignored, so every event clears the whole cache.
   * Exceptions are logged rather than passed back to the reloader.
   */
  public void onClassEvent(int eventType, Class<?> clazz) {
    try {
      clearOgnlCache();
    } catch (Exception e) {
      LoggerFactory.getInstance().error(e);
    }
  }

  public int priority() {
    return 1000;
  }

  /**
   * Returns null when no public no-argument clearCache exists, because getMethod throws; that null
   * selects the field-by-field branch in clearOgnlCache.
   */
  private static Method getClearCacheMethod(Class<?> c) {
    try {
      return c.getMethod("clearCache", (Class[])null);
    } catch (Exception e) {
      return null;
    }
  }

  private Object getStaticFieldValue(String fieldName) throws Exception {
    return ReflectionUtil.getFieldValue(ognlRuntimeClass, fieldName);
  }
  
  /**
   * Nulls each slot of the object's "table" array in place, leaving the array and its length as
   * they were; a null table is left untouched.
   */
  private void clearCacheTable(Object cache) {
    Object[] fieldValue = (Object[]) ReflectionUtil.getFieldValue(cache, "table");
    if (fieldValue != null) {
      for (int i = 0; i < fieldValue.length; i++) {
        fieldValue[i] = null;
      }
    }
  }

  private void clearOgnlCache() throws Exception {
    if (clearCacheMethod != null) {
      // The method is invoked as static, so no receiver is passed.
      clearCacheMethod.invoke(null, (Object[])null);
    } else {
      clearCacheTable(getStaticFieldValue("propertyDescriptorCache"));
      clearCacheTable(getStaticFieldValue("constructorCache"));
      clearCacheTable(getStaticFieldValue("staticMethodCache"));
      clearCacheTable(getStaticFieldValue("instanceMethodCache"));
      clearCacheTable(getStaticFieldValue("invokePermissionCache"));
      clearCacheTable(getStaticFieldValue("fieldCache"));
      // The value is expected to be an array whose first two entries are cache objects, each with
      // its own table.
      Object[] declaredMethods = (Object[]) getStaticFieldValue("declaredMethods");
      clearCacheTable(declaredMethods[0]);
      clearCacheTable(declaredMethods[1]);
      ((List<?>)getStaticFieldValue("superclasses")).clear();
      ((Map<?,?>)getStaticFieldValue("methodParameterTypesCache")).clear();
      ((Map<?,?>)getStaticFieldValue("ctorParameterTypesCache")).clear();
    }
    
    // This step runs after either branch, even when clearCache was called.
    try {
      final Object cacheSetMethodValue = getStaticFieldValue("cacheSetMethod");
      final Object cacheGetMethodValue = getStaticFieldValue("cacheGetMethod");
      
      // Only cacheSetMethod is tested, and cacheGetMethod is assumed to have the same shape. It is
      // either a Map that is cleared directly, or an object whose "cache" field holds the Map.
      if (cacheSetMethodValue instanceof Map) {
        ((Map<?,?>)cacheSetMethodValue).clear();
        ((Map<?,?>)cacheGetMethodValue).clear();
      } else {
        ((Map<?,?>)ReflectionUtil.getFieldValue(cacheSetMethodValue, "cache")).clear();
        ((Map<?,?>)ReflectionUtil.getFieldValue(cacheGetMethodValue, "cache")).clear();
      }
    } catch (NoSuchFieldException e) {
      // fields not present in this OGNL version, just skip
    }
  }

}
