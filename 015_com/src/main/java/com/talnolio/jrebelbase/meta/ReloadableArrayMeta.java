/*
 * Meta for an array whose element class is reloadable. It records the array of the element's
 * origin class. On demand it rebuilds the array type from the element's current version, caching
 * the array/element pair in a volatile field.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.reload.MarkerContext;

import java.lang.reflect.Array;

public class ReloadableArrayMeta extends ClassMeta {
  private final Class<?> originArrayClass;
  private final int dimensions;
  private volatile ArrayTypePair cache;
  ReloadableArrayMeta(Class<?> type, MarkerContext reloadInfo, Class<?> baseClass, int dimensions) {
    super(type, reloadInfo);
    this.dimensions = dimensions;
    Class<?> originClass = VersionFacade.getOriginClass(baseClass);
    // If the element class is its own origin, the array class itself serves as the origin array.
    this.originArrayClass = originClass == baseClass ? type : arrayOf(originClass);
    this.cache = new ArrayTypePair(type, baseClass);
  }

  private Class<?> arrayOf(Class<?> c) {
    // Creating a zero-length array with dimensions levels yields the wanted array class, e.g.
    // dimensions 2 over Foo gives Foo[][].
    return Array.newInstance(c, new int[dimensions]).getClass();
  }

  @Override
  public Class<?> getRuntimeClass() {
    return originArrayClass;
  }

  @Override
  public Class<?> getLatestClass() {
    // The pair is rebuilt only when the cached element class has been reloaded. The new pair
    // replaces the cache as a whole, so a reader sees a matching array and element.
    if (VmAccess.isReloaded(cache.componentType)) {
      Class<?> currentClass = VersionFacade.getCurrentClass(cache.componentType);
      Class<?> c = arrayOf(currentClass);
      cache = new ArrayTypePair(c, currentClass);
    }
    return cache.arrayType;
  }
}
