/*
 * Collects once, at class initialization, the names of methods that MethodHandle and VarHandle
 * declare with the MethodHandle$PolymorphicSignature annotation, found by reflection, and tests
 * whether an owner and method name match one of them. If a class or the annotation cannot be
 * found, that owner's set stays empty and every name on it tests false.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

class PolymorphicSignatureChecker {
    private final static Set<String> methodHandleMethods = collectPolymorphicMethods("java.lang.invoke.MethodHandle");
    private final static Set<String> varHandleMethods = collectPolymorphicMethods("java.lang.invoke.VarHandle");

    static boolean isPolymorphicSignature(String owner, String method) {
        // The owner must be in internal slash form and only the method name is compared, so
        // overloads are not told apart.
        return "java/lang/invoke/MethodHandle".equals(owner) && methodHandleMethods.contains(method)
                || "java/lang/invoke/VarHandle".equals(owner) && varHandleMethods.contains(method);
    }

    private static Set<String> collectPolymorphicMethods(String className) {
        Set<String> methods = new HashSet<String>();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Annotation> clazz = (Class<? extends Annotation>) Class.forName("java.lang.invoke.MethodHandle$PolymorphicSignature");

            // getDeclaredMethods covers only methods declared directly on the class, not inherited
            // ones.
            for (Method method : Class.forName(className).getDeclaredMethods()) {
                if (method.getAnnotation(clazz) != null) {
                    methods.add(method.getName());
                }
            }

            Logger2.getLogger("Core").info("Number of PolymorphicSignature's in " + className + " is " + methods.size());
        } catch (ClassNotFoundException ignored) {
            // Classes not available: no polymorphic signature methods
        }
        return methods;
    }

}
