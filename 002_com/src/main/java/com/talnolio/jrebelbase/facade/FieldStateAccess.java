package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.MemberTable;
import com.talnolio.javarebel.FieldStateTransfer;
import com.talnolio.javarebel.StateTransferHelper;
import com.talnolio.javarebel.StateTransferLog;
import com.talnolio.javarebel.SecureReflection;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.meta.ClassMeta;
import com.talnolio.jrebelbase.reflection.FieldAccessors;

import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * Methods related to field access.
 */
public class FieldStateAccess {

  private static final RebelLogger log = StateTransferLog.log;

  /**
   * Reads an instance field through the state transfer fallback.
   *
   * @param target            This object.
   * @param originClass       Origin class that declares the field.
   * @param migrateIdentifier Field id.
   * @param type              Field type.
   * @return The field value.
   */
  public static Object fieldReadFallback(VersionedBase target, Class<?> originClass, int migrateIdentifier, Class<?> type) {
    return FieldStateTransfer.getInstanceField(target, originClass, migrateIdentifier, type);
  }

  /**
   * Writes an instance field through the state transfer helper.
   *
   * @param self       This object.
   * @param definition Origin class that declares the field.
   * @param id         Field id.
   * @param value      New value.
   * @return The helper's result.
   */
  public static boolean instanceFieldPut(VersionedBase self, Class<?> definition, int id, Object value) {
    return StateTransferHelper.putFieldValue(self, definition, id, value);
  }

  /**
   * @param self       This object.
   * @param definition Origin class that declares the field.
   * @param id         Field id.
   * @param type       Field type.
   */
  public static boolean isFieldInitNeeded(Class<?> definition, VersionedBase self, int id, Class<?> type) {
    return FieldStateTransfer.isFieldStable(definition, self, id, type);
  }

  /**
   * Check if any flags are true.
   */
  public static boolean hasAnyState(BitFlags cs) {
    return cs.hasAny();
  }

  /**
   * Check if all the flags in a given range are true.
   */
  public static boolean hasAllState(BitFlags cs, int range) {
    return cs.hasAll(range);
  }

  /**
   * Check if the flag at a given position is true.
   */
  public static boolean hasState(BitFlags cs, int id) {
    return cs.get(id);
  }

  /**
   * Set the flag at a given position to false.
   */
  public static void clearState(BitFlags cs, int id) {
    cs.set(id, false);
  }

  /**
   * Set the flag at a given position to true.
   */
  public static void setStatePresent(BitFlags cs, int id) {
    cs.set(id, true);
  }

  /**
   * Creates a state registry sized for the given flag count.
   */
  public static BitFlags initStatePresent(int count, boolean state) {
    // Picks the smallest registry that holds count flags. Up to 32 flags uses AtomicBitFlags, 33 to
    // 64 uses AtomicLongBitSet, and anything above uses AtomicIntBitSet; for example, 40 flags gives
    // AtomicLongBitSet.
    if(count <= 32)
      return new AtomicBitFlags(count, state);
    else if(count <= 64)
      return new AtomicLongBitSet(count, state);
    else return new AtomicIntBitSet(count, state);
  }

  public static void resetStatePresent(VersionedBase self, boolean state) {
    Class<?> type = self.getClass();
    // The walk goes from the runtime class upward. It stops at Object or at the first class
    // without a MemberTable.
    while (type != Object.class) {
      MemberTable members = MemberTable.getMembers(type);
      if (members == null) break;

      // Classes without fields are skipped. Each other class gets a fresh registry in its own
      // _jr$stt field, sized to that class's field count.
      if (members.getFieldCount() != 0) {
        try {
          Field f = SecureReflection.findAccessibleField(type, "_jr$stt");
          FieldAccessors.setFieldValue(f, self, initStatePresent(members.getFieldCount(), state));
        } catch (Exception e) {
          // A failure is logged and the walk continues with the superclass.
          log.error("failed to get reset state present in {}", type.getName(), e);
        }
      }
      type = type.getSuperclass();
    }
  }

  /**
   * Update instance state to current version, with the
   * security manager disabled meanwhile.
   */
  public static Object forceStateMigrate(Object self, boolean force) {
    // The finally block re-enables the security manager even if the refresh throws.
    IntegrationFactory.getInstance().disableSecurityManager();
    try {
      return StateTransferHelper.refreshToCurrent(self, force);
    } finally {
      IntegrationFactory.getInstance().enableSecurityManager();
    }
  }

