package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.zeroturnaround.javarebel.StopWatch;

import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.facade.ForwardingFacade;
import com.talnolio.jrebelbase.facade.IdentityFacade;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.reflection.FieldAccessors;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadSupport;

/**
 * Reads instance fields of versioned objects across their versions (the read side of
 * StateTransferHelper). A field's state is kept per declaring class of each version:
 * _jr$xHas answers 1 when the object holds the value, 0 when it does not and 2 when the class
 * is not one of its own. Failures give the no-forwarding object, never an exception.
 */
public class FieldStateTransfer {

  private static final int RESULT_NONE = 0;
  private static final int RESULT_FOUND = 1;
  private static final int RESULT_FAILED = 2;

  /**
   * Value of the field at index of originClass for target: its own when it holds it, else taken
   * from its other versions (or its current version when target is outdated).
   */
  public static Object getInstanceField(VersionedBase target, Class<?> originClass, int index, Class<?> type) {
    StopWatch sw = PerfTimer.start("StateTransferInstanceGet");
    try {
      MemberInfo2 field = MemberTable.getField(originClass, index);
      if (field == null)
        return ForwardingFacade.getNoForwardingObject();
      int has = target._jr$xHas(originClass, field.kind);
      if (target._jr$iCur()) {
        if (has != RESULT_FOUND) {
          // numeric statics are first looked up without conversion
          PrimitiveType pt = primitive(field.getDescriptor());
          ConversionMode mode = field.isStatic() && pt != null && pt.isNumeric() ? ConversionMode.NOCONVERT : ConversionMode.NOTPRIMITIVE;
          Object value = getWithLock(target, field, type, originClass, mode);
          // a default or missing value is retried with conversion from a number of another type
          if (mode == ConversionMode.NOCONVERT
              && (pt.getDefaultValue().equals(value) || ForwardingFacade.isNoForwarding(value)))
            value = getWithLock(target, field, type, originClass, ConversionMode.CONVERT);
          return value;
        }
      }
      if (has == RESULT_FOUND) {
        Object value = findFieldValue(target, originClass, field);
        boolean def = value == null;
        if (!def && field.isStatic()) {
          PrimitiveType pt = primitive(field.getDescriptor());
          def = pt != null && pt.getDefaultValue().equals(value);
        }
        // a default value of an instance that is no longer current is looked up in the current one
        if (target._jr$iCur() || !def)
          return value;
      }
      VersionedBase current = target._jr$gCur();
      Class<?> convertedClass = ValueConverter.convertClass(originClass, current.getClass());
      MemberInfo2 other = MemberTable.findField(convertedClass, field.getName(), field.getDescriptor());
      if (other == null)
        return getFromInstances(target, field, originClass);
      Class<?> convertedType = ValueConverter.convertClass(type, current.getClass());
      return ValueConverter.convertArgument(getInstanceField(current, convertedClass, other.kind, convertedType), type);
    } catch (Throwable t) {
      return ForwardingFacade.getNoForwardingObject();
    } finally {
      if (sw != null)
        sw.stop();
    }
  }

  /**
   * True when no other version of o held the field (its initializer has to run), false when the
   * value was copied over from one of them.
   */
  public static boolean isFieldStable(Class<?> clazz, VersionedBase o, int index, Class<?> returnType) {
    MemberInfo2 field = MemberTable.getField(clazz, index);
    List<VersionedBase> others = ReloadSupport.forObject(o).findAllVersions(o);
    return !transferFieldToReplicas(o, field, ValueConverter.convertClass(returnType, o.getClass()),
        ValueConverter.convertClass(clazz, o.getClass()), others, new ObjectHolder(), ConversionMode.NOCONVERT);
  }

