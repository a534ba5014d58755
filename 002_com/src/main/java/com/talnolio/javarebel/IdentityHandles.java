/*
 * Resolves, once at class initialization, the static facade handles that
 * IdentityTransformer.bindHandle uses: the identity hash code, the current instance of an object,
 * and fixClass, which takes an object and the Class its getClass returned.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import com.talnolio.jrebelbase.facade.ObjectHashes;
import com.talnolio.jrebelbase.facade.VersionFacade;

class IdentityHandles extends MethodHandleSupport {

    static final MethodHandle getIdentityHashCodeHandle = findStaticHandle(ObjectHashes.class, "getIdentityHashCode", MethodType.methodType(int.class, Object.class));

    static final MethodHandle getCurrentInstanceHandle = findStaticHandle(VersionFacade.class, "getCurrentInstance", MethodType.methodType(Object.class, Object.class));

    static final MethodHandle fixClassHandle = findStaticHandle(VersionFacade.class, "fixClass", MethodType.methodType(Class.class, Object.class, Class.class));

}
