/*
 * Forwards static field reads and writes from an original class to its current version through
 * shadow accessor methods, and moves static values between class aliases. Each field has a
 * companion boolean static field named by FieldShadowAccessors.shadowGetterNameFor.
 * findAndUpdateStaticState copies the value from an alias whose flag is false, then sets that
 * alias's flag true and origClass's flag false; clearStaticState sets the flag true in every
 * alias. Fields are found by walking superclasses, and many failures are caught and turned into
 * the no-forwarding marker, false or null.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

import java.util.ArrayList;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StaticFieldAccess {

  private static final RebelLogger log = RebelLogger.getInstance("Core");

  /**
   * Maps each primitive class to its wrapper and each wrapper back, so an int entry makes
   * wrapperOf(int.class) give Integer.class and wrapperOf(Integer.class) give int.class.
   */
  private static final HashMap<Class<?>, Class<?>> wrapperMap = new HashMap<Class<?>, Class<?>>();

  static {
    for (PrimitiveWrapper pw : PrimitiveWrapper.values()) {
      wrapperMap.put(pw.primitiveClass, pw.wrapperClass);
      wrapperMap.put(pw.wrapperClass, pw.primitiveClass);
    }
  }

  private static Class<?> wrapperOf(Class<?> primitive) {
    return wrapperMap.get(primitive);
  }

  /**
   * Tries clazz and then each superclass; when even Object lacks the name, its
   * NoSuchFieldException is rethrown.
   */
  private static Field findDeclaredField(Class<?> clazz, String name) throws NoSuchFieldException {
    try {
      return clazz.getDeclaredField(name);
    } catch (NoSuchFieldException e) {
      if (clazz == Object.class) {
        throw e;
      }
      return findDeclaredField(clazz.getSuperclass(), name);
    }
  }

  /** Static getter method for user code & instrumentation. */
  public static Object getStaticValue(Class<?> origClass, String fieldName) {
    try {
      // A missing current class gives the no-forwarding marker, as do a missing getter and any
      // exception.
      Class<?> curClass = VersionUtils.getCurrentClass(origClass);
      if (curClass == null) {
        return ReflectionForwarder.getNoForwardingObject();
      }
      String getterName = FieldShadowAccessors.shadowAccessorName(fieldName, true);

      Method m = ReflectionForwarder.findMethod(curClass, null, getterName);
      if (m != null) {
        m.setAccessible(true);
        // The shadow getter is static and takes no arguments, and its result is converted into
        // origClass's view.
        return ObjectConverter.convertArgument(m.invoke(null), origClass);
      }

      return ReflectionForwarder.getNoForwardingObject();

    } catch (Exception e) {
      // Eat errors 
    }
    return ReflectionForwarder.getNoForwardingObject();
  }

  /** Static setter method for user code & instrumentation. */
  public static boolean setStaticValue(Class<?> origClass, String fieldName, Class<?> origFieldType, Object value) {
    try {
      Class<?> curClass = VersionUtils.getCurrentClass(origClass);

      String setterName = FieldShadowAccessors.shadowAccessorName(fieldName, false);

      if (curClass == null) {
        return false;
      }

      // The value and the field type are both mapped into the current class's view before the
      // setter lookup.
      value = ObjectConverter.convertArgument(value, curClass);
      Class<?> fieldType = ObjectConverter.convertClass(origFieldType, curClass);

      Method m = ReflectionForwarder.findMethodInHierarchy(curClass, null, setterName, fieldType);
      // Retry with the boxed or unboxed counterpart of the field type.
      if (m == null) {
        // For example, a lookup for int is retried with Integer, and one for Integer with int;
        // other types have no entry and give false.
        Class<?> wrapperType = wrapperOf(fieldType);
        if (wrapperType == null) {
          return false;
        }
        m = ReflectionForwarder.findMethodInHierarchy(curClass, null, setterName, wrapperType);
      }
      if (m != null) {
        m.setAccessible(true);
        m.invoke(null, value);
        return true;
      }

    } catch (Exception e) {
      // Eat errors 
    }
    return false;
  }

  public static void clearStaticState(Class<?> origClass, String fieldName) {
    // Sets the companion flag to true in every alias of origClass. Aliases without the flag field,
    // or whose classes fail to load, are skipped, and an IllegalArgumentException is logged before
    // the next alias.
    ReloadModule definingModule = ReloadRegistry.getDefiningModule(origClass);
    String getterName = FieldShadowAccessors.shadowGetterNameFor(fieldName);

    for (Class<?> clazz : definingModule.getAliasRegistry().getClassAliases(origClass)) {
      Field f;
      try {
        f = findDeclaredField(clazz, getterName);
        boolean state = (Boolean) FieldAccessor2.getValue(f, null);
        if (!state) {
          FieldAccessor2.setValue(f, null, true);
        }
      } catch (IllegalArgumentException e) {
        log.errorEcho(e);
      } catch (NoSuchFieldException e) {
      } catch (NoClassDefFoundError e) {
      }
    }
  }

  /** Forward the (static) state on initialization forwards */
  public static void findAndUpdateStaticState(Class<?> origClass, String fieldName) {
    // Copies a static value into origClass from one alias, trying aliases from last to first and
    // skipping origClass and any alias whose flag is already true. The first remaining alias has
    // its value converted and written into origClass; origClass's flag becomes false and the
    // alias's flag true. If origClass lacks the field or flag, or a class fails to load during
    // that lookup, it returns without change.
    ReloadModule definingModule = ReloadRegistry.getDefiningModule(origClass);
    String getterName = FieldShadowAccessors.shadowGetterNameFor(fieldName);

    if (log.isTraceEnabled()) {
      log.trace("[FAUSS] Trying to find state for: {}.{} [{}]", origClass.toString(), fieldName, definingModule.toString());
    }

    Field curField, curAcceptedField;

    try {

      curField = findDeclaredField(origClass, fieldName);
      curAcceptedField = findDeclaredField(origClass, getterName);
      curField.setAccessible(true);
      curAcceptedField.setAccessible(true);

    } catch (NoClassDefFoundError e) {
      if (log.isDebugEnabled()) {
        log.debug("[FAUSS] Failed for: {}.{} [{}] with {}", origClass.toString(), fieldName, definingModule.toString(), e.getMessage());
      }
      return;
    } catch (NoSuchFieldException e) {
      return;
    }

    ArrayList<Class<?>> classes = definingModule.getAliasRegistry().getClassAliases(origClass);
    int size = classes.size();
    if (size == 0 && log.isTraceEnabled()) {
      log.trace("Did not find any corresponding classes for class %s so we shouldn't end up here", origClass);
    }
    // When every alias is skipped, neither the value nor origClass's flag changes.
    for (int i = size - 1; i >= 0; i--) {
      Class<?> clazz = classes.get(i);
      if (origClass == clazz) {
        continue;
      }

      try {

        // Find fields in the old class & converted class
        Field otherField = findDeclaredField(clazz, fieldName);
        Field otherAcceptedField = findDeclaredField(clazz, getterName);

        if (log.isTraceEnabled()) {
          log.trace("[FAUSS] Checking for state in: {}.{} [{}]", clazz.toString(), fieldName, ReloadRegistry.getDefiningModule(clazz));
        }

        // Has state already been set in the other class, if yes skip it.
        if ((Boolean) FieldAccessor2.getValue(otherAcceptedField, null)) {
          continue;
        }
        otherField.setAccessible(true);
        Object state = ObjectConverter.convertArgument(FieldAccessor2.getValue(otherField, null), origClass);

        if (log.isTraceEnabled()) {
          log.trace("[FAUSS] State found: {}.{} [{}] : {}", clazz.toString(), fieldName, ReloadRegistry.getDefiningModule(clazz), state);
        }
        FieldAccessor2.setValue(curField, null, state);
        FieldAccessor2.setValue(curAcceptedField, null, false);
        // Set the original state as read, so it won't be read again.
        FieldAccessor2.setValue(otherAcceptedField, null, true);
        break;

      } catch (IllegalArgumentException e) {
        log.errorEcho(e);
      } catch (NoSuchFieldException e) {
        // An alias without the field or flag ends the search with origClass's flag set false and
        // no value copied.
        FieldAccessor2.setValue(curAcceptedField, null, false);
        break;
      }
    }
  }

  /**
   * Returns true before a reload, for primitive descriptors, when there is no defining module or
   * current alias, and when the copy fails; only a successful copy returns false.
   */
  public static boolean isInterfaceFieldInitNeeded(Class<?> origAliasClass, String fieldName, String fieldDesc) {
    if (ReloadComparator.BeforeReload) {
      return true;
    }
    if (StaticAccessRewriter.isPrimitiveDesc(fieldDesc)) {
      return true;
    }
    ReloadModule definingModule = ReloadRegistry.getDefiningModule(origAliasClass);
    if (definingModule == null) {
      return true;
    }
    Class<?> curAliasClass = definingModule.getAliasRegistry().getCurrentAlias(origAliasClass);
    if (curAliasClass == null) {
      return true;
    }
    // Copy the value from the current alias into the original interface.
    try {
      Field curField = curAliasClass.getDeclaredField(fieldName);
      Field origField = origAliasClass.getDeclaredField(fieldName);
      Object value = ObjectConverter.convertArgument(FieldAccessor2.getValue(curField, null), origAliasClass);
      FieldAccessor2.setValue(origField, null, value);
      return false;
    } catch (Exception e) {
    }
    return true;
  }

  /**
   * Writes val straight into origClass's own declared static field, bypassing the shadow
   * accessors; failures are only logged.
   */
  public static void putFinalFieldFromOrigin(Object val, Class origClass, String fieldName) {
    try {
      Field f = origClass.getDeclaredField(fieldName);
      f.setAccessible(true);
      FieldAccessor2.setValue(f, null, val);
    } catch (Exception e) {
      log.error("failed to get final field in origin class", e);
    }
  }

  /**
   * Returns null on any failure, which callers cannot tell from a stored null.
   */
  public static Object getFinalFieldFromOrigin(Class origClass, String fieldName) {
    try {
      Field f = origClass.getDeclaredField(fieldName);
      f.setAccessible(true);
      return FieldAccessor2.getValue(f, null);
    } catch (Exception e) {
      log.error("failed to get final field in origin class", e);
    }
    return null;
  }
}
