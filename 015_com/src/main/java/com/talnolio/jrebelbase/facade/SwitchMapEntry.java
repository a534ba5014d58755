/*
 * Holds one registered switch lookup: a weakly referenced class plus the name of a static field,
 * or a null name meaning the class's _jr$$rebel_clinit method. reset clears that field to null or
 * re-runs the method. It returns true only once the class has been collected, so the registry can
 * drop the entry.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.RebelLogger;
import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

class SwitchMapEntry {
  /**
   * A weak reference, so this entry alone does not keep the holder class reachable.
   */
  final WeakReference<Class<?>> classRef;
  final String fieldName;

  SwitchMapEntry(Class<?> holder, String fieldName) {
    this.classRef = new WeakReference<Class<?>>(holder);
    this.fieldName = fieldName;
  }

  boolean reset() {
    Class<?> holder = classRef.get();
    if (holder == null) {
      return true;
    }
    RebelLogger.getInstance("Enum").debug("Recreating enum-swich lookup array {}.{}", holder, fieldName);
    if (fieldName != null) {
      try {
        UnsafeFieldSupport.writeField(holder.getDeclaredField(fieldName), null, null);
      } catch (NoSuchFieldException ex) {
        RebelLogger.getInstance("Enum").error("Error resetting SwitchTable field {} in {}, field not found!", fieldName, holder);
      }
    } else {
      try {
        Method clInit = holder.getDeclaredMethod("_jr$$rebel_clinit");
        clInit.setAccessible(true);
        ReflectionForwarder.methodInvokeDirect(clInit, null, null);
      } catch (Exception ex) {
        RebelLogger.getInstance("Enum").error("Error reinitializing SwitchMap class {}!", holder.getName(), ex);
      }
    }
    return false;
  }
}
