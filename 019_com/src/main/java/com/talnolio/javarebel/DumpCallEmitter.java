/*
 * Holds the names and descriptors of the dump helpers on RuntimeNames.DUMP_OWNER and emits static
 * calls to them. Every descriptor here ends in V, so each call only consumes the arguments the
 * generated code pushed and leaves nothing behind.
 */
package com.talnolio.javarebel;

/**
 * Helper class for generating calls to the dump and stack dump methods.
 * Calls are emitted with opcode 184 (INVOKESTATIC).
 */
public class DumpCallEmitter {
    public static final String out1Name = "out1";

    public static final String out1Descriptor = "(" + RuntimeNames.OBJECT_DESC + ")V";

    public static void emitOut1(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.DUMP_OWNER, out1Name, out1Descriptor);
    }
    public static final String out2Name = "out2";

    /**
     * out1 to out4 differ only in arity, since each adds one more OBJECT_DESC, so outN pops
     * exactly N references; out3, for example, pops three.
     */
    public static final String out2Descriptor = "(" + RuntimeNames.OBJECT_DESC + RuntimeNames.OBJECT_DESC + ")V";

    public static void emitOut2(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.DUMP_OWNER, out2Name, out2Descriptor);
    }
    public static final String out3Name = "out3";

    public static final String out3Descriptor = "(" + RuntimeNames.OBJECT_DESC + RuntimeNames.OBJECT_DESC + RuntimeNames.OBJECT_DESC + ")V";

    public static void emitOut3(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.DUMP_OWNER, out3Name, out3Descriptor);
    }
    public static final String out4Name = "out4";

    public static final String out4Descriptor = "(" + RuntimeNames.OBJECT_DESC + RuntimeNames.OBJECT_DESC + RuntimeNames.OBJECT_DESC + RuntimeNames.OBJECT_DESC + ")V";

    public static void emitOut4(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.DUMP_OWNER, out4Name, out4Descriptor);
    }
    public static final String stackdumpName = "stackdump";

    /**
     * "()V" takes nothing and returns nothing, so a stackdump call can be emitted whatever the
     * operand stack holds.
     */
    public static final String noArgDescriptor = "()V";

    public static void emitStackdump(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.DUMP_OWNER, stackdumpName, noArgDescriptor);
    }
    public static final String dumpName = "dump";

    /**
     * This is the same descriptor as out1Descriptor; only the method name tells the two calls
     * apart.
     */
    public static final String dumpDescriptor = "(" + RuntimeNames.OBJECT_DESC + ")V";

    public static void emitDump(MethodVisitor me) {
        me.visitMethodInsn(Opcodes.INVOKESTATIC, RuntimeNames.DUMP_OWNER, dumpName, dumpDescriptor);
    }
}
