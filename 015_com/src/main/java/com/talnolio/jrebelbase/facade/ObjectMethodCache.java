/*
 * Indexes every method declared on Object by TypeDescriptor.methodKey, built once at class
 * initialization. ReloadFilters uses it to swap VersionedObject methods for their Object
 * counterparts.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.IdentityWeakMap;
import com.talnolio.javarebel.TypeDescriptor;

import java.lang.reflect.Method;
import java.util.Map;

class ObjectMethodCache {
  final static Map<String, Method> objectMethodsByKey;
  static {
    Map<String, Method> map = new IdentityWeakMap<String, Method>();
    for (Method m : Object.class.getDeclaredMethods()) {
      map.put(TypeDescriptor.methodKey(m), m);
    }
    objectMethodsByKey = map;
  }
}
