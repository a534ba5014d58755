/*
 * Resolves the value a reloaded object should see for a field by searching the other versions of
 * the same instance and copying a found value into the target. getFieldValue is the entry point.
 * When the target lacks the field, resolveValue walks the other versions from the last list entry
 * backwards through resolveInHierarchy, resolveInClassChain and resolveInClass. copyFieldState
 * stores the found value through _jr$xSCr, converting its type or running a field initializer when
 * needed. Searches run under the field lock of the target's shared state, return their result in a
 * ResultHolder, and report RESULT_FOUND, RESULT_NONE to stop, or RESULT_FAILED to continue.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Transfers field state between versions of reloaded objects.
 */
public class StateTransfer {

  /**
   * The primary method to execute a field state transfer.
   * 
   * @param target
   *          Reloadable target to access
   * @param instanceClass
   *          the class declaring the field
   * @param name
   *          the name of the variable to mimic
   * @param index
   *          its index
   * @param type
   *          the type of the field
   * @return the field value, or the no-forwarding object if it could not be
   *         obtained
   */
  public static Object getFieldValue(Reloadable target, Class< ? > instanceClass, String name, int index, Class< ? > type) throws Exception {
    // Times the whole lookup; the finally block stops the timer only when createStopWatch returned
    // one.
    PerfTimer pt = PerfTimer.createStopWatch("StateTransferInstanceGet");
    try {

      // Field info of the instance class at the given index
      FieldInfo inField = ClassInfo.getInstanceField(instanceClass, index);
      // No instance field at this index means there is nothing to transfer, so the caller gets the
      // no-forwarding object.
      if (inField == null) {
        return ReflectionForwarder.getNoForwardingObject();
      }

      if (target._jr$iCur()) {

        // The target does not report the field as held, so its value must come from another
        // version.
        int result = target._jr$xHas(name, inField.index);
        if (result != StateTransferConstants.RESULT_FOUND) {
          // Numeric static fields are first looked up without conversion
          ConvertMode mode =
              inField.isStatic()
                  && PrimitiveType.valueOf(inField.getDescriptor()).isNumeric()
                  ? ConvertMode.NOCONVERT : ConvertMode.NOTPRIMITIVE;
          // Static numeric fields get a first pass without conversion. If that yields the type's
          // default or the no-forwarding object, a second pass in CONVERT mode may take a
          // same-named numeric field of another type, coerced in resolveInClass. Other fields use
          // NOTPRIMITIVE, which converts but skips that coercion.
          Object value =
              getWithLock(target, inField, type, instanceClass, name, mode);
          if (mode == ConvertMode.NOCONVERT
              && (PrimitiveType.valueOf(inField.getDescriptor()).getDefaultValue()
                  .equals(value) || ReflectionForwarder.getNoForwardingObject()
                  .equals(value))) {
            value =
                getWithLock(target, inField, type, instanceClass, name,
                    ConvertMode.CONVERT);
          }
          return value;
        }

        // The target holds the field, so it is read straight from the field declared in
        // instanceClass.
        Object value = getDeclaredValue(target, instanceClass, inField);

        // A null or the static default value counts as default.
        boolean def = value == null;
        // Only a one-character descriptor is looked up as a PrimitiveType, and its default, such
        // as 0 for an int, also counts as default.
        if (!def && inField.isStatic()) {
          PrimitiveType primType = inField.getDescriptor().length() == 1 ? PrimitiveType.valueOf(inField.getDescriptor()) : null;
          def = primType != null && primType.getDefaultValue().equals(value);
        }

        // The current-version lookup below is reached from here only if _jr$iCur() now reports
        // false and the value counts as default; otherwise the value just read is returned.
        if (!target._jr$iCur() && def) {
          // Default value - look in the current version
        } else {
          return value;
        }
      }
      // Resolves in the current version: instanceClass is mapped onto the current object's
      // hierarchy and the field is matched there by name and descriptor.
      Reloadable current = target._jr$gCur();

      Class< ? > convertedClass =
          ObjectConverter.convertClass(instanceClass, current.getClass());
      FieldInfo other = ClassInfo.findInstanceField(convertedClass, inField.getName(), inField.getDescriptor());
      // The current version does not declare the field, so the other versions are searched
      // read-only.
      if (other == null) {
        return getFromInstances(target, inField, instanceClass, name);
      }
      Class< ? > convertedType =
          ObjectConverter.convertClass(type, current.getClass());
      // Recurses on the current version with its own class, field index and type, then converts
      // the result back to the caller's type.
      return ObjectConverter.convertArgument(getFieldValue(current,
          convertedClass, name, other.index, convertedType), type);

    } catch (Throwable t) {
      // Any failure in the lookup yields the no-forwarding object instead of an exception.
      return ReflectionForwarder.getNoForwardingObject();
    } finally {
      if (pt != null) {
        pt.stop();
      }
    }
  }

