/*
 * Holds a method's access flags, name, descriptor, signature and exceptions so that emit can later
 * generate that method's code into whatever MethodVisitor it is given.
 */
package com.talnolio.javarebel;

final class MethodDefiner implements BytecodeEmitter2 {
    private final int access;

    private final String name;

    private final String descriptor;

    private final String signature;

    private final String[] exceptions;

    private final ReloadingClassVisitor2 classWriter;

    MethodDefiner(ReloadingClassVisitor2 classWriter, int access, String name,
            String desc, String signature, String[] exceptions) {
        this.classWriter = classWriter;
        this.access = access;
        this.name = name;
        this.descriptor = desc;
        this.signature = signature;
        this.exceptions = exceptions;
    }

    /**
     * @see BytecodeEmitter2#emit(MethodVisitor)
     */
    public final void emit(MethodVisitor methodWriter) {
        // The builder is made with the stored access and descriptor, and the dispatch code is then
        // generated through ReloadingClassVisitor2.emitAccessorDispatch with the remaining stored
        // values.
        CodeBuilder mv = new CodeBuilder(methodWriter, access, descriptor);
        ReloadingClassVisitor2.emitAccessorDispatch(classWriter, mv, access, name, descriptor,
                signature, exceptions); 
    }
}
