/*
 * Central place for the names, descriptors and flags of the synthetic _jr$ members added to
 * instrumented classes, with helpers that declare them and emit the instructions that reach them.
 * Static members are reached through the owner class named by the caller. The _jr$stt field and
 * the _jr$stti method belong to instances, so the caller must push the instance first. Declaring
 * helpers return visitors whose bodies the caller writes.
 */
package com.talnolio.javarebel;

/**
 * Emits access to the synthetic _jr$ fields and helper methods.
 * Opcodes used: 178 getstatic, 179 putstatic, 180 getfield, 181 putfield,
 * 183 invokespecial, 184 invokestatic, 51 baload, 84 bastore.
 */
public class StaticFieldCalls {
    //
    // flags: private transient synthetic
    //
    private static final int STT_FLAGS = 4226;
    // flags: private synthetic
    private static final int STTI_FLAGS = 4098;

    //
    // static _jr$$mta field
    //
    private static final String MTA_NAME = "_jr$$mta";
    /**
     * Holds a RuntimeNames.OBJECT_ARRAY_DESC array that belongs to the owner class as a whole.
     */
    private static final String MTA_DESC = RuntimeNames.OBJECT_ARRAY_DESC;
    public static void emitMtaGet(MethodVisitor mv, String owner) {
        mv.visitFieldInsn(178, owner, MTA_NAME, MTA_DESC);
    }
    public static void emitMtaPut(MethodVisitor mv, String owner) {
        // putstatic expects the new array to be on the stack already.
        mv.visitFieldInsn(179, owner, MTA_NAME, MTA_DESC);
    }
    public static void addMtaField(ClassVisitor ce) {
        // private static transient synthetic
        ce.visitField(4234, MTA_NAME, MTA_DESC, (String) null, (Object) null).visitEnd();
    }

    //
    // _jr$$iniF
    //
    public static final String INI_F_NAME = "_jr$$iniF";
    private static final String VOID_DESC = "()V";
    public static void emitIniFCall(MethodVisitor mv, String owner) {
        // invokestatic: nothing needs to be pushed, and the owner's private method can be called
        // only from code in the owner class.
        mv.visitMethodInsn(184, owner, INI_F_NAME, VOID_DESC);
    }
    public static MethodVisitor newIniFMethod(ClassVisitor ce) {
        // private static synthetic
        return ce.visitMethod(4106,
                            INI_F_NAME, VOID_DESC, null, null);
    }

    //
    // null
    //
    public static final String NULL_NAME = "_jr$$null";
    private static final String VOID_DESC_2 = "()V";
    public static void emitNullCall(MethodVisitor mv, String owner) {
        mv.visitMethodInsn(184, owner, NULL_NAME, VOID_DESC_2);    
    }
    public static MethodVisitor newNullMethod(ClassVisitor ce) {
        return ce.visitMethod(4106,
                            NULL_NAME, VOID_DESC_2, null, null);
    }

    //
    // clinit
    //
    public static final String CLINIT_NAME = "_jr$$clinit";
    private static final String BOOL_DESC = "()Z";
    public static void emitClinitCall(MethodVisitor mv, String owner) {
        // Leaves a boolean result, unlike the two ()V helpers above.
        mv.visitMethodInsn(184, owner, CLINIT_NAME, BOOL_DESC);
    }
    public static MethodVisitor newClinitMethod(ClassVisitor ce) {
        return ce.visitMethod(4106,
                            CLINIT_NAME, BOOL_DESC, null, null);
    }

    //
    // instance _jr$stt flags field
    //
    public static final String STT_NAME = "_jr$stt";
    public static final String BOOL_ARRAY_DESC = "[Z";
    public static void emitStaticGet(MethodVisitor mv, String owner) {
        // Reads the instance field _jr$stt with getfield: the instance must be on the stack, and
        // it is replaced by the boolean array.
        mv.visitFieldInsn(180, owner, STT_NAME, BOOL_ARRAY_DESC);
    }
    public static void emitStaticPut(MethodVisitor mv, String owner) {
        // Stack before: instance, array; after: nothing.
        mv.visitFieldInsn(181, owner, STT_NAME, BOOL_ARRAY_DESC);
    }
    public static void addStaticField(ClassVisitor ce) {
        ce.visitField(STT_FLAGS, STT_NAME, BOOL_ARRAY_DESC, (String) null, (Object) null).visitEnd();
    }

    //
    // _jr$stti accessor
    //
    private static final String STTI_NAME = "_jr$stti";
    private static final String BOOL_ARRAY_METHOD_DESC = "()" + BOOL_ARRAY_DESC;
    public static void emitSttiCall(MethodVisitor mv, String owner) {
        // invokespecial on a private method, so both the call site and the receiver must belong to
        // the owner class itself.
        mv.visitMethodInsn(183, owner, STTI_NAME, BOOL_ARRAY_METHOD_DESC);
    }
    public static MethodVisitor newSttiMethod(ClassVisitor ce) {
        return ce.visitMethod(STTI_FLAGS,
                            STTI_NAME, BOOL_ARRAY_METHOD_DESC, null, null);
    }

    /** Loads element {@code index} of the array returned by _jr$stti. */
    public static void emitStaticArrayLoad(MethodVisitor methodEmitter,
                                           String owner, int index) {
        // The receiver must already be pushed; for example, with index 2 the stack goes receiver,
        // then the boolean array, then the array and 2, then the element as int 0 or 1.
        emitSttiCall(methodEmitter, owner);
        ReflectionRewriter.pushInt(methodEmitter, index);
        methodEmitter.visitInsn(51);
    }

    /** Stores {@code value} at {@code index} of the array returned by _jr$stti. */
    public static void emitStaticArrayStore(MethodVisitor methodEmitter,
                                            String owner,
                                            int index,
                                            boolean value) {
        emitSttiCall(methodEmitter, owner);
        ReflectionRewriter.pushInt(methodEmitter, index);
        // Booleans are stored as bytes, so true becomes 1 and false becomes 0 before bastore.
        ReflectionRewriter.pushInt(methodEmitter, value ? 1 : 0);
        methodEmitter.visitInsn(84);
    }
}
