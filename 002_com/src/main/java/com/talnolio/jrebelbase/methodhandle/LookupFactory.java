/*
 * Creates MethodHandles.Lookup objects for any class by calling Lookup's non-public constructors,
 * which SecureReflection finds once in the static initializer. The initializer picks the access
 * mode, finds the (Class) constructor and either the (Class, int) or the (Class, Class, int)
 * constructor, and builds one shared lookup on Object with that mode. forClass and
 * forClassWithMode go through whichever int-taking constructor was found, while forClassDirect
 * uses the one-argument constructor and so the JDK's own default modes.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.EnvironmentCheck;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.SecureReflection;

import java.lang.invoke.MethodHandles.Lookup;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public final class LookupFactory {

    static final Logger2 log = Logger2.getLogger("MethodHandles");

    private static final Constructor<Lookup> classLookupCtor;
    private static final Constructor<Lookup> classIntCtor;
    private static final Constructor<Lookup> classClassIntCtor;
    private static final Lookup privilegedLookup;
    /**
     * Mode used by forClass and by privilegedLookup: the INTERNAL_PRIVILEGED value on JVMs that
     * EnvironmentCheck.isIbmOrOpenJ9 reports below Java 17, and -1 everywhere else.
     */
    private static final int lookupMode;

    static {
        Constructor<Lookup> classCtor = null;
        Constructor<Lookup> intCtor = null;
        Constructor<Lookup> classClassCtor = null;
        Lookup lookup = null;
        if (EnvironmentCheck.isIbmOrOpenJ9() && EnvironmentUtil.getJavaVersion() < 17) {
            lookupMode = getPrivilegedMode();
        } else {
            lookupMode = -1;
        }
        // Any Throwable is logged and swallowed so the class still initializes; whatever was not
        // found yet stays null, e.g. if the (Class) constructor is absent, all three constructors
        // and privilegedLookup end up null.
        try {
            classCtor = SecureReflection.findAccessibleConstructor(Lookup.class, Class.class);

            // some JDKs lack the (Class, int) constructor and have (Class, Class, int) instead
            try {
                intCtor = SecureReflection.findAccessibleConstructor(Lookup.class, Class.class, int.class);
                lookup = intCtor.newInstance(Object.class, lookupMode);
            } catch (NoSuchMethodException e) {
                classClassCtor = SecureReflection.findAccessibleConstructor(Lookup.class, Class.class, Class.class, int.class);
                // The middle Class argument is passed as null; only the lookup class and the mode
                // are given.
                lookup = classClassCtor.newInstance(Object.class, null, lookupMode);
            }
        } catch (Throwable t) {
            log.error("Error while initializing MethodHandle support", t);
        }
        classLookupCtor = classCtor;
        classIntCtor = intCtor;
        classClassIntCtor = classClassCtor;
        privilegedLookup = lookup;
    }

    private static int getPrivilegedMode() {
        try {
            // Reads the static INTERNAL_PRIVILEGED field of Lookup; any exception, including a
            // missing field, makes the method return 16 instead.
            Field field = SecureReflection.findAccessibleField(Lookup.class, "INTERNAL_PRIVILEGED");
            return (int) field.get(null);
        } catch (Exception e) {
            return 16;
        }
    }

    /**
     * Null when the static initializer could not build the lookup.
     */
    public static Lookup getPrivilegedLookup() {
        return privilegedLookup;
    }

    public static Lookup forClass(Class<?> lookupClass) {
        return forClassWithMode(lookupClass, lookupMode);
    }

    public static Lookup forClassDirect(Class<?> lookupClass) {
        try {
            return classLookupCtor.newInstance(lookupClass);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Rethrows the constructor's own failure rather than the reflection wrapper, so
            // callers see the real cause.
            throw new RuntimeException(e.getCause()); // NOSONAR

        }
    }

    public static Lookup forClassWithMode(Class<?> lookupClass, int accessMode) {
        try {
            // At most one of the two int-taking constructors is non-null after initialization, so
            // this picks the one the running JDK has.
            return classClassIntCtor != null
                    ? classClassIntCtor.newInstance(lookupClass, null, accessMode)
                    : classIntCtor.newInstance(lookupClass, accessMode);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause()); // NOSONAR
        }
    }
}
