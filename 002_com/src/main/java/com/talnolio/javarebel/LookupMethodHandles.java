/*
 * Resolves, during class initialisation, a static handle for each MethodHandleFacade method that
 * mirrors a MethodHandles.Lookup factory method. Each handle is recorded under the Lookup method's
 * name in handlesByName, where LookupCallRewriter.bindHandle reads it. Every facade type repeats
 * the Lookup method's parameters with the Lookup itself added first, and returns MethodHandle.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.MethodHandleFacade;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

class LookupMethodHandles extends MethodHandleSupport {
    /**
     * Static initialisers run in textual order, so this map must stay declared above the handle
     * fields. Placed after them, it would still be null when findAndRegister first puts into it.
     */
    static final Map<String, MethodHandle> handlesByName = new DefaultHashMap<String, MethodHandle>();

    /**
     * The call inside resolves to the inherited findStaticHandle method, not to the field of the
     * same name below; Java keeps fields and methods in separate namespaces.
     */
    static MethodHandle findAndRegister(String name, MethodType type) {
        // Any lookup failure here happens during class initialisation of LookupMethodHandles, so
        // it surfaces on first use of the class.
        MethodHandle handle = findStaticHandle(MethodHandleFacade.class, name, type);
        handlesByName.put(name, handle);
        return handle;
    }

    static final MethodHandle findStaticHandle =
        findAndRegister("findStatic", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Class.class, String.class, MethodType.class));

    static final MethodHandle findVirtualHandle =
        findAndRegister("findVirtual", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Class.class, String.class, MethodType.class));

    static final MethodHandle findSpecialHandle =
        findAndRegister("findSpecial", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Class.class, String.class, MethodType.class, Class.class));

    /**
     * findConstructor takes no member name, so its type is (Lookup, Class, MethodType).
     */
    static final MethodHandle findConstructorHandle =
        findAndRegister("findConstructor", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Class.class, MethodType.class));

    static final MethodHandle unreflectHandle =
        findAndRegister("unreflect", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Method.class));

    static final MethodHandle unreflectSpecialHandle =
        findAndRegister("unreflectSpecial", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Method.class, Class.class));

    static final MethodHandle unreflectConstructorHandle =
        findAndRegister("unreflectConstructor", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Constructor.class));

    static final MethodHandle unreflectGetterHandle =
        findAndRegister("unreflectGetter", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Field.class));

    static final MethodHandle unreflectSetterHandle =
        findAndRegister("unreflectSetter", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Field.class));

    /**
     * The getter and setter variants take the field name and the field type as a Class, not a
     * MethodType.
     */
    static final MethodHandle findGetterHandle =
        findAndRegister("findGetter", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Class.class, String.class, Class.class));

    static final MethodHandle findSetterHandle =
        findAndRegister("findSetter", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Class.class, String.class, Class.class));

    static final MethodHandle findStaticGetterHandle =
        findAndRegister("findStaticGetter", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Class.class, String.class, Class.class));

    static final MethodHandle findStaticSetterHandle =
        findAndRegister("findStaticSetter", MethodType.methodType(MethodHandle.class,
                MethodHandles.Lookup.class, Class.class, String.class, Class.class));
}