  public static Object reflectiveSetClearState(Class<?> clazz, VersionedBase target, Object state, int stateId, boolean clear, BitFlags stateRegistry) {
    return StateTransferHelper.clearFieldValue(clazz, target, state, stateId, clear, stateRegistry);
  }

  // Field accessors by declaring class and field position.

  public static Object get(VersionedBase a, Class<?> clz, int pos) {
    // The getters do no null check on the object, unlike the setters.
    return getAccessor(clz,pos).get(a);
  }
  public static boolean getZ(VersionedBase a, Class<?> clz, int pos) {
    return getAccessor(clz,pos).getZ(a);
  }
  public static byte getB(VersionedBase a, Class<?> clz, int pos) {
    return getAccessor(clz,pos).getB(a);
  }
  public static char getC(VersionedBase a, Class<?> clz, int pos) {
    return getAccessor(clz,pos).getC(a);
  }
  public static double getD(VersionedBase a, Class<?> clz, int pos) {
    return getAccessor(clz,pos).getD(a);
  }
  public static float getF(VersionedBase a, Class<?> clz, int pos) {
    return getAccessor(clz,pos).getF(a);
  }
  public static int getI(VersionedBase a, Class<?> clz, int pos) {
    return getAccessor(clz,pos).getI(a);
  }
  public static long getJ(VersionedBase a, Class<?> clz, int pos) {
    return getAccessor(clz,pos).getJ(a);
  }
  public static short getS(VersionedBase a, Class<?> clz, int pos) {
    return getAccessor(clz,pos).getS(a);
  }

  public static boolean set(VersionedBase a, Class<?> clz, int pos, Object value) {
    // A null object is a no-op reported as true. The write is also skipped, with true, when
    // _jr$xHas gives 1 and _jr$iCur is true. Every setter below repeats this rule.
    if (a == null || (a._jr$xHas(clz, pos) == 1 && a._jr$iCur())) return true;
    return getAccessor(clz,pos).set(a,value);
  }

  public static boolean setZ(VersionedBase a, Class<?> clz, int pos, boolean value) {
    if (a == null || (a._jr$xHas(clz, pos) == 1 && a._jr$iCur())) return true;
    return getAccessor(clz,pos).setZ(a,value);
  }

  public static boolean setB(VersionedBase a, Class<?> clz, int pos, byte value) {
    if (a == null || (a._jr$xHas(clz, pos) == 1 && a._jr$iCur())) return true;
    return getAccessor(clz,pos).setB(a,value);
  }

  public static boolean setC(VersionedBase a, Class<?> clz, int pos, char value) {
    if (a == null || (a._jr$xHas(clz, pos) == 1 && a._jr$iCur())) return true;
    return getAccessor(clz,pos).setC(a,value);
  }

  public static boolean setD(VersionedBase a, Class<?> clz, int pos, double value) {
    if (a == null || (a._jr$xHas(clz, pos) == 1 && a._jr$iCur())) return true;
    return getAccessor(clz,pos).setD(a,value);
  }

  public static boolean setF(VersionedBase a, Class<?> clz, int pos, float value) {
    if (a == null || (a._jr$xHas(clz, pos) == 1 && a._jr$iCur())) return true;
    return getAccessor(clz,pos).setF(a,value);
  }

  public static boolean setI(VersionedBase a, Class<?> clz, int pos, int value) {
    if (a == null || (a._jr$xHas(clz, pos) == 1 && a._jr$iCur())) return true;
    return getAccessor(clz,pos).setI(a,value);
  }

  public static boolean setJ(VersionedBase a, Class<?> clz, int pos, long value) {
    if (a == null || (a._jr$xHas(clz, pos) == 1 && a._jr$iCur())) return true;
    return getAccessor(clz,pos).setJ(a,value);
  }

  public static boolean setS(VersionedBase a, Class<?> clz, int pos, short value) {
    if (a == null || (a._jr$xHas(clz, pos) == 1 && a._jr$iCur())) return true;
    return getAccessor(clz,pos).setS(a,value);
  }

  private static MethodAccessor2 getAccessor(Class<?> clz, int pos) {
    // The accessor is looked up from ClassMeta on every call; nothing is cached here.
    return ClassMeta.asReloadable(clz).getMethodAccessor(pos);
  }

}
