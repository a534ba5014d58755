/*
 * Resolves, once at class initialization, static handles onto facade methods that
 * ClassReflectionTransformer.bindHandle splices into handles for Class methods as argument
 * filters, return filters, folds or outright replacements. Each handle takes the Class that would
 * have been the receiver as an explicit parameter.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.Type;

import com.talnolio.jrebelbase.facade.MemberFilter;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.facade.VersionFacade;

class ClassHandles extends MethodHandleSupport {

    static final MethodHandle getCurrentClassHandle = findStaticHandle(VersionFacade.class, "getCurrentClass", MethodType.methodType(Class.class, Class.class));

    static final MethodHandle filterInterfacesHandle = findStaticHandle(MemberFilter.class, "filterInterfaces", MethodType.methodType(Class[].class, Class[].class));

    static final MethodHandle getSuperclassHandle = findStaticHandle(ReflectionFacade.class, "getSuperclass", MethodType.methodType(Class.class, Class.class));

    static final MethodHandle getGenericSuperclassHandle = findStaticHandle(ReflectionFacade.class, "getGenericSuperclass", MethodType.methodType(Type.class, Class.class));

    /**
     * Takes the requested parameter types and then the receiver class, and returns an array of
     * converted types; bindHandle folds it in so the lookup receives the converted array.
     */
    static final MethodHandle convertParamTypesHandle = findStaticHandle(ValueConverter.class, "convertParamTypes", MethodType.methodType(Class[].class, Class[].class, Class.class));

}
