/*
 * Reflection bridge for reloadable classes: it lists the declared fields and methods of a class's
 * current version as rows, reads and writes single fields by name, invokes a method or constructor
 * picked by a type descriptor, maps a class to the class that stands in for it, and forces a
 * change check that initializes changed classes. The lookup, field and invoke methods log the
 * failing call with its arguments and then rethrow, so callers still see the exception. Fields and
 * members are made accessible on each call.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class ReloadSupport {
    private static final Class<?> objectClass = com.talnolio.jrebelbase.ReloadableObject.class;
    private static final Class<?> markerClass = com.talnolio.reload.Marker.class;

    /**
     * One logger shared by every method here; each catch block sends the failing call and its
     * arguments to it.
     */
    private static final RebelLogger logger = RebelLogger.getInstance("DII");
    
    /**
     * Empty body; calling it only ensures this class and its static fields are loaded and
     * initialized.
     */
    public static void init() {}

    /**
     * Returns null when the reloader does not treat c as reloadable, else one row per field
     * declared by c's current version: name, type descriptor, modifiers as a decimal string, the
     * reload-state string and the declaring class.
     */
    public static Object[][] getDeclaredFields(Class<?> c) throws Exception {
        try {
            List<Object[]> fields = new ArrayList<Object[]>();
            if (!ReloaderFactory.getInstance().isReloadableClass(c)) return null;
            
            // afterReload negates beforeReload() and the row negates it again, so the fourth entry
            // is the string form of beforeReload(), e.g. "true" before a reload.
            boolean afterReload = !com.talnolio.jrebelbase.facade.ReloadState.beforeReload();
            // c is swapped for its current version before reflection, so the rows describe the
            // latest loaded class; the error log below then names this swapped class.
            c = com.talnolio.jrebelbase.facade.ReloadVersions.getCurrentClass(c);

            for (Field f : c.getDeclaredFields()) {
                String name = f.getName();
                String desc = TypeDescriptor.getDescriptor(f.getType());
                fields.add(new Object[] { name, desc, String.valueOf(f.getModifiers()),
                        String.valueOf(!afterReload), f.getDeclaringClass() });
            }
            return fields.toArray(new Object[0][0]); 
        } catch (Exception e) {
            logger.error("getDeclaredFields(" + c + ')', e);
            throw e;
        }
    }
    
    /**
     * Searches only the fields c itself declares, so an inherited field ends in
     * NoSuchFieldException; c is used as given, not mapped to its current version, and obj is
     * ignored for a static field.
     */
    public static Object getFieldValue(Class<?> c, Object obj, String field) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(obj);
        } catch (Exception e) {
            logger.error("getFieldValue(" + c + ',' + obj + ',' + field + ')', e);
            throw e;
        }
    }
    
    /**
     * Same lookup as getFieldValue; getBoolean throws IllegalArgumentException unless the field is
     * a boolean.
     */
    public static boolean getFieldBooleanValue(Class<?> c, Object obj, String field) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.getBoolean(obj);
        } catch (Exception e) {
            logger.error("getFieldBooleanValue(" + c + ',' + obj + ',' + field + ')', e);
            throw e;
        }
    }
    
    /**
     * getByte accepts only a byte field, since nothing else widens to byte.
     */
    public static byte getFieldByteValue(Class<?> c, Object obj, String field) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.getByte(obj);
        } catch (Exception e) {
            logger.error("getFieldByteValue(" + c + ',' + obj + ',' + field + ')', e);
            throw e;
        }
    }

    /**
     * getShort accepts a short or a byte field, widening the byte.
     */
    public static short getFieldShortValue(Class<?> c, Object obj, String field) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.getShort(obj);
        } catch (Exception e) {
            logger.error("getFieldShortValue(" + c + ',' + obj + ',' + field + ')', e);
            throw e;
        }
    }
    
    /**
     * getChar accepts only a char field.
     */
    public static char getFieldCharValue(Class<?> c, Object obj, String field) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.getChar(obj);
        } catch (Exception e) {
            logger.error("getFieldCharValue(" + c + ',' + obj + ',' + field + ')', e);
            throw e;
        }
    }
    
    /**
     * getFloat also widens byte, short, char, int and long fields, e.g. an int holding 7 returns
     * 7.0f.
     */
    public static float getFieldFloatValue(Class<?> c, Object obj, String field) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.getFloat(obj);
        } catch (Exception e) {
            logger.error("getFieldFloatValue(" + c + ',' + obj + ',' + field + ')', e);
            throw e;
        }
    }
    
    /**
     * getDouble widens every numeric primitive and char, e.g. a float 1.5f returns 1.5.
     */
    public static double getFieldDoubleValue(Class<?> c, Object obj, String field) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.getDouble(obj);
        } catch (Exception e) {
            logger.error("getFieldDoubleValue(" + c + ',' + obj + ',' + field + ')', e);
            throw e;
        }
    }
    
    /**
     * getInt widens byte, short and char values; a long field throws IllegalArgumentException.
     */
    public static int getFieldIntValue(Class<?> c, Object obj, String field) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.getInt(obj);
        } catch (Exception e) {
            logger.error("getFieldIntValue(" + c + ',' + obj + ',' + field + ')', e);
            throw e;
        }
    }
    
    /**
     * getLong widens byte, short, char and int values, e.g. an int holding -1 returns -1L.
     */
    public static long getFieldLongValue(Class<?> c, Object obj, String field) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            return f.getLong(obj);
        } catch (Exception e) {
            logger.error("getFieldLongValue(" + c + ',' + obj + ',' + field + ')', e);
            throw e;
        }
    }
    
    /**
     * For a primitive field, set unboxes value and widens where allowed, e.g. an Integer 5 into a
     * long field stores 5L; null for a primitive field throws IllegalArgumentException.
     */
    public static void setFieldValue(Class<?> c, Object obj, String field, Object value) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(obj, value);
        } catch (Exception e) {
            logger.error("setFieldValue(" + c + ',' + obj + ',' + field + ',' + value + ')', e);
            throw e;
        }
    }

    /**
     * setBoolean fits only a boolean field.
     */
    public static void setFieldBooleanValue(Class<?> c, Object obj, String field, boolean value) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.setBoolean(obj, value);
        } catch (Exception e) {
            logger.error("setFieldBooleanValue(" + c + ',' + obj + ',' + field + ',' + value + ')', e);
            throw e;
        }
    }

    /**
     * setByte also widens into short, int, long, float and double fields, but not char.
     */
    public static void setFieldByteValue(Class<?> c, Object obj, String field, byte value) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.setByte(obj, value);
        } catch (Exception e) {
            logger.error("setFieldByteValue(" + c + ',' + obj + ',' + field + ',' + value + ')', e);
            throw e;
        }
    }

    /**
     * setShort widens into int, long, float and double fields, not char or byte.
     */
    public static void setFieldShortValue(Class<?> c, Object obj, String field, short value) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.setShort(obj, value);
        } catch (Exception e) {
            logger.error("setFieldShortValue(" + c + ',' + obj + ',' + field + ',' + value + ')', e);
            throw e;
        }
    }

    /**
     * setChar widens into int, long, float and double fields; a short field rejects it.
     */
    public static void setFieldCharValue(Class<?> c, Object obj, String field, char value) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.setChar(obj, value);
        } catch (Exception e) {
            logger.error("setFieldCharValue(" + c + ',' + obj + ',' + field + ',' + value + ')', e);
            throw e;
        }
    }

    /**
     * setFloat fits float and double fields only.
     */
    public static void setFieldFloatValue(Class<?> c, Object obj, String field, float value) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.setFloat(obj, value);
        } catch (Exception e) {
            logger.error("setFieldFloatValue(" + c + ',' + obj + ',' + field + ',' + value + ')', e);
            throw e;
        }
    }

    /**
     * setDouble fits only a double field.
     */
    public static void setFieldDoubleValue(Class<?> c, Object obj, String field, double value) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.setDouble(obj, value);
        } catch (Exception e) {
            logger.error("setFieldDoubleValue(" + c + ',' + obj + ',' + field + ',' + value + ')', e);
            throw e;
        }
    }

    /**
     * setInt widens, e.g. 3 into a long field stores 3L; byte, short and char fields reject it.
     */
    public static void setFieldIntValue(Class<?> c, Object obj, String field, int value) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.setInt(obj, value);
        } catch (Exception e) {
            logger.error("setFieldIntValue(" + c + ',' + obj + ',' + field + ',' + value + ')', e);
            throw e;
        }
    }

    /**
     * setLong fits long, float and double fields.
     */
    public static void setFieldLongValue(Class<?> c, Object obj, String field, long value) throws Exception {
        try {
            Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.setLong(obj, value);
        } catch (Exception e) {
            logger.error("setFieldLongValue(" + c + ',' + obj + ',' + field + ',' + value + ')', e);
            throw e;
        }
    }

    /**
     * Same filter and version swap as getDeclaredFields, but each row has seven entries: name,
     * descriptor, modifiers, reload-state string, declaring class, then name and descriptor again.
     * Constructors come first under the name <init>, then declared methods; inherited methods are
     * not listed.
     */
    public static Object[][] getDeclaredMethods(Class<?> c) throws Exception {
        try {
            List<Object[]> methods = new ArrayList<Object[]>();
            if (!ReloaderFactory.getInstance().isReloadableClass(c)) return null;

            boolean afterReload = !com.talnolio.jrebelbase.facade.ReloadState.beforeReload();
            c = com.talnolio.jrebelbase.facade.ReloadVersions.getCurrentClass(c);

            for (Constructor<?> con : c.getDeclaredConstructors()) {
                String name = "<init>";
                String desc = TypeDescriptor.getConstructorDescriptor(con);
                methods.add(new Object[] { name, desc, String.valueOf(con.getModifiers()),
                        String.valueOf(!afterReload), con.getDeclaringClass(), name, desc });
            }
            
            for (Method m : c.getDeclaredMethods()) {
                String name = m.getName();
                String desc = TypeDescriptor.getMethodDescriptor(m);

                methods.add(new Object[] { name, desc, String.valueOf(m.getModifiers()), String.valueOf(!afterReload),
                        m.getDeclaringClass(), name, desc });
            }
            return methods.toArray(new Object[0][0]); 
        } catch (Exception e) {
            logger.error("getDeclaredMethods(" + c + ')', e);
            throw e;
        }
    }
    
    /**
     * Converts the argument types in desc to classes through c's loader and picks the member
     * declared on c with exactly those parameters; for a constructor obj is ignored and a new
     * instance returned.
     */
    public static Object invokeMethod(Class<?> c, Object obj, String m, String desc, 
            Object[] args) throws Throwable {
        try {
            Class<?>[] paramTypes = toClasses(TypeDescriptor.getArgumentTypes(desc), c.getClassLoader());
            if (MethodNames.isConstructor(m)) {
                Constructor<?> con = c.getDeclaredConstructor(paramTypes);
                con.setAccessible(true);
                return con.newInstance(args);
            } else {
                Method method = c.getDeclaredMethod(m, paramTypes);
                method.setAccessible(true);
                return method.invoke(obj, args);
            }
        } catch (Throwable t) {
            Throwable cause = t;
            // The target's own exception is unwrapped from InvocationTargetException, so the log
            // and the caller get it rather than the reflection wrapper.
            if (t instanceof InvocationTargetException) cause = t.getCause();
            logger.error("invokeMethod(" + c + ',' + obj + ',' + m + ',' + desc + ",argsLen:"
                    + args.length + ')', cause);
            throw cause;
        }
    }

    /**
     * Starts from c's current version and asks its reload tracker to map the unversioned name in
     * slash form, e.g. a.b.Outer$Inner is passed as a/b/Outer$Inner; a different mapped name is
     * loaded through the module group of that loader, and a null result keeps the current version.
     */
    public static Class<?> mapInnerClass(Class<?> c) {
        try {
            Class<?> current = com.talnolio.jrebelbase.facade.ReloadVersions.getCurrentClass(c);
            com.talnolio.reload.ReloadTracker tracker = com.talnolio.reload.ReloadTracker.findByName(current.getName());
            String origFullName = com.talnolio.reload.ModuleRegistry.getUnversionedName(current).replace('.', '/');
            String mappedFullName = tracker.mapName(origFullName, current.getClassLoader());
            
            if (!mappedFullName.equals(origFullName)) {
                Class<?> nc = com.talnolio.reload.ModuleRegistry.getModuleGroup(current.getClassLoader())
                        .loadClass(mappedFullName);
                if (nc != null) {
                    current = nc;
                }
            }
            if (current != c) {
                // initialize the class if it differs from the given one
                initClass(current);
            }
            
            return current;
        } catch (Throwable t) {
            logger.error("mapInnerClass(" + c + ')', t);
            // Unchecked exceptions pass through unchanged; checked exceptions and errors are
            // wrapped in a RuntimeException with the original as cause.
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new RuntimeException("mapInnerClass()", t);
        }
    }
    
    /**
     * Forces the reloader and change detector to check now and, if clazz has changed, initializes
     * its current version. The inner finally also runs on the early return, so the end time is
     * logged and force checking switched off; the outer finally stops the timer even if that
     * fails.
     */
    public static void checkAndReload(Class<?> clazz) {
        logger.info("Start checkAndReload(" + clazz + ')');
        StopWatch timer = PerfTimer.start("checkAndReload");
        try {
            long startTime = System.currentTimeMillis();
            ReloaderFactory.getInstance().forceCheck();
            com.talnolio.reload.ClassChangeDetector.enableForceCheck();
            try {
                if (!com.talnolio.reload.ClassChangeDetector.hasChangedClasses(clazz)) return;
                initClass(com.talnolio.jrebelbase.facade.ReloadVersions.getCurrentClass(clazz));
            } finally {
                logger.info("End checkAndReload(" + clazz + "), time="
                        + (System.currentTimeMillis() - startTime) + "ms");
                com.talnolio.reload.ClassChangeDetector.disableForceCheck();
            }
        } finally {
            timer.stop();
        }
    }
    
    /**
     * A null array returns before logging or timing. When hasChangedClasses reports a change for
     * the array, the current version of every listed class is initialized, not just the changed
     * ones.
     */
    public static void checkAndReload(Class<?>[] classes) {
        if (classes == null) return;
        logger.info("Start checkAndReload(" + Arrays.toString(classes) + ')');
        StopWatch timer = PerfTimer.start("checkAndReload2");
        try {
            long startTime = System.currentTimeMillis();
            ReloaderFactory.getInstance().forceCheck();
            com.talnolio.reload.ClassChangeDetector.enableForceCheck();
            try {
                if (!com.talnolio.reload.ClassChangeDetector.hasChangedClasses(classes)) return;
                
                for (Class<?> clazz : classes) {
                    initClass(com.talnolio.jrebelbase.facade.ReloadVersions.getCurrentClass(clazz));
                }
            } finally {
                logger.info("End checkAndReload(" + Arrays.toString(classes) + "), time="
                        + (System.currentTimeMillis() - startTime) + "ms");
                com.talnolio.reload.ClassChangeDetector.disableForceCheck();
            }
        } finally {
            timer.stop();
        }
    }

    /**
     * Runs the static initializer of clazz if it has not run; anything thrown, including an
     * initializer failure, is swallowed, so callers never see it.
     */
    private static void initClass(Class<?> clazz) {
        try {
            ResourceInit.UNSAFE.ensureClassInitialized(clazz);
        } catch (Throwable t) {
            // do nothing
        }
    }
    
    /**
     * The eight primitive types searched by primitiveClassByName; void is handled in toClass.
     */
    private static final Class<?>[] primitiveClasses = { boolean.class, byte.class, char.class,
            short.class, int.class, long.class, float.class, double.class };

    /**
     * Keeps descriptor order, so the result matches the parameter order getDeclaredConstructor and
     * getDeclaredMethod expect.
     */
    private static Class<?>[] toClasses(TypeDescriptor[] tds, ClassLoader cl) throws ClassNotFoundException {
        Class<?>[] classes = new Class<?>[tds.length];
        for (int i = 0; i < tds.length; i++) {
            classes[i] = toClass(tds[i], cl);
        }
        return classes;
    }

    // kind 10: class type, 9: array type, 0: void, otherwise a primitive
    private static Class<?> toClass(TypeDescriptor td, ClassLoader cl) throws ClassNotFoundException {
        if (td.getSort() == 10) {
            return cl.loadClass(td.getClassName());
        } else if (td.getSort() == 9) {
            // The array class is built outward from its element class, one dimension per pass,
            // e.g. int[][] goes int, int[], int[][].
            Class<?> component = toClass(td.getElementType(), cl);
            // lots of unneccessary array creation here ...
            for (int i = 0; i < td.getDimensions(); i++) {
                component = Array.newInstance(component, 0).getClass();
            }
            return component;
        } else if (td.getSort() == 0) {
            return Void.TYPE;
        }
        return primitiveClassByName(td.getClassName());
    }

    private static Class<?> primitiveClassByName(String typeName) {
        // Names longer than eight characters cannot be primitive names and return null without the
        // loop; an unmatched name also returns null.
        if (typeName.length() > 8) return null;
        for (int i = 0; i < primitiveClasses.length; i++) {
            Class<?> c = primitiveClasses[i];
            if (c.getName().equals(typeName)) {
                return c;
            }
        }
        return null;
    }
    
    public static Class<?> getCurrentClass(Class<?> c) {
        return com.talnolio.jrebelbase.facade.ReloadVersions.getCurrentClass(c);
    }
    
    public static Class<?> getObjectClass() {
        return objectClass;
    }

    public static Class<?> getMarkerClass() {
        return markerClass;
    }

    private static final Class<?>[] stackTraceClasses = { Array.class, com.talnolio.jrebelbase.facade.ReflectionForwarder.class,
            com.talnolio.jrebelbase.facade.ThreadInfoFilter.class, com.talnolio.jrebelbase.facade.CastConverter.class};
    
    /**
     * Returns the same static array on every call, so a change made by one caller is seen by all
     * later callers.
     */
    public static Class<?>[] getStackTraceClasses() {
        return stackTraceClasses;
    }

}
