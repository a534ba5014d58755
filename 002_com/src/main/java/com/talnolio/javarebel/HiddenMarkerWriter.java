/*
 * Class-reload visitor that appends a public synthetic method _jr$iHid, which returns true, to
 * every class it writes, and answers true to isAbstract.
 */
package com.talnolio.javarebel;

public class HiddenMarkerWriter extends ClassReloadVisitor {

    public HiddenMarkerWriter(ClassVisitor v, TypeCache types, String source, String className, ClassChange info) {
        super(v, types, source, className, info);
    }

    @Override
    public void visitEnd() {
        // public synthetic
        MethodVisitor e = super.visitMethod(4097, "_jr$iHid", "()Z", null, null);
        // The method is emitted before super.visitEnd, so it is written inside the class being
        // closed.
        e.visitCode();
        BytecodeEmitHelper.emitReturnTrue(e);
        e.visitMaxs(1, 1);
        e.visitEnd();
        super.visitEnd();
    }

    @Override
    public boolean isAbstract() {
        return true;
    }

}
