package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.SecureReflection;
import com.talnolio.javarebel.EnumSwitchMapRegistry;
import com.talnolio.javarebel.ReloaderClassListener;
import com.talnolio.javarebel.ClassEventCounter;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.enums.EnumMapHook;
import com.talnolio.jrebelbase.reflection.FieldAccessors;
import com.talnolio.jrebelbase.util.FieldRedirector;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps enum constants matched by name across reloads: shared state per class, ordinals of removed
 * constants, boundary fields, switch maps and EnumMap/EnumSet contents.
 */
public final class EnumFacade {

    /**
     * Key = enum instance name, Value = enum instance.
     */
    private static synchronized Map<String, Enum<?>> getEnumStateMap(Class<?> clazz) {
        // Keyed by origin class so all versions of an enum share one name-to-constant map.
        clazz = VersionFacade.getOriginClass(clazz);
        Map<Class<?>, Map<String, Enum<?>>> map = ReloadSupport.forClass(clazz).getEnumConstants();
        Map<String, Enum<?>> m = map.get(clazz);
        // On first use the map is seeded from values(). If that fails, the warning is logged and
        // the empty map is still stored, so seeding is not retried.
        if (m == null) {
            m = new HashMap<>();
            if (Enum.class.isAssignableFrom(clazz)) {
                try {
                    Enum<?>[] values = getEnumValues(clazz);
                    for (Enum<?> value : values) {
                        m.put(value.name(), value);
                    }
                } catch (Exception e) {
                    EnumLogger.LOG.warn("Failed getting initial enum state for {}", clazz, e);
                }
            }
            map.put(clazz, m);
        }
        return m;
    }

    /**
     * Update enum state and fix Enum.MIN_VALUE and Enum.MAX_VALUE boundary fields.
     */
    public static void afterClinit(Class<? extends Enum<?>> clazz) {
        if (ReloadState.beforeReload()) {
            return;
        }
        MarkerContext context = ReloadSupport.getModule(clazz);
        // Skipped before the first reload, for classes without a module, and when the class is its
        // own origin class.
        if (context == null || VersionFacade.getOriginClass(clazz) == clazz) {
            return;
        }
        try {
            transferEnumState(clazz);
        } catch (Throwable e) {
            EnumLogger.LOG.warn("Failed transferring enum state for " + clazz, e);
        }
    }

    private static synchronized void transferEnumState(Class<? extends Enum<?>> clazz) throws Exception {
        Map<String, Enum<?>> map = getEnumStateMap(clazz);

        Enum<?>[] reflectedValues = EnumFacade.getEnumValues(clazz);
        boolean isCurrent = VersionFacade.isCurrentClass(clazz);
        // Every known name starts out as removed and is struck off when values() still has it.
        // Known names keep the constant stored earlier; only unseen names get the new constant.
        ArrayList<String> removedEnums = new ArrayList<>(map.keySet());

        for (Enum<?> newEnum : reflectedValues) {
            String name = newEnum.name();
            if (!removedEnums.remove(name)) {
                map.put(name, newEnum);
            }
        }

        // Only the current class version marks vanished constants. The object from _jr$gFOr() gets
        // ordinal -1 unless the stored constant's ordinal is already -1.
        if (isCurrent && !removedEnums.isEmpty()) {
            for (String name : removedEnums) {
                Enum<?> removedEnum = map.get(name);
                VersionedBase removedEnumVer = asVersionObject(removedEnum);
                if (removedEnum.ordinal() != -1) {
                    VmAccess.setEnumOrdinal(asEnum(removedEnumVer._jr$gFOr()), -1);
                }
            }
        }

        // Boundary fields follow the current version's values only.
        if (isCurrent) {
            setBoundaryFields(clazz, reflectedValues);
        }
    }

