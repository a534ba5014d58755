/*
 * Keeps instance field values consistent across the versions of a reloaded object. putField writes
 * into the current version, then propagateField resets the copy in the newest other version that
 * held it. syncFields fills in the fields the current version lacks from the other versions.
 * searchHierarchy and applyAtClass walk a version's class chain when the matching class no longer
 * declares the field. Each move between versions runs under the field lock of the shared
 * InstanceState; a _jr$xHas result of 1 marks a field the version holds, 0 one it lacks.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FieldStateTransfer2 {

    /**
     * Checks if the new value of a field needs to be propagated to
     * peer objects.
     */
    public static void putField(Reloadable instance, String name, Class<?> clazz, int mask, Object value) {
        // A current version that already holds the field (state 1) needs no transfer, so the
        // method returns at once.
        if (instance._jr$xHas(name, mask) == 1 && instance._jr$iCur()) return;
        FieldInfo fi = ClassInfo.getInstanceField(clazz, mask);
        // Shared state is created on first use from the original version, since the field lock
        // taken below belongs to it.
        if (instance._jr$gShr() == null) {
            InstanceState.share(instance._jr$gOrg(), instance);
        }
        // The timer is started before the lock is taken and stopped in finally only when one was
        // created.
        PerfTimer pt = PerfTimer.createStopWatch("StateTransferInstancePut");
        ReentrantLock l = instance._jr$gShr().getFieldLock();
        l.lock();
        try {
            // An outdated instance redirects the write to the current version. If the current
            // class declares the field, the write is repeated there with the value converted.
            // Otherwise searchHierarchy in SET mode stores it on a class in the current version's
            // chain, and the early return still unlocks in finally.
            if (!instance._jr$iCur()) {
                Reloadable target = instance._jr$gCur();
                Class<?> tc = ObjectConverter.convertClass(clazz, target.getClass());
                FieldInfo tfi = ClassInfo.findInstanceField(tc, fi.getName(), fi.getDescriptor());
                if (tfi == null) {
                    ResultHolder rh = new ResultHolder(value);
                    FieldStateTransfer2.searchHierarchy(target, instance, fi, name, FieldLookupMode.SET, rh);
                    return;
                } else {
                    instance = target;
                    clazz = tc;
                    fi = tfi;
                    value = ObjectConverter.convertArgument(value, clazz);
                }
            }
            // The store passes false and the field's index; propagateField then resets the value
            // in the newest other version that still held it.
            instance._jr$xSCr(name, value, false, fi.index);
            FieldStateTransfer2.propagateField(instance, clazz, name, fi);
        } finally {
            l.unlock();

            if (pt != null) pt.stop();
        }
    }

    /**
     * Walks the other versions newest first and resets the field in at most one of them. That is
     * the first version whose matching class holds the field directly, or the first for which
     * searchHierarchy in CLEAR mode reports 1.
     */
    private static void propagateField(Reloadable instance, Class<?> clazz, String name, FieldInfo fi) {
        final ArrayCollection objs = ReloadRegistry.getLoaderModule(instance.getClass().getClassLoader()).getOtherVersions(instance);
        FieldInfo tfi;

        // we don't want to do updates back to initial instance
        for (int i = objs.size() - 1; i >= 0; i--) {
            Reloadable target = (Reloadable) objs.get(i);
            if (target == instance) continue;
            Class<?> tc = ObjectConverter.convertClass(clazz, target.getClass());
            // check if the target object's class has field declared
            tfi = ClassInfo.findInstanceField(tc, fi.getName(), fi.getDescriptor());
            if (tfi != null) {
                if (target._jr$xHas(name, tfi.index) == 1) {
                    // reset it to the default value
                    target._jr$xSCr(name, tfi.isPrimitiveType() ? PrimitiveType.valueOf(tfi.getDescriptor()).getDefaultValue() : null, true, tfi.index);
                    // A non-original version left holding no fields is unregistered from its
                    // defining module.
                    if (!target._jr$iOrg() && !target._jr$xAny()) {
                        ReloadRegistry.getDefiningModuleOf(target).unregister(target);
                    }
                    break;
                }
            } else {
                if (FieldStateTransfer2.searchHierarchy(target, instance, fi, name, FieldLookupMode.CLEAR, null) == 1) {
                    break;
                }
            }
        }
    }

    /**
     * Returns the current version after copying into it the fields it does not hold yet. It
     * returns early, without copying, in several cases: the registry is in its initial state, thiz
     * is not Reloadable, no update is reported, there is no shared state or current version, the
     * current version is the original, or no other versions exist.
     */
    public static Object syncFields(Object thiz, boolean options) {
        if (ReloadRegistry.isInitialState() || !(thiz instanceof Reloadable)) return thiz;

        Reloadable source = (Reloadable) thiz;
        if (!source._jr$iUpd()) {
            return source;
        }

        InstanceState instanceState = source._jr$gShr();
        if (instanceState == null) {
            return source;
        }

        Reloadable src = instanceState.getFieldOrigin();
        Reloadable dst = instanceState.getCurrent();

        if (dst == null) {
            return source;
        }

        if (dst._jr$iOrg()) return dst;

        final List<Reloadable> objs = ReloadRegistry.getLoaderModule(dst.getClass().getClassLoader()).getOtherVersions(dst);
        if (objs.isEmpty()) {
            return dst; // no instances, no work
        }

        ReentrantLock l = instanceState.getFieldLock();
        try {
            l.lock();

            Class<?> clazz = dst.getClass();
            ResultHolder rh = new ResultHolder();
            while (clazz != Object.class) {
                ClassInfo ci = ClassInfo.forClass(clazz);
                if (ci != null) {
                    // Original name in slash form and interned, so a.b.C becomes a/b/C; it is the
                    // key passed to _jr$xHas and the transfer.
                    String originalName = ReloadRegistry.getOriginalName(clazz).replace('.', '/').intern();
                    for (FieldInfo fi : ci.getInstanceFields()) {
                        // Only non-static fields with a non-negative index that dst lacks (state
                        // 0) are looked up in the other versions, without conversion.
                        if (fi.isStatic() || fi.index < 0) continue;

                        if (dst._jr$xHas(originalName, fi.index) == 0) {
                            TypeDescriptor td = TypeDescriptor.getType(fi.getDescriptor());
                            Class<?> compile = clazz;
                            // For descriptor sorts 9 and 10, compile is the declaring class of the
                            // reflected field, falling back to clazz when the lookup fails.
                            if (td.getSort() == 10 || td.getSort() == 9) {
                                try {
                                    compile = clazz.getDeclaredField(fi.getName()).getDeclaringClass();
                                } catch (NoSuchFieldException e) {
                                    // ignore, use clazz
                                }
                            }
                            StateTransfer.resolveInList(dst, fi, compile, clazz, originalName, objs, rh, ConvertMode.NOCONVERT);
                        }
                    }
                } else if (options && dst != src) {
                    Field[] fields = SecureReflection.declaredFields(clazz);
                    for (Field f : fields) {
                        if (ReloadFilters.isJaveleonMember(f.getName(), f.getModifiers()) || AccessFlags.isStatic(f.getModifiers())) continue;
                        try {
                            FieldAccessor2.setValue(f, dst, FieldAccessor2.getValue(f, src));
                        } catch (Exception e) {
                            // ignore exceptions
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }
            return dst;
        } finally {
            l.unlock();
        }
    }

    /**
     * Transfer old values to new field.
     */
    public static Object transferField(Class<?> originalClass, Reloadable instance, Object currValue, int mask, boolean keepEntry, boolean[] marks) {
        FieldInfo fi = ClassInfo.getInstanceField(originalClass, mask);
        Object rv = currValue;
        if (fi != null) {
            try {
                Field f = originalClass.getDeclaredField(fi.getName());
                if (keepEntry) rv = FieldAccessor2.getValue(f, instance);
                FieldAccessor2.setValue(f, instance, currValue);
                marks[fi.index] = !keepEntry;
            } catch (Exception e) {
                StateTransferConstants.log.errorEcho(e);
            }
        }
        return rv;
    }

    /**
     * Resolve old value.
     */
    static int searchHierarchy(Reloadable instance, Reloadable value, FieldInfo fi, String originalName, FieldLookupMode mode, ResultHolder rh) {
        ArrayCollection<Class<?>> directions = new ArrayCollection<Class<?>>();

        int originClass = -1;
        Class<?> ci = instance.getClass();
        while (ci != Object.class) {
            directions.add(ci);
            if (ReloadRegistry.getOriginalName(ci).equals(originalName)) {
                originClass = directions.size() - 1;
            }
            ci = ci.getSuperclass();
        }
        if (originClass == -1) {
            originClass = directions.size() - 1;
        }
        for (int i = originClass; i >= 0; i--) {
            ci = directions.get(i);
            int status = applyAtClass(ci, instance, value, fi, mode, rh);
            if (status == 0) {
                return 0;
            } else if (status == 1) {
                return 1;
            }
        }
        for (int i = originClass + 1; i < directions.size(); i++) {
            ci = directions.get(i);
            int status = applyAtClass(ci, instance, value, fi, mode, rh);
            if (status == 0) {
                return 0;
            } else if (status == 1) {
                return 1;
            }
        }
        return 2;
    }

    /**
     * Returns 2 when clazz does not declare the field or decides nothing, 0 when instance lacks it
     * there, and 1 after setting, clearing or finding the value. tc is clazz's counterpart in
     * target's version.
     */
    private static int applyAtClass(Class<?> clazz, Reloadable instance, Reloadable target, FieldInfo fi, FieldLookupMode mode, ResultHolder rh) {
        FieldInfo realFi = ClassInfo.findInstanceField(clazz, fi.getName(), fi.getDescriptor());
        if (realFi == null) {
            return 2; // no field in this class
        }
        String originalName = ReloadRegistry.getOriginalName(clazz).replace('.', '/').intern();
        Class<?> tc = ObjectConverter.convertClass(clazz, target.getClass());
        // the target's class does not declare the field: store the value on this instance
        if (mode == FieldLookupMode.SET && ClassInfo.findInstanceField(tc, realFi.getName(), realFi.getDescriptor()) == null) {
            instance._jr$xSCr(originalName, ObjectConverter.convertArgument(rh.value, instance.getClass()), false, realFi.index);
            // Update the other field instances
            propagateField(instance, clazz, originalName, realFi);
            return 1;
        }
        int value = instance._jr$xHas(originalName, realFi.index);
        if (value == 0) {
            return 0;
        } else if (value == 1) {
            if (ClassInfo.findInstanceField(tc, realFi.getName(), realFi.getDescriptor()) == null) {

                // SET never reaches this switch, because a SET with the field missing from tc has
                // already returned above.
                switch (mode) {
                    case CLEAR:
                        instance._jr$xSCr(originalName, realFi.isPrimitiveType() ? PrimitiveType.valueOf(realFi.getDescriptor()).getDefaultValue() : null, true, realFi.index);
                        return 1; // field is no longer declared
                    case FIND:
                        rh.value = StateTransfer.getDeclaredValue(instance, clazz, realFi);
                        return 1;
                }
            }
        }

        // not resolved here, try the next class
        return 2;
    }

}
