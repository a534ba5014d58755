/*
 * Strips runtime-added members from reflection results so callers see only declared ones:
 * _jr$-prefixed fields and methods, serialVersionUID once a _jr$$SID field has been met, hidden
 * bridge methods, synthetic constructors taking a single VersionedBase, the Tagged interface and a
 * trailing ModifiersAnnotation. Each filter returns its input unchanged when the array is empty
 * (or null, where checked) or the VM has not booted. The field and method classification is cached
 * per member as an int through VmAccess.getRebelMember and setRebelMember, and filterMethods and
 * fixBridgeMethods share it through getMemberFlags.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.TypeDescriptor;
import com.talnolio.javarebel.MethodResolver;
import com.talnolio.javarebel.EnvironmentCheck;
import com.talnolio.javarebel.PerfTimer;
import com.talnolio.javarebel.Opcodes;
import com.talnolio.jrebelbase.Tagged;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.VmBooted;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.StopWatch;

/**
 * Recognize and exclude JRebel-related pseudo members.
 */
public class MemberFilter {

    /**
     * Field flags. A zero from VmAccess means the member is not yet classified, so every computed
     * value carries FLAG_VISIBLE to stay non-zero and count as cached next time.
     */
    private static final int FLAG_VISIBLE = 1;
    private static final int FLAG_JAVELEON = 1 << 1;
    private static final int FLAG_SID = 1 << 2;
    private static final int FLAG_SERIAL_VERSION = 1 << 3;

    /**
     * Method flags reuse the bit values of FLAG_SID and FLAG_SERIAL_VERSION; each set is tested
     * only on its own member kind, fields in filterFields and methods in getMemberFlags.
     */
    private static final int FLAG_BRIDGE = 1 << 2;
    private static final int FLAG_SYNTHETIC = 1 << 3;

    /**
     * Check if member belongs to JRebel internals.
     *
     * @param name The member name to test.
     * @return true if member is a JRebel-specific pseudo-member.
     */
    public static boolean isJaveleonMember(String name) {
        // Prefix match only, so both _jr$$SID and _jr$gOrg count.
        return name.startsWith("_jr$");
    }

    /**
     * Filter and return a new array containing only non-JRebel-related members.
     *
     * @param members The original array.
     * @return An array without JRebel members.
     */
    public static Field[] filterFields(Field[] members) {
        if (members.length == 0 || !VmBooted.booted) {
            return members;
        }
        // The timer is stopped in finally, so it ends on every exit path.
        StopWatch stopWatch = PerfTimer.start("filter#field");
        try {
            boolean containsSidField = false;
            // Oversized buffer filled up to count, then trimmed; for [a, _jr$x, b] count ends at 2
            // and res holds [a, b].
            Field[] result = new Field[members.length];
            int count = 0;
            for (Field member : members) {
                int flags = VmAccess.getRebelMember(member);
                if (flags == 0) {
                    flags = FLAG_VISIBLE;
                    if (isJaveleonMember(member.getName())) {
                        flags |= FLAG_JAVELEON;
                        if (member.getName().equals("_jr$$SID")) {
                            flags |= FLAG_SID;
                        }
                    }
                    else if (member.getName().equals("serialVersionUID")) {
                        flags |= FLAG_SERIAL_VERSION;
                    }
                    VmAccess.setRebelMember(member, flags);
                }
                if ((flags & FLAG_SID) != 0) {
                    containsSidField = true;
                }
                // A field is kept unless it is a _jr$ member, or it is serialVersionUID and a
                // _jr$$SID field has already been visited; containsSidField only covers earlier
                // entries, so the result depends on array order.
                if ((flags & FLAG_JAVELEON) == 0 && ((flags & FLAG_SERIAL_VERSION) == 0 || !containsSidField)) {
                    result[count++] = member;
                }
            }
            Field[] res = new Field[count];
            System.arraycopy(result, 0, res, 0, count);
            return res;
        } finally {
            stopWatch.stop();
        }
    }

    /**
     * Detect &amp; mark JRebel-specific methods.
     * 
     * @param method The original method.
     * @return The cached member flags of the method.
     */
    private static int getMemberFlags(Method method) {
        int flags = VmAccess.getRebelMember(method);
        if (flags == 0) {
            flags = FLAG_VISIBLE;
            if (isJaveleonMember(method.getName())) {
                flags |= FLAG_JAVELEON;
            }
            else {
                // Bridge status comes from the ACC_BRIDGE bit of the raw modifiers that VmAccess
                // returns.
                int modifiers = VmAccess.getRawModifiers(method);
                final boolean bridge = (modifiers & Opcodes.ACC_BRIDGE) != 0;
                // MethodResolver is consulted only after the first reload and only for bridges. A
                // bridge found in the index is marked synthetic and hidden; any other bridge is
                // only marked as a bridge.
                final MethodResolver index = ReloadState.beforeReload() || !bridge ? null : MethodResolver.forClass(method.getDeclaringClass());
                if (index != null && index.containsMethod(method)) {
                    flags |= FLAG_SYNTHETIC; 
                }
                else if (bridge) {
                    flags |= FLAG_BRIDGE;
                }
            }
            VmAccess.setRebelMember(method, flags);
        }
        return flags;
    }