  /**
   * Runs resolveValue under the field lock of the target's shared state, so lookups and copies for
   * versions sharing that state are serialised; any failure becomes the no-forwarding object.
   */
  private static Object getWithLock(Reloadable target, FieldInfo inField,
      Class< ? > type, Class< ? > instanceClass, String name, ConvertMode mode) {
    ReentrantLock lock = target._jr$gShr().getFieldLock();
    try {
      lock.lock();
      return resolveValue(target, inField, type, instanceClass, name, mode);
    } catch (Throwable t) {
      return ReflectionForwarder.getNoForwardingObject();
    } finally {
      lock.unlock();
    }
  }

  static Object resolveValue(Reloadable target, FieldInfo inField, Class< ? > type, Class< ? > instanceClass, String name, ConvertMode mode) {
    // The holder starts as the no-forwarding object, which is what the caller gets when no version
    // supplies a value and the mode does not convert.
    ResultHolder holder = new ResultHolder();
    resolveInList(target, inField, type, instanceClass, name, ReloadRegistry
        .getModuleForObject(target).getOtherVersions(target), holder, mode);
    return holder.value;
  }

  /**
   * Looks the field value up in the other versions of the target.
   * 
   * @return true if a value was found in another version
   */
  static boolean resolveInList(Reloadable target, FieldInfo inField, Class< ? > type, Class< ? > instanceClass, String name, List<Reloadable> others, ResultHolder resultHolder, ConvertMode mode) {

    // Only a target that lacks the field is searched. The other versions are tried from the last
    // list entry backwards, and the first RESULT_FOUND ends the search.
    if (target._jr$xHas(name, inField.index) != StateTransferConstants.RESULT_FOUND) {
      // Search the other versions from the end of the list
      for (int a = others.size() - 1; a >= 0; a--) {
        Reloadable other = others.get(a);
        Class< ? > otherClass =
            ObjectConverter.convertClass(instanceClass, other.getClass());

        int result =
            resolveInHierarchy(other, otherClass, target, inField, type, name,
                resultHolder, mode);
        if (result == StateTransferConstants.RESULT_FOUND) {
          return true;
        }
      }
    }
    // If no value was found and the mode converts, the target's own field is copied onto itself,
    // so copyFieldState converts it in place; the method still returns false.
    if (mode.isConverting()) {
      resultHolder.value =
          copyFieldState(target, inField, name, target, inField, type, name);
    }
    return false;
  }

  /**
   * Matches the field by name and descriptor in the other version's mapped class; if that class
   * does not declare it, the class chain is searched in the given mode.
   */
  private static int resolveInHierarchy(Reloadable otherInstance, Class< ? > otherClass, Reloadable target, FieldInfo field, Class< ? > type, String name, ResultHolder resultHolder, ConvertMode mode) {

    FieldInfo inField = ClassInfo.findInstanceField(otherClass, field.getName(), field.getDescriptor());
    if (inField == null) {
      // Field not declared in the converted class, search its class chain
      return resolveInClassChain(otherInstance, target, field, type, name,
          resultHolder, mode);
    }
    int result = otherInstance._jr$xHas(name, inField.index);
    switch (result) {
      case StateTransferConstants.RESULT_FOUND:
        // copy data
        resultHolder.value = copyFieldState(otherInstance, inField, name, target,
            field, type, name);
        return StateTransferConstants.RESULT_FOUND;
      case StateTransferConstants.RESULT_NONE:
        return StateTransferConstants.RESULT_NONE;
    }
    // Any other result, such as RESULT_FAILED, falls back to the class chain search with
    // conversion turned off.
    return resolveInClassChain(otherInstance, target, field, type, name,
        resultHolder, ConvertMode.NOCONVERT);
  }

