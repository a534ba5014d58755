/*
 * Holds static handles onto the facade versions of Class.getName, isAssignableFrom, isInstance and
 * cast, each typed with the Class as an explicit first parameter; these four are the names
 * ClassReflectionTransformer leaves unrewritten on every path.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import com.talnolio.jrebelbase.facade.ReflectionFacade;

class ClassMethodHandles extends MethodHandleSupport {

    static final MethodHandle getNameHandle = findStaticHandle(ReflectionFacade.class, "getName", MethodType.methodType(String.class, Class.class));

    static final MethodHandle isAssignableFromHandle = findStaticHandle(ReflectionFacade.class, "isAssignableFrom", MethodType.methodType(boolean.class, Class.class, Class.class));

    static final MethodHandle isInstanceHandle = findStaticHandle(ReflectionFacade.class, "isInstance", MethodType.methodType(boolean.class, Class.class, Object.class));

    static final MethodHandle castHandle = findStaticHandle(ReflectionFacade.class, "cast", MethodType.methodType(Object.class, Class.class, Object.class));

}
