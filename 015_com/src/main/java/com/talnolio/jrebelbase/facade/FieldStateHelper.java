/*
 * Static helpers that move field state between versions of reloaded objects. Reads, writes and
 * checks delegate to StateTransferGetter and StateTransferSetter, while the boolean-array helpers
 * build, test and reset per-class state flags. resetStateArrays walks an object's class chain and
 * gives each class's _jr$stt field a fresh array sized from that class's MethodTable.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.MethodTable;
import com.talnolio.javarebel.StateTransferGetter;
import com.talnolio.javarebel.StateTransferSetter;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;
import com.talnolio.reload.ModuleRegistry;

import java.lang.reflect.Field;
import java.util.Arrays;

public class FieldStateHelper {

  public static Object fieldReadFallback(VersionedObject target, Class<?> declaringClass, int localFieldId, Class<?> fieldClass) throws Exception {
    // The declaring class is passed both as a Class and as its unversioned name in interned slash
    // form, so a.b.C becomes a/b/C.
    return StateTransferGetter.transferGet(target, declaringClass, ModuleRegistry.getUnversionedName(declaringClass).replace('.', '/').intern(), localFieldId, fieldClass);
  }

  public static void instanceFieldPut(VersionedObject target, String targetClassName, Class<?> declClass, int fieldId, Object value) {
    StateTransferSetter.putInstanceField(target, targetClassName, declClass, fieldId, value);
  }

  public static boolean isFieldInitNeeded(Class<?> srcClass, VersionedObject target, String className, int fieldId, Class<?> fieldType) {
    return StateTransferGetter.canSkipTransfer(srcClass, target, className, fieldId, fieldType);
  }

  /**
   * Returns true at the first set flag, so an empty array yields false.
   */
  public static boolean hasAnyState(boolean[] arr) {
    for (boolean i : arr) {
      if (i) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns false at the first cleared flag, so an empty array yields true.
   */
  public static boolean hasAllState(boolean[] arr) {
    for (boolean i : arr) {
      if (!i) {
        return false;
      }
    }
    return true;
  }


  public static boolean[] initStateArray(int length, boolean initialValue) {
    boolean[] arr = new boolean[length];
    // A new boolean array already holds only false, so a fill is needed only when the initial
    // value is true.
    if (initialValue) {
      Arrays.fill(arr, true);
    }
    return arr;
  }


  public static void resetStateArrays(VersionedObject obj, boolean initialValue) {
    Class<?> clazz = obj.getClass();
    // The walk stops at Object, at a class with no MethodTable, or at the first class that lacks
    // _jr$stt or whose write throws. Superclasses above that point keep their old arrays.
    while (clazz != Object.class) {
      try {
        MethodTable tbl = MethodTable.forClass(clazz);
        if (tbl == null) {
          break;
        }
        Field f = clazz.getDeclaredField("_jr$stt");
        // Each class gets its own array, and its length is that class's method count.
        UnsafeFieldSupport.writeField(f, obj, initStateArray(tbl.methodCount(), initialValue));
      } catch (Exception e) {
        break;
      }
      clazz = clazz.getSuperclass();
    }
  }

  public static Object forceStateMigrate(Object instResult, boolean someState) {
    return StateTransferSetter.syncToCurrent(instResult, someState);
  }


  public static Object reflectiveSetClearState(Class<?> clazz, VersionedObject instance, Object value, int fId, boolean clearFallbackDone, boolean[] state) {
    return StateTransferSetter.exchangeField(clazz, instance, value, fId, clearFallbackDone, state);
  }
}