    /**
     * Links a new constant of a reloaded enum to the stored constant with the same name through
     * SharedOrigin and registers it as a marker. Names missing from the state map are ignored.
     */
    public static void registerEnum(Enum<?> e) {
        if (ReloadState.beforeReload()) {
            return;
        }
        Class<?> clazz = e.getDeclaringClass();
        MarkerContext context = ReloadSupport.getModule(clazz);
        if (context == null || VersionFacade.getOriginClass(clazz) == clazz) {
            return;
        }

        Enum<?> match = getEnumStateMap(clazz).get(e.name());
        if (match == null) {
            return;
        }

        boolean isCurrent = VersionFacade.isCurrentClass(clazz);
        VersionedBase version = asVersionObject(e);
        VersionedBase enumVer = asVersionObject(match);
        SharedOrigin shared = SharedOrigin.share(enumVer._jr$gOrg(), version);

        // Only a constant of the current class version becomes the shared current and field-origin
        // instance; older versions are only shared and registered.
        if (isCurrent) {
            shared.setCurrent(version);
            shared.setFieldOrigin(version);
        }

        context.registerMarker(version);
    }

    private static VersionedBase asVersionObject(Object obj) {
        return (VersionedBase) obj;
    }

    private static Enum<?> asEnum(Object obj) {
        return (Enum<?>) obj;
    }

    /**
     * Fix Enum.MIN_VALUE and Enum.MAX_VALUE fields.
     *
     * @param clazz Enum class.
     */
    private static void setBoundaryFields(Class<? extends Enum<?>> clazz, Enum<?>[] values) {
        // An enum with no constants leaves both fields untouched. If MIN_VALUE is missing,
        // MAX_VALUE is not attempted either.
        if (values.length > 0) {
            try {
                setStaticFinalField(clazz, "MIN_VALUE", values[0]);
                setStaticFinalField(clazz, "MAX_VALUE", values[values.length - 1]);
            } catch (NoSuchFieldException e) {
                // the enum declares no such fields
            }
        }
    }

    private static void setStaticFinalField(Class<? extends Enum<?>> clazz, String fieldName, Enum<?> value) throws NoSuchFieldException {
        Field field = SecureReflection.findField(clazz, fieldName);
        Field realField = FieldRedirector.redirectField(field);
        // Nothing is written when FieldRedirector returns the field itself.
        if (field == realField) {
            return;
        }
        // Only a static final field that is not an enum constant, and whose type matches the enum
        // class per IdentityFacade.compareClass, is written, after conversion to the redirected
        // field's type.
        if (!field.isEnumConstant() && Modifier.isFinal(field.getModifiers()) && Modifier.isStatic(field.getModifiers())
            && IdentityFacade.compareClass(clazz, field.getType())) {
            FieldAccessors.setFieldValue(realField, null, ValueConverter.convertArgument(value, realField.getType()));
        }
    }

    /**
     * Return all available enum values.
     *
     * @param enumClass Enum class.
     * @return Enum values.
     * @throws Exception if the values method can't be found or invoked.
     */
    static Enum<?>[] getEnumValues(Class<?> enumClass) throws Exception {
        // Forwarding is suspended around the reflective values() call and resumed in finally, even
        // when the call throws. Failures are logged and rethrown.
        ForwardingFacade.suspendForwarding();
        try {
            Method method = enumClass.getMethod("values");
            SecureReflection.makeAccessible(method);
            return (Enum<?>[]) ArrayForwarder.arrayOriginal((Object[]) Forward.methodInvokeDirect(method, null, null));
        } catch (Exception e) {
            EnumLogger.LOG.warn("Failed getting enum values for " + enumClass, e);
            throw e;
        } finally {
            ForwardingFacade.resumeForwarding();
        }
    }

    /**
     * Registers enum-based switch map for updates.
     *
     * @param receiverClass class which contains generated switch map class.
     * @param enumClass enum class for which switch map is used.
     * @param fieldName name of switch map field.
     */
    public static void registerSwitchClass(Class<?> receiverClass, Class<? extends Enum<?>> enumClass, String fieldName) {
        // Registration is skipped before VmBooted.booted and while the registry is locked.
        if (!VmBooted.booted) {
            return;
        }
        if (EnumSwitchMapRegistry.isLocked()) {
            return;
        }
        EnumSwitchMapRegistry.getInstance().registerSwitchMap(receiverClass, enumClass, fieldName);
    }

    /**
     * Updates switch map field.
     *
     * @param map the switch map.
     * @param receiverClass class, which contains field.
     * @param fieldName field name
     */
    public static void updateSwitchMap(int[] map, Class<?> receiverClass, String fieldName) {
        try {
            Field field = SecureReflection.findField(receiverClass, fieldName);
            FieldAccessors.setFieldValue(field, null, map);
        } catch (NoSuchFieldException e) {
            // A missing field is logged rather than thrown.
            EnumLogger.LOG.warn("Failed updating switch map field" + receiverClass + "." + fieldName, e);
        }
    }