  /**
   * Collects the other instance's classes from its runtime class up to, but not including, Object,
   * so index 0 is the most derived class.
   */
  private static int resolveInClassChain(Reloadable otherInstance, Reloadable target, FieldInfo field, Class< ? > type, String name, ResultHolder resultHolder, ConvertMode mode) {
    ArrayCollection<Class< ? >> classes = new ArrayCollection<Class< ? >>();
    // fieldPoint ends as the highest class whose original name equals name. For C extends B
    // extends A the list is [C, B, A]; a match on B gives 1, and the classes are tried in the
    // order B, C, A.
    int fieldPoint = -1;
    for (Class< ? > clazz = otherInstance.getClass(); clazz != Object.class; clazz =
        clazz.getSuperclass()) {
      classes.add(clazz);
      if (ReloadRegistry.getOriginalName(clazz).equals(name)) {
        fieldPoint = classes.size() - 1;
      }
    }
    // no class of that name: start from the topmost one
    if (fieldPoint == -1)
      fieldPoint = classes.size() - 1;
    // upwards check
    for (int a = fieldPoint; a >= 0; a--) {
      int result =
          resolveInClass(classes.get(a), otherInstance, target, field, type,
              name, resultHolder, mode);
      switch (result) {
        case StateTransferConstants.RESULT_FAILED:
          // skip this
          break;
        case StateTransferConstants.RESULT_FOUND:
          return StateTransferConstants.RESULT_FOUND;
        case StateTransferConstants.RESULT_NONE:
          return StateTransferConstants.RESULT_NONE;
      }
    }
    // downwards check
    for (int a = fieldPoint + 1; a < classes.size(); a++) {
      int result =
          resolveInClass(classes.get(a), otherInstance, target, field, type,
              name, resultHolder, mode);
      switch (result) {
        case StateTransferConstants.RESULT_FAILED:
          // skip this
          break;
        case StateTransferConstants.RESULT_FOUND:
          return StateTransferConstants.RESULT_FOUND;
        case StateTransferConstants.RESULT_NONE:
          return StateTransferConstants.RESULT_NONE;
      }
    }
    // No class reached a decision; an empty list skips both loops and also ends here.
    return StateTransferConstants.RESULT_FAILED;
  }

  /**
   * Decides for a single class: RESULT_FOUND after storing a value in the target, RESULT_NONE to
   * stop the search, or RESULT_FAILED to try the next class.
   */
  private static int resolveInClass(Class< ? > otherClass, Reloadable otherInstance, Reloadable target, FieldInfo field, Class< ? > type, String name, ResultHolder resultHolder, ConvertMode mode) {
    FieldInfo inField = ClassInfo.findInstanceField(otherClass, field.getName(), field.getDescriptor());
    if (inField == null) {
      // Only CONVERT mode with a numeric field may take over a same-named numeric field of another
      // type. The old value is read with the true flag, coerced to the target's number type and
      // stored with the false flag, the same way copyFieldState uses these calls.
      if (mode == ConvertMode.CONVERT) {
        // If this is a number, another number with the same name may be upgraded
        PrimitiveType t = PrimitiveType.valueOf(field.getDescriptor());
        if (t != null && t.isNumeric()) {
          ClassInfo info = ClassInfo.forClass(otherClass);
          if (info != null) {
            for (FieldInfo of : info.getInstanceFields()) {
              if (field.getName().equals(of.getName())) {
                PrimitiveType ot = PrimitiveType.valueOf(of.getDescriptor());
                if (ot != null && ot.isNumeric()) {
                  Object object =
                      otherInstance._jr$xSCr(ReloadRegistry.getOriginalName(
                          otherClass).replace('.', '/').intern(), of
                          .isStatic() ? ot.getDefaultValue() : null, true, of.index);
                  // If this is a different number type, try to coerce
                  if (object instanceof Number) {
                    object = t.coerceNumber((Number)object);
                  }
                  target._jr$xSCr(name, object, false, field.index);
                  return StateTransferConstants.RESULT_FOUND;
                }
              }
            }
          }
        }
      }
      return StateTransferConstants.RESULT_FAILED;

    } else {
      // The class's original name in internal form, interned, keys the other instance's field
      // lookup.
      String otherName =
          ReloadRegistry.getOriginalName(otherClass).replace('.', '/').intern();
      switch (otherInstance._jr$xHas(otherName, inField.index)) {
        case StateTransferConstants.RESULT_FOUND:
          FieldInfo directField =
              ClassInfo.findInstanceField(
                  ObjectConverter.convertClass(otherClass, target.getClass()),
                  inField.getName(), inField.getDescriptor());
          // The value is copied only if the target's mapped class does not declare the field
          // itself; if it does, RESULT_FAILED lets the search move on.
          if (directField == null) {
            // no direct field definition in the target class
            resultHolder.value =
                copyFieldState(otherInstance, inField, otherName, target,
                    field, type, name);
            return StateTransferConstants.RESULT_FOUND;
          }
          return StateTransferConstants.RESULT_FAILED;
        case StateTransferConstants.RESULT_NONE:
          return StateTransferConstants.RESULT_NONE;
        default:
          return StateTransferConstants.RESULT_FAILED;
      }
    }
  }