  private static Object getWithLock(VersionedBase target, MemberInfo2 field, Class<?> type, Class<?> declaringClass, ConversionMode mode) {
    // all versions share one field lock, so transfers for one object run one at a time
    ReentrantLock lock = target._jr$gShr().getFieldLock();
    try {
      lock.lock();
      ObjectHolder holder = new ObjectHolder();
      transferFieldToReplicas(target, field, type, declaringClass,
          ReloadSupport.forObject(target).findAllVersions(target), holder, mode);
      return holder.value;
    } catch (Throwable t) {
      return ForwardingFacade.getNoForwardingObject();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Copies the field into target from the newest version in others that holds it.
   *
   * @return true if a value was found in another version
   */
  static boolean transferFieldToReplicas(VersionedBase target, MemberInfo2 field, Class<?> type, Class<?> declaringClass,
      List<VersionedBase> others, ObjectHolder holder, ConversionMode mode) {
    if (target._jr$xHas(declaringClass, field.kind) != RESULT_FOUND) {
      for (int i = others.size() - 1; i >= 0; i--) {
        VersionedBase other = others.get(i);
        Class<?> otherClass = ValueConverter.convertClass(declaringClass, other.getClass());
        if (resolveInVersion(other, otherClass, target, field, type, declaringClass, holder, mode) == RESULT_FOUND)
          return true;
      }
    }
    // nothing found: a converting mode re-stores target's own value through conversion
    if (mode.getConvert())
      holder.value = copyFieldState(target, field, declaringClass, target, field, type, declaringClass);
    return false;
  }

  private static int resolveInVersion(VersionedBase other, Class<?> otherClass, VersionedBase target, MemberInfo2 field,
      Class<?> type, Class<?> declaringClass, ObjectHolder holder, ConversionMode mode) {
    MemberInfo2 otherField = MemberTable.findField(otherClass, field.getName(), field.getDescriptor());
    if (otherField == null)
      return resolveInClassChain(other, target, field, type, declaringClass, holder, mode);
    switch (other._jr$xHas(otherClass, otherField.kind)) {
    case RESULT_FOUND:
      holder.value = copyFieldState(other, otherField, otherClass, target, field, type, declaringClass);
      return RESULT_FOUND;
    case RESULT_NONE:
      return RESULT_NONE;
    default:
      return resolveInClassChain(other, target, field, type, declaringClass, holder, ConversionMode.NOCONVERT);
    }
  }

  /**
   * Searches other's classes: from the topmost one matching declaringClass down to other's class,
   * then upwards from there. The first FOUND or NONE ends the search.
   */
  private static int resolveInClassChain(VersionedBase other, VersionedBase target, MemberInfo2 field, Class<?> type,
      Class<?> declaringClass, ObjectHolder holder, ConversionMode mode) {
    List<Class<?>> classes = new ArrayList<Class<?>>();
    int fieldPoint = -1;
    for (Class<?> c = other.getClass(); c != Object.class; c = c.getSuperclass()) {
      classes.add(c);
      if (IdentityFacade.compareClass(declaringClass, c))
        fieldPoint = classes.size() - 1;
    }
    if (fieldPoint == -1)
      fieldPoint = classes.size() - 1;
    for (int i = fieldPoint; i >= 0; i--) {
      int result = resolveInClass(classes.get(i), other, target, field, type, declaringClass, holder, mode);
      if (result != RESULT_FAILED)
        return result;
    }
    for (int i = fieldPoint + 1; i < classes.size(); i++) {
      int result = resolveInClass(classes.get(i), other, target, field, type, declaringClass, holder, mode);
      if (result != RESULT_FAILED)
        return result;
    }
    return RESULT_FAILED;
  }

  private static int resolveInClass(Class<?> otherClass, VersionedBase other, VersionedBase target, MemberInfo2 field,
      Class<?> type, Class<?> declaringClass, ObjectHolder holder, ConversionMode mode) {
    MemberInfo2 otherField = MemberTable.findField(otherClass, field.getName(), field.getDescriptor());
    if (otherField == null) {
      // only CONVERT takes a number of another type from a field of the same name
      PrimitiveType t = primitive(field.getDescriptor());
      if (mode != ConversionMode.CONVERT || t == null || !t.isNumeric())
        return RESULT_FAILED;
      MemberTable members = MemberTable.getMembers(otherClass);
      if (members == null)
        return RESULT_FAILED;
      for (MemberInfo2 of : members.getFields()) {
        PrimitiveType ot = primitive(of.getDescriptor());
        if (field.getName().equals(of.getName()) && ot != null && ot.isNumeric()) {
          Object value = other._jr$xSCr(otherClass, of.isStatic() ? ot.getDefaultValue() : null, true, of.kind);
          if (value instanceof Number)
            value = t.coerceNumber((Number) value);
          target._jr$xSCr(declaringClass, value, false, field.kind);
          return RESULT_FOUND;
        }
      }
      return RESULT_FAILED;
    }
    switch (other._jr$xHas(otherClass, otherField.kind)) {
    case RESULT_FOUND:
      // a field that target's class declares itself is not taken from a superclass of other
      if (MemberTable.findField(ValueConverter.convertClass(otherClass, target.getClass()), otherField.getName(),
          otherField.getDescriptor()) != null)
        return RESULT_FAILED;
      holder.value = copyFieldState(other, otherField, otherClass, target, field, type, declaringClass);
      return RESULT_FOUND;
    case RESULT_NONE:
      return RESULT_NONE;
    default:
      return RESULT_FAILED;
    }
  }

  /**
   * Moves the value out of other (its state there is cleared) into target, converted to type
   * when possible, else unconverted, else reset. Returns what was stored.
   */
  private static Object copyFieldState(VersionedBase other, MemberInfo2 otherField, Class<?> otherClass,
      VersionedBase target, MemberInfo2 field, Class<?> type, Class<?> declaringClass) {
    PrimitiveType otherType = primitive(otherField.getDescriptor());
    Object otherValue = other._jr$xSCr(otherClass,
        otherField.isStatic() && otherType != null ? otherType.getDefaultValue() : null, true, otherField.kind);
    Object value = ValueConverter.convertArgument(otherValue, type);
    try {
      target._jr$xSCr(declaringClass, value, false, field.kind);
    } catch (ClassCastException cce) {
      try {
        target._jr$xSCr(declaringClass, otherValue, false, field.kind);
        value = otherValue;
      } catch (ClassCastException cce2) {
        if (StateTransferLog.log.isTraceEnabled())
          StateTransferLog.log.error("updateState", cce);
        value = null;
        target._jr$xSCr(declaringClass, null, false, field.kind);
      }
    } catch (NullPointerException npe) {
      // a primitive field takes its default value instead of null
      PrimitiveType pt = primitive(field.getDescriptor());
      if (pt != null && field.getDescriptor().equals(otherField.getDescriptor())) {
        value = pt.getDefaultValue();
        try {
          target._jr$xSCr(declaringClass, value, false, field.kind);
        } catch (Throwable t) {
          if (StateTransferLog.log.isTraceEnabled())
            StateTransferLog.log.error("updateState", npe);
        }
      } else if (StateTransferLog.log.isTraceEnabled()) {
        StateTransferLog.log.error("updateState", npe);
      }
    }
    // a version other than the original that holds no more fields is released
    if (!other._jr$iOrg() && !other._jr$xAny()) {
      MarkerContext module = ReloadSupport.forVersioned(other);
      if (module != null)
        module.unregisterMarker(other);
    }
    return value;
  }

  /**
   * Value of the field from the newest other version that holds it, read directly.
   */
  private static Object getFromInstances(VersionedBase target, MemberInfo2 field, Class<?> declaringClass) {
    ReentrantLock lock = target._jr$gShr().getFieldLock();
    try {
      lock.lock();
      ObjectHolder holder = new ObjectHolder();
      List<VersionedBase> others = ReloadSupport.forObject(target).findAllVersions(target);
      for (int i = others.size() - 1; i >= 0; i--) {
        VersionedBase other = others.get(i);
        Class<?> otherClass = ValueConverter.convertClass(declaringClass, other.getClass());
        MemberInfo2 otherField = MemberTable.findField(otherClass, field.getName(), field.getDescriptor());
        if (otherField == null) {
          if (StateTransferHelper.applyFieldOperation(other, target, field, declaringClass, FieldLookupMode.FIND,
              holder) == RESULT_FOUND)
            return holder.value;
        } else if (other._jr$xHas(otherClass, otherField.kind) == RESULT_FOUND) {
          return findFieldValue(other, otherClass, otherField);
        }
      }
      return ForwardingFacade.getNoForwardingObject();
    } catch (Throwable t) {
      return ForwardingFacade.getNoForwardingObject();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Reads the field that cls declares from o; errors are logged and give null.
   */
  static Object findFieldValue(VersionedBase o, Class<?> cls, MemberInfo2 field) {
    try {
      Field f = SecureReflection.findField(cls, field.getName());
      return FieldAccessors.getFieldValue(f, o);
    } catch (Exception e) {
      StateTransferLog.log.error(e);
      return null;
    }
  }

  private static PrimitiveType primitive(String desc) {
    return desc.length() == 1 ? PrimitiveType.fromChar(desc.charAt(0)) : null;
  }
}
