package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.Instantiator;
import com.talnolio.jrebelbase.MethodAccessor2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Creates the accessors that ForwardingFacade stores in its forwarding targets.
 */
interface ForwardingBackend {

    MethodAccessor2 createAccessor(Method method);

    /**
     * For a method known only by name, types and access flags (no Method object is available).
     */
    MethodAccessor2 createGeneratedAccessor(String name, Class<?> owner, Class<?>[] paramTypes, Class<?> returnType,
                                            int modifiers);

    Instantiator createInstantiator(Constructor<?> constructor);
}