  /**
   * Reads the field from the other version, converts it to type, writes it into the target, and
   * returns what was written, or the raw value when only that could be stored.
   */
  private static Object copyFieldState(Reloadable otherInstance, FieldInfo otherField, String otherName, Reloadable target, FieldInfo field, Class< ? > type, String name) {
    Object otherValue =
        otherInstance._jr$xSCr(otherName,
            otherField.isStatic() ? PrimitiveType.valueOf(
                otherField.getDescriptor()).getDefaultValue() : null, true,
            otherField.index);
    Object value = ObjectConverter.convertArgument(otherValue, type);
    // A non-null value that converts to null is rebuilt by running the field initializer with
    // update on.
    if (otherValue != null && value == null) {
      // value could not be converted, try the field initializer
      try {
        value =
            fallbackConvert(otherField, target, field, name, otherValue, true);
      } catch (Throwable t) {
        if (StateTransferConstants.log.isTraceEnabled()) {
          StateTransferConstants.log.errorEcho("fallbackUpdateState", t);
        }
      }
    }
    try {
      target._jr$xSCr(name, value, false, field.index);
    } catch (ClassCastException cce) {
      // On a ClassCastException the unconverted value is tried first, then a value from the field
      // initializer without state linking, and as a last resort the field is set to null.
      try {
        // Try the unconverted value
        target._jr$xSCr(name, otherValue, false, field.index);
        return otherValue;
      } catch (ClassCastException cce2) {
        if (StateTransferConstants.log.isTraceEnabled()) {
          StateTransferConstants.log.errorEcho("updateState", cce);
        }

        try {
          value =
              fallbackConvert(otherField, target, field, name, otherValue,
                  false);
          target._jr$xSCr(name, value, false, field.index);
        } catch (Throwable t) {
          if (StateTransferConstants.log.isTraceEnabled()) {
            StateTransferConstants.log.errorEcho("fallbackUpdateState", t);
          }
          // reset the field
          value = null;
          target._jr$xSCr(name, value, false, field.index);
        }

      }
    } catch (NullPointerException ex) {
      // A primitive field cannot take null; use its default value if the
      // descriptors match
      if (BytecodeRewriter.matchesPrimitiveDescriptor(otherField.getDescriptor(),
          field.getDescriptor())) {
        // The default comes from the first character of the target's descriptor, and a failing
        // write is only logged at trace level.
        value = PrimitiveType.fromChar(field.getDescriptor().charAt(0)).defaultValue;
        try {
          target._jr$xSCr(name, value, false, field.index);
        } catch (Throwable t) {
          if (StateTransferConstants.log.isTraceEnabled()) {
            StateTransferConstants.log.errorEcho("updateState", ex);
          }

        }
      } else if (StateTransferConstants.log.isTraceEnabled()) {
        StateTransferConstants.log.errorEcho("updateState", ex);
      }
    }
    // A source that is not its own _jr$gOrg() is unregistered from its defining module once
    // _jr$xAny() returns false.
    if (otherInstance != otherInstance._jr$gOrg()) {
      if (!otherInstance._jr$xAny()) {
        Module module = ReloadRegistry.getDefiningModuleOf(otherInstance);
        module.unregister(otherInstance);
      }
    }
    return value;
  }

