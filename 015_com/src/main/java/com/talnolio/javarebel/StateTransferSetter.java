/*
 * Writes instance fields of reloaded objects and brings a current version up to date.
 * putInstanceField stores a value in moc's current version, either directly or through that
 * version's class hierarchy with applyFieldOp. It then resets the field in at most one other
 * version that still holds it. syncToCurrent fills the fields the current version reports with
 * _jr$xHas 0 by calling StateTransferGetter.fetchFromList over the module group, and can copy
 * plain superclass fields from the field origin. applyFieldOp reuses the getter's 1, 0, 2 search
 * codes for SET, CLEAR and FIND, and writes and syncs run under the shared state's field lock.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.facade.CastConverter;
import com.talnolio.jrebelbase.facade.ReloadFilters;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.SharedObjectState;
import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReflectionHelper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.zeroturnaround.javarebel.StopWatch;

public class StateTransferSetter {

  /**
   * When moc isn't current, the write is redirected to the version from _jr$gCur, with class,
   * value and entry converted for it. If that version has no entry, the value goes through its
   * hierarchy with SET. The timer also covers the wait for the lock.
   */
  public static void putInstanceField(
      VersionedObject moc,
      String clss,
      Class<?> cls,
      final int access,
      Object val) {
    // nothing to transfer when the current version already holds the field
    if ((moc._jr$xHas(clss, access) == 1 && moc._jr$iCur())) {
      return;
    }
    VersionedObject movs = moc;
    MethodInfo2 mi = MethodTable.getMethodIn(cls, access);
    // The field lock is taken from the shared state, so one is created from the origin when
    // missing.
    if (movs._jr$gShr() == null) {
      SharedObjectState.share(movs._jr$gOrg(), movs);
    }
    final StopWatch sw = PerfTimer.start("StateTransferInstancePut");
    final ReentrantLock lock = movs._jr$gShr().getFieldLock();
    lock.lock();
    try {
      if (!movs._jr$iCur()) {
        final VersionedObject origin = movs._jr$gCur();
        final Class<?> declaringClass = CastConverter.convertClass(cls, origin.getClass());
        final MethodInfo2 mii = MethodTable.findMethodIn(declaringClass, mi.getDescriptor(), mi.getName());
        // the current version doesn't declare the field, store it through the class hierarchy
        if (mii == null) {
          applyFieldOp(origin, movs, mi, clss, CacheOperation.SET, new ForwardingHolder(val));
          return;
        }
        movs = origin;
        cls = declaringClass;
        val = CastConverter.convertArgument(val, declaringClass);
        mi = mii;
      }
      movs._jr$xSCr(clss, val, false, mi.flags);
      propagateField(movs, cls, clss, mi);
    } finally {
      lock.unlock();
      sw.stop();
    }
  }

  /**
   * Walks the module's instances from the last index down, skipping movs, and stops after the
   * first reset. A version declaring the field with _jr$xHas 1 gets the type default or null and
   * is marked stale unless it is an origin or _jr$xAny holds. A version lacking the field is
   * cleared through its hierarchy.
   */
  private static void propagateField(VersionedObject movs, Class<?> cls, String clss, MethodInfo2 mi) {
    // reset the field in the other versions that still hold it
    final CopiedList<VersionedObject> origins = ModuleRegistry.getModuleForObject(movs).getInstances().snapshotOf(movs);
    for (int i = origins.size() - 1; i >= 0; i--) {
      final VersionedObject org = origins.get(i);
      if (org == movs) {
        continue;
      }
      final Class<?> clsOrg = CastConverter.convertClass(cls, org.getClass());
      MethodInfo2 mii = MethodTable.findMethodIn(clsOrg, mi.getDescriptor(), mi.getName());
      if (mii != null) {
        if (org._jr$xHas(clss, mii.flags) == 1) {
          org._jr$xSCr(clss, mii.hasShortName() ? PrimitiveType.valueOf(mii.getName()).getDefaultValue() : null, true, mii.flags);
          if (!org._jr$iOrg() && !org._jr$xAny()) {
            ModuleRegistry.getModuleForObject(org).markStale(org);
          }
          return;
        }
      } else if (applyFieldOp(org, movs, mi, clss, CacheOperation.CLEAR, null) == 1) {
        return;
      }
    }
  }

  /**
   * Returns val unchanged before a reload, for non-versioned values, when _jr$iUpd is false, or
   * when _jr$xAll holds and copy is false. It also does so when there is no shared state or no
   * current version. The current version is returned as is when it is an origin or its group is
   * empty.
   */
  public static Object syncToCurrent(Object val, boolean copy) {
    if (ReloadState.beforeReload()) {
      return val;
    }
    if (!(val instanceof VersionedObject)) {
      return val;
    }
    final VersionedObject vo = (VersionedObject) val;
    if (!vo._jr$iUpd()) {
      return vo;
    }
    if (vo._jr$xAll() && !copy) {
      return vo;
    }
    final SharedObjectState shared = vo._jr$gShr();
    if (shared == null) {
      return vo;
    }
    final VersionedObject fo = shared.getFieldOrigin();
    final VersionedObject current = shared.getCurrent();
    if (current == null) {
      return vo;
    }
    final VersionedObject cur = current;
    if (cur._jr$iOrg()) {
      return cur;
    }
    final CopiedList<VersionedObject> origins = ModuleRegistry.getModuleGroup(cur).snapshotOf(cur);
    if (origins.isEmpty()) {
      return cur;
    }

    final ReentrantLock lock = shared.getFieldLock();
    lock.lock();
    try {
      Class<?> cls = cur.getClass();
      final Class<?> superClass = ClassNames.findPlainSuperclass(cls);
      final ForwardingHolder holder = new ForwardingHolder();
      memberloop:
      for (; cls != superClass; cls = cls.getSuperclass()) {
        final MethodTable mt = MethodTable.forClass(cls);
        if (mt == null) {
          break;
        }
        final String clss = ModuleRegistry.getUnversionedName(cls).replace('.', '/').intern();
        for (MethodInfo2 mi : mt.getMethods()) {
          if (mi.isStatic()) {
            continue;
          }
          // fields without a transfer slot are skipped
          if (mi.flags < 0) {
            continue;
          }
          if (cur._jr$xHas(clss, mi.flags) == 0) {
            StateTransferGetter.fetchFromList(cur, mi, cls, cls, clss, origins, holder, ConversionMode.NOCONVERT);
          }
        }
        if (cur._jr$xAll()) {
          break memberloop;
        }
      }
      // With copy set and cur differing from the field origin, every non-static plain-superclass
      // field below Object that ReloadFilters doesn't exclude is copied from the field origin into
      // cur.
      if (copy && cur != fo) {
        // copy the remaining fields of the plain super classes
        for (Class<?> cls2 = superClass; cls2 != Object.class; cls2 = cls2.getSuperclass()) {
          for (Field f : ReflectionHelper.getDeclaredFieldsOf(cls2)) {
            if (ReloadFilters.isJaveleonMember(f.getName(), f.getModifiers())) {
              continue;
            }
            if (AccessFlags.isStatic(f.getModifiers())) {
              continue;
            }
            try {
              Object fsync = UnsafeFieldSupport.readField(f, fo);
              UnsafeFieldSupport.writeField(f, cur, fsync);
            } catch (Exception e) {
              // a field that cannot be copied is skipped
            }
          }
        }
      }
      return cur;
    } finally {
      lock.unlock();
    }
  }

  /**
   * Writes val into the field and, when getting, returns the previous value; otherwise returns
   * val. prot[mi.flags] records whether the last exchange was a set. An unknown field leaves val
   * unchanged.
   */
  public static Object exchangeField(
      Class<?> cls,
      VersionedObject obj,
      Object val,
      int access,
      boolean getting,
      boolean[] prot) {
    MethodInfo2 mi = MethodTable.getMethodIn(cls, access);
    Object result = val;
    if (mi != null) {
      try {
        final Field f = cls.getDeclaredField(mi.getDescriptor());
        if (getting){
          result = UnsafeFieldSupport.readField(f, obj);
        }
        // The write happens in both modes, so getting swaps val in and returns the old value. If
        // the write throws after a read, the read value is still returned.
        UnsafeFieldSupport.writeField(f, obj, val);
        prot[mi.flags]=!getting;
      } catch (Exception e) {
        StateTransferLog.log.errorEcho(e);
      }
    }
    return result;
  }

  /**
   * Same search order and result codes as fetchFromHierarchy, applying op instead of a fetch; here
   * clss is compared with getUnversionedName's result directly.
   */
  static int applyFieldOp(VersionedObject obj, VersionedObject dest, MethodInfo2 mi, String clss, CacheOperation op,
      ForwardingHolder holder) {
    // linear search, first from the declaring class up to the subclass, then towards the super classes
    final List<Class<?>> classes = new CopiedList<Class<?>>();
    int start = -1;
    for (Class<?> cls = obj.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
      classes.add(cls);
      if (ModuleRegistry.getUnversionedName(cls).equals(clss)) {
        start = classes.size() - 1;
      }
    }
    if (start == -1) {
      start = classes.size() - 1;
    }
    for (int i = start; i >= 0; i--) {
      switch (applyFieldOpInClass(classes.get(i), obj, dest, mi, op, holder)) {
        case 0:
          return 0;
        case 1:
          return 1;
        default:
          continue;
      }
    }
    for (int i = start + 1; i < classes.size(); i++) {
      switch (applyFieldOpInClass(classes.get(i), obj, dest, mi, op, holder)) {
        case 0:
          return 0;
        case 1:
          return 1;
        default:
          continue;
      }
    }
    return 2;
  }

  /**
   * Returns 2 when cls has no entry. A SET whose destination counterpart lacks the field writes
   * holder.target, converted against obj's class, then propagates it. Otherwise, with _jr$xHas 1
   * and dest lacking the field, CLEAR resets it to the default and FIND reads it into holder.
   */
  private static int applyFieldOpInClass(Class<?> cls, VersionedObject obj, VersionedObject dest, MethodInfo2 mi,
      CacheOperation op, ForwardingHolder holder) {
    final MethodInfo2 mii = MethodTable.findMethodIn(cls, mi.getDescriptor(), mi.getName());
    if (mii == null) {
      return 2;
    }
    final String clss = ModuleRegistry.getUnversionedName(cls).replace('.', '/').intern();
    final Class<?> destClass = CastConverter.convertClass(cls, dest.getClass());
    if (op == CacheOperation.SET && MethodTable.findMethodIn(destClass, mii.getDescriptor(), mii.getName()) == null) {
      obj._jr$xSCr(clss, CastConverter.convertArgument(holder.target, obj.getClass()), false, mii.flags);
      propagateField(obj, cls, clss, mii);
      return 1;
    }
    switch (obj._jr$xHas(clss, mii.flags)) {
      case 0:
        return 0;
      case 1:
        if (MethodTable.findMethodIn(destClass, mii.getDescriptor(), mii.getName()) == null) {
          switch (op) {
            case CLEAR:
              obj._jr$xSCr(clss, mii.hasShortName() ? PrimitiveType.valueOf(mii.getName()).getDefaultValue() : null, true, mii.flags);
              return 1;
            case FIND:
              holder.target = StateTransferGetter.readDeclaredField(obj, cls, mii);
              return 1;
            case SET:
              break;
            default:
              throw new IllegalStateException("unhandled field state " + op);
          }
        }
        return 2;
      default:
        return 2;
    }
  }
}