    public static Method[] filterMethods(Method[] members) {
        if (members.length == 0 || !VmBooted.booted) {
            return members;
        }
        StopWatch stopWatch = PerfTimer.start("filter#method");
        try {
            // Non-bridges keep their relative order and bridges are appended after them, so
            // [bridge m, n, k] becomes [n, k, m]; on IBM or OpenJ9, bridges are not separated and
            // stay in place.
            ArrayList<Method> nonBridges = new ArrayList<>(members.length);
            ArrayList<Method> bridges = new ArrayList<>(members.length);
            for (Method member : members) {
                int flags = getMemberFlags(member);
                // Hidden: any _jr$ name, or a bridge that MethodResolver lists for its declaring
                // class after the first reload.
                boolean filtered = (flags & FLAG_JAVELEON) != 0  
                           || (flags & FLAG_SYNTHETIC) != 0;
                if (!filtered) {
                    if ((flags & FLAG_BRIDGE) != 0 && !EnvironmentCheck.isIbmOrOpenJ9()) {
                        bridges.add(toOriginalMethod(member));
                    }
                    else {
                        nonBridges.add(toOriginalMethod(member));
                    }
                }
            }
            nonBridges.addAll(bridges);
            return nonBridges.toArray(new Method[nonBridges.size()]);
        } finally {
            stopWatch.stop();
        }
    }

    /**
     * Only on IBM or OpenJ9, a method declared by VersionedBase is swapped for the Object method
     * with the same TypeDescriptor key from MethodCache; with no match, or on other VMs, the
     * member is returned as is.
     */
    private static Method toOriginalMethod(Method member) {
        if (EnvironmentCheck.isIbmOrOpenJ9() && member.getDeclaringClass() == VersionedBase.class) {
            String signature = TypeDescriptor.methodKey(member);
            Method m = MethodCache.METHODS_BY_KEY.get(signature);
            if (m != null) {
                return m;
            }
        }
        return member;
    }

    /**
     * Removes one Tagged entry: a trailing one is dropped, one elsewhere is overwritten by the
     * last interface, so [Tagged, A, B] becomes [B, A]; without Tagged the input array itself is
     * returned.
     */
    public static Class<?>[] filterInterfaces(Class<?>[] members) {
        if (members.length == 0 || !VmBooted.booted) {
            return members;
        }
        if (members.length == 1 && members[0] == Tagged.class) {
            return new Class[0];
        }
        // Copy of every entry but the last; it is discarded when no Tagged is found.
        Class<?>[] subclasses = new Class<?>[members.length - 1];
        System.arraycopy(members, 0, subclasses, 0, members.length - 1);
        if (members[members.length - 1] == Tagged.class) {
            return subclasses;
        }
        for (int i = 0; i < subclasses.length; i++) {
            if (subclasses[i] == Tagged.class) {
                subclasses[i] = members[members.length - 1];
                return subclasses;
            }
        }
        return members;
    }

    /**
     * Filter out the trailing marker annotation.
     */
    public static Annotation[] filterAnnotations(Annotation[] annotations) {
        if (annotations == null || annotations.length == 0 || !VmBooted.booted) {
            return annotations;
        }
        StopWatch stopWatch = PerfTimer.start("filter#annotation");
        try {
            int index = annotations.length - 1;
            // Only a trailing ModifiersAnnotation is removed; one anywhere else is kept.
            if (!annotations[index].annotationType().equals(ModifiersAnnotation.class)) {
                return annotations;
            }
            // Index 0 means the marker was the only annotation.
            if (index == 0) {
                return new Annotation[0];
            }
            Annotation[] result = new Annotation[index];
            System.arraycopy(annotations, 0, result, 0, index);
            return result;
        } finally {
            stopWatch.stop();
        }
    }

    /**
     * Filter out enhanced constructor.
     *
     * @param members array to test.
     * @return array without pseudo-constructor.
     */
    public static Constructor<?>[] filterConstructors(Constructor<?>[] members) {
        if (members == null || members.length == 0 || !VmBooted.booted) {
            return members;
        }
        StopWatch stopWatch = PerfTimer.start("filter#constructor");
        try {
            List<Constructor<?>> result = new ArrayList<Constructor<?>>(members.length);
            boolean found = false;
            for (Constructor<?> member : members) {
                boolean filtered = false;
                // Only a synthetic constructor whose sole parameter is VersionedBase is removed; a
                // non-synthetic (VersionedBase) constructor stays.
                if ((member.getModifiers() & Opcodes.ACC_SYNTHETIC) != 0) {
                    Class<?>[] types = member.getParameterTypes();
                    if (types.length == 1 && types[0] == VersionedBase.class) {
                        found = true;
                        filtered = true;
                    }
                }
                if (!filtered) {
                    result.add(member);
                }
            }
            // When nothing was removed, the caller gets the original array, not the copy.
            return !found ? members : result.toArray(new Constructor[result.size()]);
        } finally {
            stopWatch.stop();
        }
    }

    /**
     * Works in place on the first count entries, so count must not exceed the array length. Each
     * entry whose flags carry FLAG_SYNTHETIC (a bridge listed by MethodResolver after the first
     * reload) becomes VersionedBase._jr$gOrg from MethodCache.
     */
    public static void fixBridgeMethods(Method[] possiblyBridges, int count) {
        for (int i = 0; i < count; i++) {
            boolean synth = (getMemberFlags(possiblyBridges[i]) & FLAG_SYNTHETIC) != 0;
            if (synth) {
                possiblyBridges[i] = MethodCache.GOR_METHOD;
            }
        }
    }
}
