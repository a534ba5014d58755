package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.Instantiator;
import com.talnolio.jrebelbase.MethodAccessor2;
import com.talnolio.jrebelbase.VmAccess;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Accessors for methods and constructors, kept per member. Members are compared with equals, so
 * copies of the same Method share one accessor; an entry goes once its key is no longer used.
 */
final class AccessorCache implements ForwardingBackend {
    private final Map<Member, Object> accessors = Collections.synchronizedMap(new WeakHashMap<Member, Object>());

    MethodAccessor2 accessorFor(Method method) {
        MethodAccessor2 accessor = (MethodAccessor2) accessors.get(method);
        if (accessor == null) {
            accessor = createAccessor(method);
            accessors.put(method, accessor);
        }
        return accessor;
    }

    Instantiator accessorFor(Constructor<?> constructor) {
        Instantiator accessor = (Instantiator) accessors.get(constructor);
        if (accessor == null) {
            accessor = createInstantiator(constructor);
            accessors.put(constructor, accessor);
        }
        return accessor;
    }

    @Override
    public MethodAccessor2 createAccessor(Method method) {
        return VmAccess.getMethodAccessor(method);
    }

    @Override
    public MethodAccessor2 createGeneratedAccessor(String name, Class<?> owner, Class<?>[] paramTypes,
                                                   Class<?> returnType, int modifiers) {
        return new MethodHandleInvoker(owner, name, modifiers, returnType, paramTypes);
    }

    @Override
    public Instantiator createInstantiator(Constructor<?> constructor) {
        return VmAccess.getConstructorAccessor(constructor);
    }
}
