/*
 * Resolves, once at class initialization, the two MethodHandleFacade handles that
 * MethodHandleTransformer.bindHandle folds into invokeWithArguments, asType and
 * explicitCastArguments handles. Each takes the target handle first, so it can consume the
 * target's own leading arguments.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import com.talnolio.jrebelbase.facade.MethodHandleFacade;

class MethodHandleHelpers extends MethodHandleSupport {

    static final MethodHandle preInvokeWithArgumentsHandle =
        findStaticHandle(MethodHandleFacade.class, "preInvokeWithArguments", MethodType.methodType(Object[].class, MethodHandle.class, Object[].class));

    static final MethodHandle makeConvertingHandleHandle =
        findStaticHandle(MethodHandleFacade.class, "makeConvertingHandle", MethodType.methodType(MethodHandle.class, MethodHandle.class, MethodType.class));

}
