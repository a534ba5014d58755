package com.talnolio.javarebel;

final class MethodDefiner implements BytecodeEmitter {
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
     * @see BytecodeEmitter#emit(MethodSink)
     */
    public final void emit(MethodSink methodWriter) {
        CodeBuilder mv = new CodeBuilder(methodWriter, access, descriptor);
        ReloadingClassVisitor2.access$200(classWriter, mv, access, name, descriptor,
                signature, exceptions); 
    }
}