    /**
     * Migrate values between newEnums and oldEnums. Uses enum name as identity.
     *
     * @param newEnums the new values
     * @param oldEnums all old values
     * @param oldValues map values for old enums
     * @return map values for new enums
     */
    public static Object[] fixEnumMapValues(Enum<?>[] newEnums, Enum<?>[] oldEnums, Object[] oldValues) {
        // Values move by name, not by ordinal. For old [A, B, C] and new [C, A], oldValues[0] goes
        // to index 1 and oldValues[2] to index 0, while B's value is dropped. Slots for new names
        // stay null.
        Object[] newValues = new Object[newEnums.length];

        Map<String, Enum<?>> newEnumsMap = new HashMap<>();
        for (Enum<?> newEnum : newEnums) {
            newEnumsMap.put(newEnum.name(), newEnum);
        }

        for (int i = 0; i < oldEnums.length; i++) {
            Enum<?> matchedEnum = newEnumsMap.get(oldEnums[i].name());
            if (matchedEnum != null) {
                Object value = oldValues[i];
                newValues[matchedEnum.ordinal()] = value;
            }
        }

        return newValues;
    }

    /**
     * Migrate values and sets from oldEnums to newEnums. Uses enum name as identity.
     *
     * @param newEnums the new values
     * @param oldEnums all old values
     * @param newValues map values on new enums
     * @param oldValues map values on old enums
     * @param newMap map defined on new enums
     * @param oldMap map defined on old enums
     * @return existing keys count
     */
    public static int fixEnumMapValues(Enum<?>[] newEnums,
                                       Enum<?>[] oldEnums,
                                       Object[] newValues,
                                       Object[] oldValues,
                                       boolean[] newMap,
                                       boolean[] oldMap) {
        int count = 0;
        Map<String, Enum<?>> newEnumsMap = new HashMap<>();
        for (Enum<?> newEnum : newEnums) {
            newEnumsMap.put(newEnum.name(), newEnum);
        }

        for (int i = 0; i < oldEnums.length; i++) {
            // Only keys set in oldMap are moved. The count covers surviving keys only, so a key
            // whose name is gone is not counted.
            if (!oldMap[i]) {
                continue;
            }
            Enum<?> matchedEnum = newEnumsMap.get(oldEnums[i].name());
            if (matchedEnum != null) {
                Object value = oldValues[i];
                newValues[matchedEnum.ordinal()] = value;
                newMap[matchedEnum.ordinal()] = true;
                count++;
            }
        }

        return count;
    }

    /**
     * Migrate values between newEnums and oldEnums. Uses enum name as identity.
     * @param newEnums the new values
     * @param oldEnums all old values
     * @param oldSet set of one values
     * @return set of new values
     */
    public static long[] fixEnumSetValues(Enum<?>[] newEnums, Enum<?>[] oldEnums, long[] oldSet) {
        Map<String, Enum<?>> newEnumsMap = new HashMap<>();
        for (Enum<?> newEnum : newEnums) {
            newEnumsMap.put(newEnum.name(), newEnum);
        }

        // One long holds 64 bits, so 65 constants need (65 + 63) >>> 6 = 2 words. A shift by a
        // long takes the low 6 bits of the index, so ordinal 70 becomes word 1, bit 6.
        long[] newSet = new long[(newEnums.length + 63) >>> 6];
        for (int i = 0; i < oldEnums.length; i++) {
            Enum<?> matchedEnum = newEnumsMap.get(oldEnums[i].name());
            if (matchedEnum != null && ((oldSet[i >>> 6] & (1L << i)) != 0)) {
                int index = matchedEnum.ordinal();
                newSet[index >>> 6] |= (1L << index);
            }
        }

        return newSet;
    }

    public static Object getListenerForClass(Class<?> clazz) {
        return ClassEventCounter.forClass(clazz);
    }

    public static int getReloadedCount(Object listener) {
        return ((ClassEventCounter) listener).getEventCount();
    }

    public static Object createEnumMapListener(EnumMapHook hook) {
        return new ReloaderClassListener(hook);
    }
}
