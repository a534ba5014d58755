/*
 * Reads an instance field of a reloaded object across its versions and returns the value, or
 * ReflectionForwarder's no-forwarding object when nothing is found. transferGet uses _jr$iCur and
 * _jr$xHas to choose one of three paths: read the declared field directly, recurse into the
 * version from _jr$gCur, or search the module group snapshot from the last index down. That search
 * copies state into the destination with transferState from the first version that answers. The
 * search helpers share a result code: 1 means the field was transferred, 0 ends the search, and 2
 * moves on to the next class. Searches that copy state hold the field lock of the object's shared
 * state.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.GetDefiningClass;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.facade.CastConverter;
import com.talnolio.jrebelbase.facade.ReflectionForwarder;
import com.talnolio.jrebelbase.facade.SharedObjectState;
import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;
import com.talnolio.reload.ModuleRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.zeroturnaround.javarebel.StopWatch;

public class StateTransferGetter {

  /**
   * Entry point for a field read. Any Throwable along the way yields the no-forwarding object, and
   * the finally block stops the timer on every path.
   */
  public static Object transferGet(
      VersionedObject obj,
      Class<?> cls,
      String clss,
      int access,
      Class<?> retType) throws Exception {
    StopWatch sw = PerfTimer.start("StateTransferInstanceGet");
    try {
      // A field that the method table of cls doesn't know cannot be resolved in any version.
      MethodInfo2 mi = MethodTable.getMethodIn(cls, access);
      if (mi == null) {
        return ReflectionForwarder.getNoForwardingObject();
      }
      if (obj._jr$iCur()) {
        if (obj._jr$xHas(clss, mi.flags) != 1) {
          // Reached when obj is current but _jr$xHas doesn't report 1. Entries with a short name
          // that maps to a numeric PrimitiveType start in NOCONVERT mode, and all others use
          // NOTPRIMITIVE.
          final ConversionMode cm = (mi.hasShortName() && PrimitiveType.valueOf(mi.getName()).isNumeric()) ? ConversionMode.NOCONVERT : ConversionMode.NOTPRIMITIVE;
          Object result = getUnderLock(obj, mi, retType, cls, clss, cm);
          // A NOCONVERT result equal to the type's default or to the no-forwarding object triggers
          // one more pass in CONVERT mode, where fetchFromSuperclass may coerce a numeric field of
          // another primitive type. For a numeric field whose default is 0, a result of 0 leads to
          // this retry, while 7 is returned.
          if (cm == ConversionMode.NOCONVERT && (PrimitiveType.valueOf(mi.getName()).getDefaultValue().equals(result) || ReflectionForwarder.getNoForwardingObject().equals(result))) {
            result = getUnderLock(obj, mi, retType, cls, clss, ConversionMode.CONVERT);
          }
          return result;
        }
      }
      if (obj._jr$xHas(clss, mi.flags) == 1) {
        final Object result = readDeclaredField(obj, cls, mi);
        // numericField is true when result is null, or when the entry has a short name and result
        // equals its type's default. So a non-current object holding 0 in a numeric field goes on
        // to the current version, while 5 is returned.
        final boolean numericField = !(result != null && (!mi.hasShortName() || !PrimitiveType.valueOf(mi.getName()).getDefaultValue().equals(result)));
        // a value that is set is returned as is; only a missing or default value goes on to the current version
        if (obj._jr$iCur() || !numericField) {
          return result;
        }
      }
      // look the field up on the current version
      VersionedObject target = obj._jr$gCur();
      // The declaring class and return type are converted against the current version's class
      // before the field is looked up there by descriptor and name, and the recursive result is
      // converted back to retType.
      Class<?> targetClass = CastConverter.convertClass(cls, target.getClass());
      MethodInfo2 curInfo = MethodTable.findMethodIn(targetClass, mi.getDescriptor(), mi.getName());
      if (curInfo != null) {
        Class<?> targetType = CastConverter.convertClass(retType, target.getClass());
        return CastConverter.convertArgument(transferGet(target, targetClass, clss, curInfo.flags, targetType), retType);
      }
      // When the current version has no entry for the field, every version in the group is
      // searched instead.
      return findForwarded(obj, mi, cls, clss);
    } catch (final Throwable th) {
      // any failure means that nothing is forwarded
    } finally {
      sw.stop();
    }
    // Only reached after a caught Throwable, since every path inside the try returns.
    return ReflectionForwarder.getNoForwardingObject();
  }

  /**
   * Runs fetchState while holding the field lock of obj's shared state. A Throwable from the fetch
   * becomes the no-forwarding object, and the lock is released in either case.
   */
  private static Object getUnderLock(VersionedObject obj, MethodInfo2 mi, Class<?> retType, Class<?> cls, String clss, ConversionMode cm) {
    final ReentrantLock lock = obj._jr$gShr().getFieldLock();
    try {
      lock.lock();
      return fetchState(obj, mi, retType, cls, clss, cm);
    } catch (final Throwable th) {
      // any failure means that nothing is forwarded
    } finally {
      lock.unlock();
    }
    return ReflectionForwarder.getNoForwardingObject();
  }

  /**
   * Searches a snapshot of obj's module group and returns whatever the search left in
   * holder.target.
   */
  static Object fetchState(VersionedObject obj, MethodInfo2 mi, Class<?> retType, Class<?> cls, String clss, ConversionMode cm) {
    ForwardingHolder holder = new ForwardingHolder();
    CopiedList<VersionedObject> group = ModuleRegistry.getModuleGroup(obj).snapshotOf(obj);
    fetchFromList(obj, mi, retType, cls, clss, group, holder, cm);
    return holder.target;
  }

  /**
   * Returns true only when another version transferred the field into obj. Versions are tried from
   * the last index to the first, stopping at the first that returns 1; a 0 or 2 from one version
   * moves on to the next.
   */
  static boolean fetchFromList(
      VersionedObject obj,
      MethodInfo2 mi,
      Class<?> returnType,
      Class<?> declaringClass,
      String unversionedClassName,
      List<VersionedObject> group,
      ForwardingHolder holder, ConversionMode cm) {
    // try the other versions, newest first
    if (obj._jr$xHas(unversionedClassName, mi.flags) != 1) {
      for (int i = group.size() - 1; i >= 0; i--) {
        VersionedObject origin = group.get(i);
        Class<?> cls = CastConverter.convertClass(declaringClass, origin.getClass());
        if (fetchFromClass(origin, cls, obj, mi, returnType, unversionedClassName, holder, cm) == 1)
          return true;
      }
    }
    // In a converting mode, with no version returning 1, transferState reads obj's own state for
    // the field and writes it back into obj. Its result lands in holder although false is
    // returned.
    if (cm.getConvert()) {
      holder.target = transferState(obj, mi, unversionedClassName, obj, mi, returnType, unversionedClassName);
    }
    return false;
  }

  /**
   * Looks the field up in this version's class. Without an entry, the hierarchy is searched in the
   * caller's mode. A 0 from _jr$xHas ends with 0, and a 1 copies the state into dest. Any other
   * answer searches the hierarchy in NOCONVERT mode, so no numeric coercion is tried on that path.
   */
  private static int fetchFromClass(final VersionedObject obj, Class<?> cls, final VersionedObject dest, final MethodInfo2 mi,
      final Class<?> retType, final String clss, final ForwardingHolder holder, ConversionMode cm) {
    final MethodInfo2 mii = MethodTable.findMethodIn(cls, mi.getDescriptor(), mi.getName());
    if (mii == null)
      return fetchFromHierarchy(obj, dest, mi, retType, clss, holder, cm);
    final int has = obj._jr$xHas(clss, mii.flags);
    switch (has) {
      case 0:
        return 0;
      case 1:
        // copy the state to the destination
        holder.target = transferState(obj, mii, clss, dest, mi, retType, clss);
        return 1;
      default:
        // search the class hierarchy of this version
        return fetchFromHierarchy(obj, dest, mi, retType, clss, holder, ConversionMode.NOCONVERT);
    }
  }

  /**
   * Builds the chain from obj's runtime class up to, but excluding, Object, with the subclass at
   * index 0. The start is the highest class whose unversioned name, with slashes, equals clss, or
   * the topmost class when none matches. Example: for chain [C, B, A] with clss naming B, the
   * order is B, C, then A.
   */
  private static int fetchFromHierarchy(final VersionedObject obj, final VersionedObject dest, final MethodInfo2 mi,
      final Class<?> retType, final String clss, final ForwardingHolder holder, ConversionMode cm) {
    // linear search, first from the declaring class up to the subclass, then towards the super classes
    final List<Class<?>> classes = new CopiedList<Class<?>>();
    int versToTransfer = -1;
    for (Class<?> cls = obj.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
      classes.add(cls);
      if (ModuleRegistry.getUnversionedName(cls).replace('.', '/').equals(clss)) {
        versToTransfer = classes.size() - 1;
      }
    }
    if (versToTransfer == -1) {
      versToTransfer = classes.size() - 1;
    }
    for (int i2 = versToTransfer; i2 >= 0; i2--) {
      final int flag = fetchFromSuperclass(classes.get(i2), obj, dest, mi, retType, clss, holder, cm);
      switch (flag) {
        case 1:
          return 1;
        case 0:
          return 0;
        default:
          continue;
      }
    }
    for (int i2 = versToTransfer + 1; i2 < classes.size(); i2++) {
      final int flag = fetchFromSuperclass(classes.get(i2), obj, dest, mi, retType, clss, holder, cm);
      switch (flag) {
        case 1:
          return 1;
        case 0:
          return 0;
        default:
          continue;
      }
    }
    return 2;
  }

  /**
   * Returns 1 after writing the field into dest, 0 when obj's _jr$xHas answers 0 for this class,
   * and 2 to let the search continue.
   */
  private static int fetchFromSuperclass(
      Class<?> curClass,
      final VersionedObject obj,
      final VersionedObject dest,
      final MethodInfo2 mi,
      final Class<?> retType,
      final String clss,
      final ForwardingHolder holder,
      ConversionMode cm) {
    final String superCls;
    MethodInfo2 mii = MethodTable.findMethodIn(curClass, mi.getDescriptor(), mi.getName());
    if (mii == null) {
      // a numeric field whose type changed is converted from the old value
      if (cm == ConversionMode.CONVERT) {
        // In CONVERT mode, curClass's table is scanned for an entry with the same descriptor whose
        // name maps to a numeric PrimitiveType. Its value is read, coerced to the requested type
        // when it is a Number, and written into dest; other values are written unchanged.
        final PrimitiveType pti = PrimitiveType.valueOf(mi.getName());
        if (pti != null && pti.isNumeric()) {
          final MethodTable curTable = MethodTable.forClass(curClass);
          if (curTable != null) {
            for (MethodInfo2 tmi : curTable.getMethods()) {
              if (mi.getDescriptor().equals(tmi.getDescriptor())) {
                final PrimitiveType ptp = PrimitiveType.valueOf(tmi.getName());
                if (ptp != null && ptp.isNumeric()) {
                  final String superCl = ModuleRegistry.getUnversionedName(curClass).replace('.', '/').intern();
                  // Short-named entries pass their type's default as the fallback argument, and
                  // others pass null.
                  Object val = obj._jr$xSCr(superCl, tmi.hasShortName() ? ptp.getDefaultValue() : null, true, tmi.flags);
                  if (val instanceof Number) {
                    val = pti.coerceNumber((Number) val);
                  }
                  dest._jr$xSCr(clss, val, false, mi.flags);
                  return 1;
                }
              }
            }
          }
        }
      }
      // No entry here and nothing converted, so the next class is tried.
      return 2;
    }
    superCls = ModuleRegistry.getUnversionedName(curClass).replace('.', '/').intern();
    switch (obj._jr$xHas(superCls, mii.flags)) {
      case 0:
        return 0;
      case 1:
        final Class<?> declaring = CastConverter.convertClass(curClass, dest.getClass());
        // A transfer happens only when dest's counterpart of curClass doesn't declare the field;
        // otherwise 2 lets the search go on.
        if (MethodTable.findMethodIn(declaring, mii.getDescriptor(), mii.getName()) == null) {
          // the destination class doesn't declare the field, so it is copied here
          holder.target = transferState(obj, mii, superCls, dest, mi, retType, clss);
          return 1;
        }
        return 2;
      default:
        return 2;
    }
  }

  /**
   * Copies one field from obj to dest and returns the value it wrote or last tried to write.
   * Failed writes fall back in turn to the converted value, the raw value, a value from
   * fallbackUpdate, and finally null.
   */
  private static Object transferState(VersionedObject obj, MethodInfo2 mii, String superCls, VersionedObject dest, MethodInfo2 mi, Class<?> retType, String clss) {
    // Short-named entries read with their type's default as fallback, and others read with null.
    Object raw = obj._jr$xSCr(superCls, mii.hasShortName() ? PrimitiveType.valueOf(mii.getName()).getDefaultValue() : null, true, mii.flags);
    Object val = CastConverter.convertArgument(raw, retType);
    // A non-null raw value that convertArgument turns into null is rebuilt by fallbackUpdate in
    // copy mode; failures are only logged when tracing.
    if (raw != null && val == null) {
      try {
        val = fallbackUpdate(mii, dest, mi, clss, raw, true);
      } catch (final Throwable e) {
        if (StateTransferLog.log.isTraceEnabled()) {
          StateTransferLog.log.errorEcho("fallbackUpdateState", e);
        }
      }
    }
    try {
      dest._jr$xSCr(clss, val, false, mi.flags);
    } catch (final ClassCastException e) {
      // After a ClassCastException the raw value is tried. If it fits, raw is returned and the
      // stale marking at the end is skipped.
      try {
        dest._jr$xSCr(clss, raw, false, mi.flags);
        return raw;
      } catch (final ClassCastException e2) {
        if (StateTransferLog.log.isTraceEnabled()) {
          StateTransferLog.log.errorEcho("updateState", e);
        }
      }
      // Otherwise fallbackUpdate without copying supplies the value, and if that or its write
      // throws, null is written.
      try {
        val = fallbackUpdate(mii, dest, mi, clss, raw, false);
        dest._jr$xSCr(clss, val, false, mi.flags);
      } catch (final Throwable e3) {
        if (StateTransferLog.log.isTraceEnabled()) {
          StateTransferLog.log.errorEcho("fallbackUpdateState", e3);
        }
        val = null;
        dest._jr$xSCr(clss, val, false, mi.flags);
      }
    } catch (final NullPointerException e) {
      // a null cannot be stored in a primitive field, use its default value
      if (ReflectionCallRewriter.matchesPrimitiveDescriptor(mii.getName(), mi.getName())) {
        // When both entries' names match as primitive descriptors, the default of the type named
        // by the first character of mi's name is written instead of null.
        val = PrimitiveType.fromChar(mi.getName().charAt(0)).defaultValue;
        try {
          dest._jr$xSCr(clss, val, false, mi.flags);
        } catch (final Throwable e2) {
          if (StateTransferLog.log.isTraceEnabled()) {
            StateTransferLog.log.errorEcho("updateState", e);
          }
        }
      } else if (StateTransferLog.log.isTraceEnabled()) {
        StateTransferLog.log.errorEcho("updateState", e);
      }
    }
    // The source is marked stale when it isn't its own origin and _jr$xAny is false.
    if (obj != obj._jr$gOrg() && !obj._jr$xAny()) {
      ModuleRegistry.getModuleForObject(obj).markStale(obj);
    }
    return val;
  }

  /**
   * Builds a fresh value by invoking, with dest as the argument, the companion's static method
   * named "init" plus the descriptor, then reads the field back. Here mi receives the caller's
   * source entry and mii the destination entry. cls stops at dest's class or superclass whose
   * unversioned name, with slashes, equals superCls.
   */
  private static Object fallbackUpdate(MethodInfo2 mi, VersionedObject dest, MethodInfo2 mii, String superCls, Object val, boolean copy) throws Throwable {
    Class<?> cls = dest.getClass();
    for (; cls != null; cls = cls.getSuperclass()) {
      final String n = ModuleRegistry.getUnversionedName(cls).replace('.', '/');
      if (n.equals(superCls)) {
        break;
      }
    }
    final Class<?> companion = CompanionClasses.getOrCreateCompanion(cls);
    final Method initMethod = companion.getDeclaredMethod("init" + mi.getDescriptor(), cls);
    initMethod.invoke(null, dest);
    final Object result = dest._jr$xSCr(superCls, null, true, mii.flags);
    // share the state of the previous value with the freshly initialised one
    if (copy && result != null && val instanceof VersionedObject) {
      final VersionedObject vo = (VersionedObject) result;
      final SharedObjectState cc = SharedObjectState.share(((VersionedObject) val)._jr$gOrg(), vo);
      // A result whose class isn't reloaded becomes current in the shared state. It also becomes
      // the field origin when current still equalled the origin.
      if (!GetDefiningClass.isReloaded(result.getClass())) {
        if (cc.getCurrent() == cc.getOrigin()) {
          cc.setFieldOrigin(vo);
        }
        cc.setCurrent(vo);
      }
    }
    return result;
  }

  /**
   * Holds the field lock and scans the group from the last index down. A version lacking the field
   * is searched through its hierarchy with FIND, and one declaring it is read directly once
   * _jr$xHas reports 1. The no-forwarding object comes back when no version yields a value or a
   * Throwable is caught.
   */
  private static Object findForwarded(
      VersionedObject obj,
      MethodInfo2 mi,
      Class<?> cls,
      String clss) {
    ReentrantLock lock = obj._jr$gShr().getFieldLock();
    try {
      lock.lock();
      final ForwardingHolder holder = new ForwardingHolder();
      final List<VersionedObject> origins = ModuleRegistry.getModuleGroup(obj).snapshotOf(obj);
      for (int i = origins.size() - 1; i >= 0; i--) {
        final VersionedObject origin = origins.get(i);
        Class<?> cls2 = CastConverter.convertClass(cls, origin.getClass());
        final MethodInfo2 mii = MethodTable.findMethodIn(cls2, mi.getDescriptor(), mi.getName());
        if (mii == null) {
          // search through the class hierarchy of this version
          if (StateTransferSetter.applyFieldOp(origin, obj, mi, clss, CacheOperation.FIND, holder) == 1)
            return holder.target;
        } else {
          // read the field straight from this version
          int flag = origin._jr$xHas(clss, mii.flags);
          if (flag == 1)
            return readDeclaredField(origin, cls2, mii);
        }
      }
    } catch (final Throwable th) {
      // any failure means that nothing is forwarded
    } finally {
      lock.unlock();
    }
    return ReflectionForwarder.getNoForwardingObject();
  }

  /**
   * The entry's descriptor serves as the declared field name. A missing or unreadable field is
   * logged and yields null, which callers can't tell from a stored null.
   */
  static Object readDeclaredField(VersionedObject origin, Class<?> cls, MethodInfo2 mi) {
    try {
      final Field declaredField = cls.getDeclaredField(mi.getDescriptor());
      return UnsafeFieldSupport.readField(AccessFlags.makeAccessible(declaredField), origin);
    } catch (Exception e) {
      StateTransferLog.log.errorEcho(e);
    }
    return null;
  }

  /**
   * Returns true when no other version supplied the field in NOCONVERT mode. A version that does
   * supply it has its state written into movs before false is returned, and the holder is
   * discarded.
   */
  public static boolean canSkipTransfer(
      Class<?> cls,
      VersionedObject movs,
      String clss,
      int access,
      Class<?> retType) {
    MethodInfo2 mi = MethodTable.getMethodIn(cls, access);
    CopiedList<VersionedObject> group = ModuleRegistry.getModuleGroup(movs).snapshotOf(movs);
    Class<?> declaringClass = CastConverter.convertClass(cls, movs.getClass());
    return !fetchFromList(movs, mi, CastConverter.convertClass(retType, movs.getClass()), declaringClass, clss, group, new ForwardingHolder(), ConversionMode.NOCONVERT);
  }

}