  /*
   * Runs the generated field initializer of the declaring class on the target
   * and returns the resulting field value.
   */
  private static Object fallbackConvert(FieldInfo otherField, Reloadable target, FieldInfo field, String name, Object otherValue, boolean update) throws Throwable {

    // Walks up the target's classes to the one whose original internal name equals name.
    Class< ? > clazz = target.getClass();
    while (clazz != null
        && !ReloadRegistry.getOriginalName(clazz).replace('.', '/').equals(name)) {
      clazz = clazz.getSuperclass();
    }

    Class< ? > converted = ClassDefiner2.instrumentAndDefine(clazz);
    // Invokes the static method named init plus the field name on the instrumented class, passing
    // the target, then reads the field back as the result.
    converted.getDeclaredMethod("init" + otherField.getName(), clazz).invoke(null,
        target);
    Object result =
        target._jr$xSCr(name, null, true, field.index);
    // With update set and a Reloadable old value, the new object shares instance state with the
    // old value's origin. Unless its class was reloaded, it becomes the current version, and also
    // the field origin if current and origin were the same.
    if (update && result != null && otherValue instanceof Reloadable) {
      Reloadable otherReloadable = (Reloadable)otherValue;
      Reloadable resultReloadable = (Reloadable)result;
      InstanceState shared =
          InstanceState.share(otherReloadable._jr$gOrg(), resultReloadable);
      if (!GetDefiningClass.isReloaded(result.getClass())) {
        if (shared.getCurrent() == shared.getOrigin()) {
          shared.setFieldOrigin(resultReloadable);
        }
        shared.setCurrent(resultReloadable);
      }
    }
    return result;
  }

  /*
   * Returns the value from another version of the instance, if it can be
   * obtained.
   */
  private static Object getFromInstances(Reloadable target, FieldInfo inField, Class< ? > instanceClass, String name) {

    // Unlike resolveValue, this only reads: a value found in another version is returned without
    // being stored in the target.
    ReentrantLock lock = target._jr$gShr().getFieldLock();

    try {
      lock.lock();
      ResultHolder resultHolder = new ResultHolder();
      List<Reloadable> others = ReloadRegistry.getModuleForObject(target).getOtherVersions(target);

      // Tries versions from the last list entry backwards; a version whose mapped class does not
      // declare the field is searched through its hierarchy in FIND mode.
      for (int a = others.size() - 1; a >= 0; a--) {
        Reloadable other = others.get(a);
        Class< ? > otherClass =
            ObjectConverter.convertClass(instanceClass, other.getClass());

        FieldInfo otherField = ClassInfo.findInstanceField(otherClass, inField.getName(), inField.getDescriptor());
        if (otherField == null) {
          // Not declared in the converted class, search the hierarchy
          int result =
              FieldStateTransfer2.searchHierarchy(other, target, inField, name,
                  FieldLookupMode.FIND, resultHolder);
          if (result == StateTransferConstants.RESULT_FOUND) {
            return resultHolder.value;
          }
        } else {
          if (other._jr$xHas(name, otherField.index) == StateTransferConstants.RESULT_FOUND) {
            return getDeclaredValue(other, otherClass, otherField);
          }
        }
      }
      return ReflectionForwarder.getNoForwardingObject();
    } catch (Throwable t) {
      return ReflectionForwarder.getNoForwardingObject();
    } finally {
      lock.unlock();
    }
  }

  // Reads the field declared in the given class from the instance.
  static Object getDeclaredValue(Reloadable o, Class< ? > cls, FieldInfo inField) {
    // Any reflection failure is logged and returns null, so callers cannot tell it apart from a
    // field that really holds null.
    try {
      return FieldAccessor2.getValue(
          AccessFlags.makeAccessible(cls.getDeclaredField(inField.getName())), o);
    } catch (Exception e) {
      StateTransferConstants.log.errorEcho(e);
      return null;
    }
  }

  /**
   * True unless resolveInList takes a value from another version in NOCONVERT mode. A target that
   * already holds the field is also reported stale, since no search runs. A successful search
   * copies the value into the target as a side effect.
   */
  public static boolean isStale(Class< ? > clazz, Reloadable o, String name, int from, Class< ? > returnType) {
    FieldInfo inField = ClassInfo.getInstanceField(clazz, from);
    ArrayCollection<Reloadable> others = ReloadRegistry.getModuleForObject(o).getOtherVersions(o);
    Class< ? > otherClass = ObjectConverter.convertClass(clazz,o.getClass());
    return !resolveInList(o, inField, ObjectConverter.convertClass(returnType,
        o.getClass()), otherClass, name, others, new ResultHolder(),
        ConvertMode.NOCONVERT);
  }
}
