/*
 * Each emit method appends one static call to a hook on the owner named by moduleRegistryName,
 * using the name and descriptor constants declared just above it. When the emitted call runs, it
 * pops the arguments listed in its descriptor from the operand stack (first listed is first
 * pushed). It then pushes the result unless the descriptor ends in V, so the bytecode before each
 * call must already have pushed matching values. No state is kept, and the emit methods can be
 * called in any order.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.classDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.classLoaderDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.moduleRegistryName;
import static com.talnolio.javarebel.ClassNameConstants.moduleDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.stringDescriptor;
import static com.talnolio.javarebel.ClassNameConstants.throwableDescriptor;

// Emits INVOKESTATIC (184) calls to the class registry hooks.
public class ClassRegistryCalls {

    public static final String REGISTER = "register";
    /**
     * Takes one value of the classDescriptor type and returns one of the moduleDescriptor type, so
     * one stack entry is replaced by one.
     */
    public static final String REGISTER_DESC = "(" + classDescriptor + ")" + moduleDescriptor + "";
    public static void emitRegister(MethodVisitor mg) {
        mg.visitMethodInsn(184, moduleRegistryName, REGISTER, REGISTER_DESC, false);
    }

    public static final String CLASS_INIT = "classInit";
    /**
     * The trailing Z is a boolean result, which the JVM leaves on the stack as an int 0 or 1,
     * ready for a following conditional jump.
     */
    public static final String CLASS_INIT_DESC = "(" + classDescriptor + ")Z";
    public static void emitClassInit(MethodVisitor mg) {
        mg.visitMethodInsn(184, moduleRegistryName, CLASS_INIT, CLASS_INIT_DESC, false);
    }

    public static final String HAS_OTHER_VERSION = "hasOtherVersion";
    public static final String HAS_OTHER_VERSION_DESC = "(" + classDescriptor + ")Z";
    public static void emitHasOtherVersion(MethodVisitor mg) {
        mg.visitMethodInsn(184, moduleRegistryName, HAS_OTHER_VERSION, HAS_OTHER_VERSION_DESC, false);
    }

    public static final String CHECK_AND_DEFINE = "checkAndDefine";
    /**
     * Two arguments, the class value pushed first and the string second; V means the stack shrinks
     * by two and nothing is pushed.
     */
    public static final String CHECK_AND_DEFINE_DESC = "(" + classDescriptor + "" + stringDescriptor + ")V";
    public static void emitCheckAndDefine(MethodVisitor mg) {
        mg.visitMethodInsn(184, moduleRegistryName, CHECK_AND_DEFINE, CHECK_AND_DEFINE_DESC, false);
    }

    public static final String GET_MODULE_FROM_CLASS_INTERNAL = "getModuleFromClassInternal";
    /**
     * Same descriptor shape as REGISTER_DESC: one class value in, one module value out.
     */
    public static final String GET_MODULE_FROM_CLASS_INTERNAL_DESC = "(" + classDescriptor + ")" + moduleDescriptor + "";
    public static void emitGetModuleFromClassInternal(MethodVisitor mg) {
        mg.visitMethodInsn(184, moduleRegistryName, GET_MODULE_FROM_CLASS_INTERNAL, GET_MODULE_FROM_CLASS_INTERNAL_DESC, false);
    }

    public static final String UNMASK_NULL_MODULE = "unmaskNullModule";
    /**
     * Argument and result share moduleDescriptor, so the stack depth is unchanged by the call.
     */
    public static final String UNMASK_NULL_MODULE_DESC = "(" + moduleDescriptor + ")" + moduleDescriptor + "";
    public static void emitUnmaskNullModule(MethodVisitor mg) {
        mg.visitMethodInsn(184, moduleRegistryName, UNMASK_NULL_MODULE, UNMASK_NULL_MODULE_DESC, false);
    }

    public static final String IS_CHECK_CLASS_DEFINED_FAILED_OK = "isCheckClassDefinedFailedOK";
    /**
     * Three arguments pushed in the order throwable, string, class loader; the Z result is left as
     * an int, so the net stack change is minus two.
     */
    public static final String IS_CHECK_CLASS_DEFINED_FAILED_OK_DESC = "(" + throwableDescriptor + "" + stringDescriptor + "" + classLoaderDescriptor + ")Z";
    public static void emitIsCheckClassDefinedFailedOK(MethodVisitor mg) {
        mg.visitMethodInsn(184, moduleRegistryName, IS_CHECK_CLASS_DEFINED_FAILED_OK, IS_CHECK_CLASS_DEFINED_FAILED_OK_DESC, false);
    }

}
