/*
 * Versioned class adapter for hidden classes: skipsPatching returns true, and a generated public
 * synthetic method _jr$iHid is appended to the class.
 */
package com.talnolio.javarebel;

public class HiddenClassInfoAdapter extends VersionedClassAdapter {

    public HiddenClassInfoAdapter(ClassVisitor cv, TypeCache loader, String name, String internalKey, ClassContext cpi, com.talnolio.reload.ClassVersion context) {
        super(cv, loader, name, internalKey, cpi, context);
    }

    @Override
    public void visitEnd() {
        // 4097: public synthetic
        MethodVisitor mv = super.visitMethod(4097, "_jr$iHid", "()Z", null, null);
        mv.visitCode();
        HiddenCodegen.emitIsHidden(mv);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        // The method is added before visitEnd is passed on, since no member can follow it.
        super.visitEnd();
    }

    @Override
    public boolean skipsPatching() {
        return true;
    }

}
