/*
 * Runs when a reloaded enum class is initialized. Each of its constants is paired by name with the
 * matching constant of the previous module's version of the class. Both are passed to
 * InstanceState.share, the new constant gets _jr$null and _jr$init, and each is added to its own
 * module. It also refreshes static final MIN_VALUE and MAX_VALUE fields of another loaded version
 * of the class with the new first and last constants. It does nothing when there is no defining
 * module, no previous module, or no previous class, and it logs any reflective failure, which ends
 * the transfer.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Transfers enum constant state from the previous version of a reloaded enum class.
 *
 */
public class EnumTransfer {

    private static final RebelLogger log = ReloadLog.log;

    public static void clInitEnumTransfer(Class<?> cls) {
        ReloadModule module = ReloadRegistry.getDefiningModule(cls);
        if (module == null) {
            return;
        }
        ReloadModule previous = module.getPrevious();
        if (previous == null) {
            return;
        }
        Class<?> previousClass = previous.resolveClass(cls);
        if (previousClass == null) {
            return;
        }

        try {
            Method values = cls.getMethod("values");
            values.setAccessible(true);
            Method prevValues = previousClass.getMethod("values");
            prevValues.setAccessible(true);
            Enum[] enums = (Enum[])values.invoke(null);
            Enum[] prevEnums = (Enum[])prevValues.invoke(null);

            // Matching goes by name, not ordinal. A constant that moved keeps its partner, while a
            // new or renamed constant gets none and is skipped.
            HashMap<String, Enum> prevEnumMap = new HashMap<String, Enum>();
            for (Enum prevEnum : prevEnums) {
                prevEnumMap.put(prevEnum.name(), prevEnum);
            }

            for (Enum enm : enums) {
                Enum prevEnum = prevEnumMap.get(enm.name());
                if (prevEnum != null && enm.name().equals(prevEnum.name())) {
                    Reloadable rEnm = (Reloadable)enm;
                    Reloadable rPrevEnm = (Reloadable)prevEnum;
                    InstanceState.share(rPrevEnm, rEnm);
                    rEnm._jr$null();
                    rEnm._jr$init();
                    previous.addInstance(rPrevEnm);
                    module.addInstance(rEnm);
                }
            }

            // Update MIN_VALUE / MAX_VALUE constants of another version of the class
            if (enums.length > 0) {
                Class<?> otherVersion = findOtherVersion(cls);
                if (otherVersion != null && otherVersion != cls) {
                    try {
                        // A field is set only when that version declares it as static, final, not
                        // an enum constant and typed as that version itself, and the constant is
                        // first converted to that version. Both lookups share one try, so a
                        // missing MIN_VALUE also leaves MAX_VALUE unset.
                        Field minField = otherVersion.getDeclaredField("MIN_VALUE");
                        if (!minField.isEnumConstant() && Modifier.isFinal(minField.getModifiers())
                                && Modifier.isStatic(minField.getModifiers()) && minField.getType() == otherVersion) {
                            FieldAccessor2.setValue(minField, null, ObjectConverter.convertArgument(
                                    enums[0], otherVersion));
                        }
                        Field maxField = otherVersion.getDeclaredField("MAX_VALUE");
                        if (!maxField.isEnumConstant() && Modifier.isFinal(maxField.getModifiers())
                                && Modifier.isStatic(maxField.getModifiers()) && maxField.getType() == otherVersion) {
                            FieldAccessor2.setValue(maxField, null, ObjectConverter.convertArgument(enums[enums.length - 1],
                                    otherVersion));
                        }

                    } catch (NoSuchFieldException e) {
                        // No such constants.
                    }
                }
            }
        } catch (Exception e) {
            log.errorEcho(e);
        }
    }

    /**
     * Returns the class from the first module, in getModules order, whose lookup of the
     * marker-stripped name finds one; this can be type itself, which the caller skips. type must
     * have a defining module.
     */
    private static final Class<?> findOtherVersion(Class<?> type) {
        ReloadModuleGroup src = ReloadRegistry.getDefiningModule(type).getGroup();
        String className = ReloadRegistry.stripMarker(type.getName());
        for (ReloadModule mdl : src.getModules()) {
            Class<?> cls = mdl.findClass(mdl.lookupName(className));
            if (cls != null) {
                return cls;
            }
        }
        return null;
    }
}
