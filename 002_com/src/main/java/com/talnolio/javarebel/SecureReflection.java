/*
 * Looks up the methods, fields and constructors declared by one class, not inherited ones, and can
 * force them accessible. Each lookup runs directly when no SecurityManager is installed, and
 * otherwise the same body runs inside SecurityController.doWithoutSecurityManager. The find and
 * findAccessible variants only fix the accessible flag passed to the matching lookup method.
 * hasMethod and the return-type searches are built on these lookups.
 */
package com.talnolio.javarebel;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class SecureReflection {
    public static Method[] declaredMethods(final Class<?> type) {
        if (System.getSecurityManager() == null) {
            return type.getDeclaredMethods();
        } else {
            return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Method[]>) () -> type.getDeclaredMethods());
        }
    }

    public static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        return lookupMethod(false, type, name, parameterTypes);
    }

    public static Method findAccessibleMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        return lookupMethod(true, type, name, parameterTypes);
    }

    /**
     * Throws NoSuchMethodException when no declared method has this name and these exact parameter
     * types. With accessible true, setAccessible(true) has already been called on the returned
     * Method.
     */
    public static Method lookupMethod(final boolean accessible, final Class<?> type, final String name, final Class<?>... parameterTypes) throws NoSuchMethodException {
        if (System.getSecurityManager() == null) {
            final Method m = type.getDeclaredMethod(name, parameterTypes);

            if (accessible) {
                m.setAccessible(true);
            }

            return m;
        } else {
            try {
                return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedExceptionAction<Method>) () -> {
                    Method m = type.getDeclaredMethod(name, parameterTypes);
                    if (accessible) {
                        m.setAccessible(true);
                    }

                    return m;
                });
            } catch (SecurityController.PrivilegedActionException e) {
                // The privileged action wraps checked exceptions. Rethrowing a
                // NoSuchMethodException cause as itself makes both paths throw the same type, and
                // any other cause becomes an IllegalStateException.
                if (e.getCause() instanceof NoSuchMethodException) {
                    throw (NoSuchMethodException) e.getCause();
                } else {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Uses the accessible lookup, so a found method also gets setAccessible(true). Only
     * NoSuchMethodException maps to false; an IllegalStateException or any other runtime exception
     * from the lookup propagates.
     */
    public static boolean hasMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            findAccessibleMethod(type, name, parameterTypes);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    public static Method findMethodWithReturn(Class<?> type,
                                              String methodName,
                                              Class<?> returnType,
                                              Class<?>... parameterTypes) {
        return lookupMethodWithReturn(false, type, methodName, returnType, parameterTypes);
    }

    public static Method findAccessibleMethodWithReturn(Class<?> type,
                                                        String methodName,
                                                        Class<?> returnType,
                                                        Class<?>... parameterTypes) {
        return lookupMethodWithReturn(true, type, methodName, returnType, parameterTypes);
    }

    /**
     * Scans the declared methods and returns the first one with the same name, the same parameter
     * types and exactly the same return type; a subtype of returnType does not match. Returns null
     * rather than throwing when nothing matches.
     */
    public static Method lookupMethodWithReturn(boolean accessible,
                                                Class<?> type,
                                                String methodName,
                                                Class<?> returnType,
                                                Class<?>... parameterTypes) {
        for (Method m : declaredMethods(type)) {
            Class<?>[] declaredParams = m.getParameterTypes();
            // A null parameterTypes array, possible only when passed explicitly, matches a
            // no-argument method. The separate check is needed because Arrays.equals(null, new
            // Class[0]) is false, while an empty varargs call already matches through
            // Arrays.equals.
            if (methodName.equals(m.getName())
                    && ((parameterTypes == null && declaredParams.length == 0)
                    || Arrays.equals(parameterTypes, declaredParams))
                    && returnType.equals(m.getReturnType())) {

                if (accessible) {
                    // Goes through makeAccessible, so the same SecurityManager branching applies
                    // here.
                    makeAccessible(m);
                }

                return m;
            }
        }

        return null;
    }

    public static Field[] declaredFields(final Class<?> type) {
        if (System.getSecurityManager() == null) {
            return type.getDeclaredFields();
        } else {
            return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Field[]>) () -> type.getDeclaredFields());
        }
    }

    public static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        return lookupField(false, type, name);
    }

    public static Field findAccessibleField(Class<?> type, String name) throws NoSuchFieldException {
        return lookupField(true, type, name);
    }

    /**
     * Same structure as lookupMethod: NoSuchFieldException reaches the caller unwrapped from
     * either path, and other failures under a SecurityManager become IllegalStateException.
     */
    public static Field lookupField(final boolean accessible, final Class<?> type, final String name) throws NoSuchFieldException {
        if (System.getSecurityManager() == null) {
            final Field f = type.getDeclaredField(name);

            if (accessible) {
                f.setAccessible(true);
            }

            return f;
        } else {
            try {
                return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedExceptionAction<Field>) () -> {
                    Field f = type.getDeclaredField(name);
                    if (accessible) {
                        f.setAccessible(true);
                    }

                    return f;
                });
            } catch (SecurityController.PrivilegedActionException e) {
                if (e.getCause() instanceof NoSuchFieldException) {
                    throw (NoSuchFieldException) e.getCause();
                } else {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public static Constructor<?>[] declaredConstructors(final Class<?> type) {
        if (System.getSecurityManager() == null) {
            return type.getDeclaredConstructors();
        } else {
            return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Constructor<?>[]>) () -> type.getDeclaredConstructors());
        }
    }

    public static <T> Constructor<T> findConstructor(Class<T> type, Class<?>... parameterTypes) throws NoSuchMethodException {
        return lookupConstructor(false, type, parameterTypes);
    }

    public static <T> Constructor<T> findAccessibleConstructor(Class<T> type, Class<?>... parameterTypes) throws NoSuchMethodException {
        return lookupConstructor(true, type, parameterTypes);
    }

    /**
     * Matches a declared constructor by exact parameter types. A missing one raises
     * NoSuchMethodException from either path, unwrapped as in lookupMethod.
     */
    public static <T> Constructor<T> lookupConstructor(final boolean accessible, final Class<T> type, final Class<?>... parameterTypes) throws NoSuchMethodException {
        if (System.getSecurityManager() == null) {
            final Constructor<T> c = type.getDeclaredConstructor(parameterTypes);

            if (accessible) {
                c.setAccessible(true);
            }

            return c;
        } else {
            try {
                return SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedExceptionAction<Constructor<T>>) () -> {
                    Constructor<T> c = type.getDeclaredConstructor(parameterTypes);
                    if (accessible) {
                        c.setAccessible(true);
                    }

                    return c;
                });
            } catch (SecurityController.PrivilegedActionException e) {
                if (e.getCause() instanceof NoSuchMethodException) {
                    throw (NoSuchMethodException) e.getCause();
                } else {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * The action is typed Void, so it returns null only to satisfy PrivilegedAction.
     */
    public static void makeAccessible(final AccessibleObject object) {
        if (System.getSecurityManager() == null) {
            object.setAccessible(true);
        } else {
            SecurityController.doWithoutSecurityManager((SecurityController.PrivilegedAction<Void>) () -> {
                object.setAccessible(true);
                return null;
            });
        }
    }
}
