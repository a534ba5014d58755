/*
 * Clears the OGNL runtime's reflection caches whenever the reloader reports a class event. The
 * constructor looks up a clearCache method once and registers this handler through WeakUtil. On
 * each event, that method is called if it was found. Otherwise each named static cache field is
 * emptied by reflection. Either way, the set and get method caches are cleared afterwards. Any
 * exception is logged in onClassEvent and does not reach the reloader.
 */
package org.zeroturnaround.javarebel.integration.ognl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * When a reloading occurs, we clear ognl cache.
 */
public class OgnlHandler implements ClassEventListener {

  private final Class ognlRuntimeClass;
  private final Method clearCacheMethod;

  public OgnlHandler(Class ognlRuntimeClass) {
    this.ognlRuntimeClass = ognlRuntimeClass;
    this.clearCacheMethod = getClearCacheMethod(ognlRuntimeClass);
    // Registration is the last step, so both final fields are set before any event can arrive.
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weak(this));
  }

  /**
   * The event type and class are ignored; every event clears the whole cache.
   */
  public void onClassEvent(int eventType, Class klass) {
    try {
      clearOgnlCache();
    } catch (Exception e) {
      LoggerFactory.getInstance().error(e);
    }
  }

  public int priority() {
    return 1000;
  }

  private static Method getClearCacheMethod(Class ognlRuntimeClass) {
    try {
      // Null parameter types select a no-argument method. Any failure, including its absence,
      // returns null and selects the field-by-field path in clearOgnlCache.
      return ognlRuntimeClass.getMethod("clearCache", (Class[]) null);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The field is read with a null receiver, so it must be static; setAccessible allows private
   * fields.
   */
  private Object getStaticFieldValue(String fieldName) throws Exception {
    Field field = ognlRuntimeClass.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field.get(null);
  }

  /**
   * Nulls every bucket of the cache's internal table array in place, keeping its length; a null
   * table is left alone.
   */
  private void clearCacheTable(Object cache) {
    Object[] table = (Object[]) ReflectionUtil.getFieldValue(cache, "table");
    if (table != null) {
      for (int i = 0; i < table.length; i++) {
        table[i] = null;
      }
    }
  }

  private void clearOgnlCache() throws Exception {
    if (clearCacheMethod != null) {
      clearCacheMethod.invoke(null, (Object[]) null);
    } else {
      clearCacheTable(getStaticFieldValue("propertyDescriptorCache"));
      clearCacheTable(getStaticFieldValue("constructorCache"));
      clearCacheTable(getStaticFieldValue("staticMethodCache"));
      clearCacheTable(getStaticFieldValue("instanceMethodCache"));
      clearCacheTable(getStaticFieldValue("invokePermissionCache"));
      clearCacheTable(getStaticFieldValue("fieldCache"));
      // declaredMethods holds an array; entries 0 and 1 are both cleared.
      Object[] caches = (Object[]) getStaticFieldValue("declaredMethods");
      clearCacheTable(caches[0]);
      clearCacheTable(caches[1]);
      List superclasses = (List) getStaticFieldValue("superclasses");
      superclasses.clear();
      Map methodParameterTypesCache = (Map) getStaticFieldValue("methodParameterTypesCache");
      methodParameterTypesCache.clear();
      Map ctorParameterTypesCache = (Map) getStaticFieldValue("ctorParameterTypesCache");
      ctorParameterTypesCache.clear();
    }

    // Runs on both paths. A Map value is cleared directly; otherwise its "cache" Map field is
    // cleared. If a field is missing, NoSuchFieldException ends this step quietly, while other
    // exceptions reach the logger in onClassEvent.
    try {
      Object cacheSetMethod = getStaticFieldValue("cacheSetMethod");
      Object cacheGetMethod = getStaticFieldValue("cacheGetMethod");

      if (cacheSetMethod instanceof Map) {
        ((Map) cacheSetMethod).clear();
        ((Map) cacheGetMethod).clear();

      } else {
        Map methodCacheSetCache = (Map) ReflectionUtil.getFieldValue(cacheSetMethod, "cache");
        methodCacheSetCache.clear();

        Map methodCacheGetCache = (Map) ReflectionUtil.getFieldValue(cacheGetMethod, "cache");
        methodCacheGetCache.clear();
      }
    } catch (NoSuchFieldException e) {
    }
  }
}
