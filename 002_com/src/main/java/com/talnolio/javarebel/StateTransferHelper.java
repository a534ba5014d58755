/*
 * Moves instance field values between the versions of a reloaded object. putFieldValue writes a
 * field on the current version of an object, passing an outdated instance's write on to _jr$gCur.
 * propagateFieldValue then clears that field in at most one other version from the chain
 * ReloadSupport returns. refreshToCurrent returns an object's current version, fills fields that
 * version lacks through FieldStateTransfer, and can also copy every non-static field from the
 * origin. applyFieldOperation searches a version's class hierarchy for a field and sets, clears or
 * reads it, reporting 0, 1 or 2. Field changes run under the field lock of the object's
 * SharedOrigin.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.zeroturnaround.javarebel.StopWatch;

import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.facade.IdentityFacade;
import com.talnolio.jrebelbase.facade.BitFlags;
import com.talnolio.jrebelbase.facade.MemberFilter;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.SharedOrigin;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.reflection.FieldAccessors;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

public class StateTransferHelper {
    /**
     * Returns true when nothing was written: a null instance, or a current instance for which
     * _jr$xHas gives 1. When the current version's class lacks the field, the result is true
     * unless applyFieldOperation reports 1. It returns false after a direct write.
     */
    public static boolean putFieldValue(VersionedBase instance,
            Class<?> type, int info, Object value) {
        if (instance == null || (instance._jr$xHas(type, info) == 1
                && instance._jr$iCur())) {
            return true;
        }
        // The int info selects the MemberInfo2 whose name and descriptor are used to find the same
        // field in other versions' classes.
        MemberInfo2 mi = MemberTable.getField(type, info);
        SharedOrigin shared = SharedOrigin.ensureShared(instance);
        // The stopwatch starts before the lock is taken, so waiting for the lock counts toward the
        // timing; it is stopped in finally.
        StopWatch stopWatch = PerfTimer.start("StateTransferInstancePut");
        ReentrantLock lock = shared.getFieldLock();
        lock.lock();
        try {
            if (instance._jr$iCur()) {
                instance._jr$xSCr(type, value, false, mi.kind);
                propagateFieldValue(instance, type, mi);
                return false;
            }
            // the instance is outdated, write through its current version
            VersionedBase target = instance._jr$gCur();
            // Maps the declaring type into the current version's hierarchy and looks up a field
            // with the same name and descriptor there.
            Class<?> targetClass = ValueConverter.convertClass(type, target
                    .getClass());
            MemberInfo2 targetEntry = MemberTable.findField(targetClass, mi
                    .getName(), mi.getDescriptor());
            if (targetEntry == null)
                return applyFieldOperation(target, instance, mi, type,
                        FieldLookupMode.SET, new ObjectHolder(value)) != 1;
            // else just put
            value = ValueConverter.convertArgument(value, targetClass);
            // Switching instance, type and mi makes the write and propagation below act on the
            // current version.
            instance = target;
            type = targetClass;
            mi = targetEntry;
            instance._jr$xSCr(type, value, false, mi.kind);
            propagateFieldValue(instance, type, mi);
        } finally {
            lock.unlock();
            stopWatch.stop();
        }
        return false;
    }

    /**
     * Walks the version chain from its last element to its first and skips source itself. A
     * version whose class lacks the field gets a CLEAR search, and the walk ends once that search
     * reports 1. A version whose _jr$xHas is 1 has the field reset, and the walk ends there. So
     * each call resets the field in at most one other version.
     */
    private static void propagateFieldValue(VersionedBase source,
            Class<?> type, MemberInfo2 mi) {
        // propagate the change to the other versions of the instance,
        // starting from the newest one
        List<VersionedBase> chain = ReloadSupport.forObject(source)
                .findAllVersions(source);
        for (int i = chain.size() - 1; i >= 0; i--) {
            VersionedBase victim = chain.get(i);
            if (victim == source)
                continue;
            Class<?> targetClass = ValueConverter.convertClass(type, victim
                    .getClass());
            MemberInfo2 targetEntry = MemberTable.findField(targetClass, mi
                    .getName(), mi.getDescriptor());
            if (targetEntry == null) {
                if (applyFieldOperation(victim, source, mi, type,
                        FieldLookupMode.CLEAR, null) == 1)
                    return;
                continue;
            }
            if (victim._jr$xHas(type, targetEntry.kind) != 1)
                continue;
            // reset the field to its default value
            victim._jr$xSCr(type, targetEntry.isShortName() ? PrimitiveType
                    .valueOf(targetEntry.getDescriptor()).getDefaultValue()
                    : null, true, targetEntry.kind);
            // We are releasing the victim if:
            // 1. it is not the original instance
            // 2. it has no more accessable fields
            if (victim._jr$iOrg() || victim._jr$xAny())
                return;
            // Unregisters the marker only for a version that is not _jr$iOrg and for which
            // _jr$xAny is false.
            ReloadSupport.forVersioned(victim).unregisterMarker(victim);
            return;
        }
    }
    
    /**
     * Returns value unchanged before a reload, for objects that are not VersionedBase, or when any
     * early check fails. Otherwise it returns the SharedOrigin's current version, except that a
     * current version which is _jr$iOrg comes back without any transfer.
     */
    public static Object refreshToCurrent(Object value, boolean replaceOld) {
        if (ReloadState.beforeReload() || !(value instanceof VersionedBase))
            return value;
        VersionedBase instance = (VersionedBase) value;
        if (!instance._jr$iUpd())
            return instance;
        // An instance for which _jr$xAll holds needs no transfer unless the caller asked for
        // replaceOld.
        if (instance._jr$xAll() && !replaceOld)
            return instance;
        SharedOrigin shared = instance._jr$gShr();
        if (shared == null)
            return instance;
        VersionedBase original = shared.getFieldOrigin();
        VersionedBase latest = shared.getCurrent();
        if (latest == null)
            return instance;
        if (latest._jr$iOrg())
            return latest;
        ReloadModuleGroup mg = ReloadSupport.forObject(latest);
        List<VersionedBase> chain = mg.findAllVersions(latest);
        if (chain.isEmpty())
            return latest;
        ReentrantLock lock = shared.getFieldLock();
        try {
            lock.lock();
            Class<?> type = latest.getClass();
            Class<?> user = ClassUtil.resolveUserClass(type);
            ObjectHolder holder = new ObjectHolder();
            // Walks from the current version's runtime class up to, but not including, the class
            // ClassUtil resolves as the user class. It stops early when a class has no MemberTable
            // or once _jr$xAll reports true.
            for (; type != user; type = type.getSuperclass()) {
                MemberTable ti = MemberTable.getMembers(type);
                if (ti == null)
                    break;
                for (MemberInfo2 mi : ti.getFields()) {
                    // Only instance fields with a non-negative kind for which _jr$xHas gives 0 are
                    // transferred.
                    if (mi.isStatic() || mi.kind < 0
                            || latest._jr$xHas(type, mi.kind) != 0)
                        continue;
                    Class<?> definingType = null;
                    try {
                        // If the descriptor's class cannot be loaded by the module group's class
                        // loader, definingType stays null and the transfer is still attempted with
                        // it.
                        definingType = ValueConverter.convertClass(ClassUtil.toClass(
                                TypeDescriptor.getType(mi.getDescriptor()),
                                mg.getClassLoader()), type);
                    } catch (ClassNotFoundException e) {
                        // ignored
                    }
                    transferFieldToReplicas(latest, mi, definingType, type,
                            chain, holder, ConversionMode.NOCONVERT);
                }
                if (latest._jr$xAll())
                    break;
            }
            // With replaceOld, each non-static field from the user class up to Object is copied
            // from the origin into the current version. Fields that MemberFilter.isJaveleonMember
            // accepts are skipped, and a field whose copy fails is passed over.
            if (replaceOld && latest != original) {
                for (Class<?> clazz = user; clazz != Object.class; clazz = clazz
                        .getSuperclass()) {
                    for (Field field : SecureReflection.declaredFields(clazz)) {
                        if (MemberFilter.isJaveleonMember(field.getName()))
                            continue;
                        if (AccessFlags.isStatic(field.getModifiers()))
                            continue;
                        try {
                            FieldAccessors.setFieldValue(field, latest,
                                    FieldAccessors.getFieldValue(field,
                                            original));
                        } catch (Exception e) {
                            // ignored
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        return latest;
    }

    private static void transferFieldToReplicas(VersionedBase latest, MemberInfo2 mi,
            Class<?> definingType, Class<?> type, List<VersionedBase> chain,
            ObjectHolder holder, ConversionMode mode) {
        // Hands the work to FieldStateTransfer with the same arguments, including the shared
        // holder.
        FieldStateTransfer.transferFieldToReplicas(latest, mi, definingType, type,
                chain, holder, mode);
    }

    /**
     * With isSetter, the bit for the field's kind is cleared, the old value is read and returned,
     * and then value is written. Without isSetter, value is written, the bit is set and value is
     * returned. An unknown field leaves everything unchanged and returns value, and a reflection
     * failure is logged and the result is returned as far as it got.
     */
    public static Object clearFieldValue(Class<?> type, VersionedBase instance,
            Object value, int info, boolean isSetter,
            BitFlags fieldSetter) {
        MemberInfo2 mi = MemberTable.getField(type, info);
        Object result = value;
        if (mi != null)
            try {
                Field f = SecureReflection.findField(type, mi.getName());
                // If field present
                if (isSetter) {
                    fieldSetter.set(mi.kind, false);
                    result = FieldAccessors.getFieldValue(f, instance);
                }
                FieldAccessors.setFieldValue(f, instance, value);
                if (!isSetter) {
                    fieldSetter.set(mi.kind, true);
                }
            } catch (Exception e) {
                StateTransferLog.log.error("Tryed to clear {}: {}",
                    type.getName(), mi, e);
            }
        return result;
    }
    
    /**
     * Returns 0 or 1 from the first class whose check decides the result, or 2 when no class in
     * the hierarchy does.
     */
    static int applyFieldOperation(VersionedBase start,
            VersionedBase origin, MemberInfo2 mi, Class<?> originClass,
            FieldLookupMode mode, ObjectHolder holder) {
        final List<Class<?>> hier = new ArrayList<>();
        int skipIndex = -1;
        // hier runs from start's own class up to, but not including, Object. skipIndex ends up at
        // the highest class that matches originClass.
        for (Class<?> c = start.getClass(); c != Object.class; c = c.getSuperclass()) {
            hier.add(c);
            if (IdentityFacade.compareClass(originClass, c))
                skipIndex = hier.size() - 1;
        }
        if (skipIndex == -1)
            skipIndex = hier.size() - 1;
        // Searches from the matched class down to start's class, then from just above the match
        // upwards. Example: C extends B extends A with a match at B is tried in the order B, C, A.
        for (int i = skipIndex; i >= 0; i--)
            switch (applyFieldOperationToClass(
                            (Class) hier.get(i), start, origin,
                            mi, mode, holder)) {
	            case 0:
	                return 0;
	            case 1:
	                return 1;
	            default:
	                continue;
            }
        skipIndex++;
        while (skipIndex < hier.size())
            switch (applyFieldOperationToClass(
                            (Class) hier.get(skipIndex), start,
                            origin, mi, mode, holder)) {
	            case 0:
	                return 0;
	            case 1:
	                return 1;
	            default:
	                skipIndex++;
	                continue;
            }
        return 2;
    }

    /**
     * Returns 2 when nextClass does not declare the field. In SET mode, when the origin's matching
     * class lacks the field, it converts and writes the holder's value, propagates it and returns
     * 1. Otherwise _jr$xHas decides: 0 returns 0. A result of 1, when the origin's class lacks the
     * field, clears it in CLEAR mode, stores the found value in the holder in FIND mode, and
     * returns 2 in SET mode. Every other case returns 2.
     */
    private static int applyFieldOperationToClass(Class<?> nextClass,
            VersionedBase start, VersionedBase origin, MemberInfo2 mi,
            FieldLookupMode mode, ObjectHolder holder) {
        MemberInfo2 e = MemberTable
                .findField(nextClass, mi.getName(), mi.getDescriptor());
        if (e == null)
            return 2;
        Class<?> originClass = ValueConverter.convertClass(nextClass, origin
                .getClass());
        if (mode == FieldLookupMode.SET
                && MemberTable.findField(originClass, e.getName(), e
                        .getDescriptor()) == null) {
            start._jr$xSCr(nextClass, ValueConverter.convertArgument(
                    holder.value, start.getClass()), false, e.kind);
            propagateFieldValue(start, nextClass, e);
            return 1;
        }
        switch (start._jr$xHas(nextClass, e.kind)) {
        case 0:
            return 0;
        case 1:
            if (MemberTable.findField(originClass, e.getName(), e
                    .getDescriptor()) == null)
                switch (mode) {
                case CLEAR:
                    start._jr$xSCr(nextClass, e.isShortName() ? PrimitiveType
                            .valueOf(e.getDescriptor()).getDefaultValue()
                            : null, true, e.kind);
                    return 1;
                case FIND:
                    holder.value = FieldStateTransfer.findFieldValue(
                            start, nextClass, e);
                    return 1;
                case SET:
                    return 2;
                default:
                    throw new IllegalStateException("unhandled field state " + mode);
                }
            return 2;
        }
        return 2;
    }
}
