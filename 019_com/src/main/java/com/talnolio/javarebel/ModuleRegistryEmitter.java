/*
 * Emits static calls to module registry helpers on RuntimeNames.MODULE_OWNER. register and
 * getModuleFromClassInternal share one descriptor, taking CLASS_DESC and returning MODULE_DESC.
 * unmaskNullModule takes and returns MODULE_DESC, so its call can directly follow either of them
 * on the same stack value.
 */
package com.talnolio.javarebel;

/**
 * Helper class for generating calls to module registry methods.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class ModuleRegistryEmitter {
    public static final String registerName = "register";

    public static final String registerDescriptor = "(" + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.MODULE_DESC + "";

    public static void emitRegister(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.MODULE_OWNER, registerName, registerDescriptor);
    }

    public static final String hasOtherVersionName = "hasOtherVersion";

    public static final String hasOtherVersionDescriptor = "(" + RuntimeNames.CLASS_DESC + ")Z";

    public static void emitHasOtherVersion(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.MODULE_OWNER, hasOtherVersionName, hasOtherVersionDescriptor);
    }

    public static final String checkAndDefineName = "checkAndDefine";

    /**
     * Takes a CLASS_DESC value and then a STRING_DESC value and returns V, so both are popped and
     * nothing is left for the next instruction.
     */
    public static final String checkAndDefineDescriptor = "(" + RuntimeNames.CLASS_DESC + "" + RuntimeNames.STRING_DESC + ")V";

    public static void emitCheckAndDefine(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.MODULE_OWNER, checkAndDefineName, checkAndDefineDescriptor);
    }

    public static final String getModuleFromClassInternalName = "getModuleFromClassInternal";

    /**
     * This is identical to registerDescriptor; only the method name selects which helper runs.
     */
    public static final String getModuleFromClassInternalDescriptor = "(" + RuntimeNames.CLASS_DESC + ")" + RuntimeNames.MODULE_DESC + "";

    public static void emitGetModuleFromClassInternal(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.MODULE_OWNER, getModuleFromClassInternalName, getModuleFromClassInternalDescriptor);
    }

    public static final String unmaskNullModuleName = "unmaskNullModule";

    public static final String unmaskNullModuleDescriptor = "(" + RuntimeNames.MODULE_DESC + ")" + RuntimeNames.MODULE_DESC + "";

    public static void emitUnmaskNullModule(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.MODULE_OWNER, unmaskNullModuleName, unmaskNullModuleDescriptor);
    }
}
