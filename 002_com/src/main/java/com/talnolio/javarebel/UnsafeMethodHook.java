/*
 * Sends calls of selected Unsafe methods to counterparts whose names come from
 * NativeMessDetector.jnimMethodName. At class initialisation it loads jdk.internal.misc.Unsafe, or
 * sun.misc.Unsafe if the first is absent. It then collects the six-parameter defineClass and
 * defineClass0 methods and the get, put, compare and weakCompareAndSet accessors whose first two
 * parameters are Object and long, along with the name-plus-descriptor key of each. Direct
 * invokevirtual calls and bound handles whose key is in that set are redirected; reflective calls
 * are not handled.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.methodhandle.LookupFactory;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Set;

/**
 * Redirects calls of selected Unsafe methods to their renamed counterparts.
 */
public final class UnsafeMethodHook implements BytecodeHook {
    /**
     * Each of these four fields reads the ones above it while initialising, so they must stay in
     * this order, or a null would be used.
     */
    private static final Class<?> UNSAFE_CLASS = loadUnsafeClass();
    private static final String UNSAFE_CLASS_NAME = TypeDescriptor.getInternalName(UNSAFE_CLASS);
    private static final Collection<Method> unsafeMethods = collectUnsafeMethods();
    private static final Collection<String> unsafeSignatures = collectUnsafeSignatures();

    private static Class<?> loadUnsafeClass() {
        try {
            return Class.forName("jdk.internal.misc.Unsafe");
        } catch (ClassNotFoundException exc) {
            try {
                return Class.forName("sun.misc.Unsafe");
            } catch (ClassNotFoundException exc2) {
                // With neither class present, initialisation of this hook fails.
                throw new IllegalStateException("No version of Unsafe found");
            }
        }
    }

    /**
     * Collect the Unsafe methods that are intercepted.
     *
     * @return the intercepted methods
     */
    private static Collection<Method> collectUnsafeMethods() {
        Collection<Method> methods = new HashSetBase<Method>(40);

        Method[] ms = SecureReflection.declaredMethods(UNSAFE_CLASS);

        for (Method m : ms) {
            String name = m.getName();
            Class<?>[] params = m.getParameterTypes();

            // The name and parameter count alone select these methods; parameter types are not
            // checked.
            if ((name.equals("defineClass") || name.equals("defineClass0")) && params.length == 6) {
                methods.add(m);
            } else {
                // accessors taking (Object, long) as their first parameters
                if (    (name.startsWith("get") ||
                        name.startsWith("put") ||
                        name.startsWith("compare") ||
                        name.startsWith("weakCompareAndSet")) &&
                        params.length > 1 &&
                        params[0] == Object.class &&
                        params[1] == Long.TYPE) {
                    methods.add(m);
                }
            }
        }

        return methods;
    }

    /**
     * Collect the name and descriptor of each intercepted method.
     *
     * @return set of name + descriptor strings
     */
    private static Collection<String> collectUnsafeSignatures() {
        Set<String> signatures = new HashSetBase<String>(unsafeMethods.size());

        for (Method m : unsafeMethods) {
            // The key is the name followed directly by the descriptor, the same concatenation
            // isUnsafeSignature looks up. It is compared with bytecode desc strings and
            // MethodType.toMethodDescriptorString(), so all three must use one form.
            signatures.add(m.getName() +
                TypeDescriptor.getMethodDescriptor(m));
        }

        return signatures;
    }

    public static boolean isUnsafeMethod(Method method) {
        // The declaring class is checked first, so a Method from another class never matches.
        return method.getDeclaringClass() == UNSAFE_CLASS &&
            unsafeMethods.contains(method);
    }

    /**
     * Matches name and descriptor only; both callers check the owner or class themselves before
     * relying on it.
     */
    public static boolean isUnsafeSignature(String name, String desc) {
        return unsafeSignatures.contains(name + desc);
    }

    @Override
    public boolean rewriteInstruction(MethodVisitor e, int opcode, String owner, String name, String desc, HookContext ctx) {
        // 182 = invokevirtual
        if (opcode == Opcodes.INVOKEVIRTUAL &&
                owner.equals(UNSAFE_CLASS_NAME)) {
            if (UNSAFE_CLASS_NAME.equals(ctx.getClassName())) {
                // don't change unsafe methods inside of the unsafe class
                return false;
            }
            if (isUnsafeSignature(name, desc)) {
                // Only callers whose internal name both starts with sun/reflect/Unsafe and ends
                // with FieldAccessorImpl keep the original call; every other caller is redirected.
                if (!ctx.getClassName().startsWith("sun/reflect/Unsafe") ||
                        !ctx.getClassName().endsWith("FieldAccessorImpl")) {
                    // call the renamed counterpart instead
                    e.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, NativeMessDetector.jnimMethodName(name), desc, false);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public HookResult invokeReflective(Method m, Object receiver, Object[] params) {
        return null;
    }

    @Override
    public MethodHandle bindHandle(MethodHandle h, Class<?> clazz, String name, MethodType type, boolean crcOnly) {
        // With crcOnly set, no handle is replaced, even for a matching Unsafe method.
        if (clazz == UNSAFE_CLASS && !crcOnly) {
            if (!isUnsafeSignature(name, type.toMethodDescriptorString())) {
                return null;
            }
            try {
                // The counterpart is found as a virtual method of the same type on the Unsafe
                // class, through a lookup made for that class. A missing counterpart surfaces as
                // IllegalStateException.
                return LookupFactory.forClass(clazz).findVirtual(
                      clazz,
                      NativeMessDetector.jnimMethodName(name),
                      type);
            } catch (Exception exc) {
                throw new IllegalStateException(exc);
            }
        }
        return null;
    }
}
