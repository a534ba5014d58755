/*
 * Passes every method through unchanged except upToDate, which it redeclares as taking no
 * arguments and returning boolean, dropping its generic signature and thrown exceptions. It writes
 * a body that pushes 1 and returns it. Null is returned for that method so the original body has
 * no visitor to reach.
 */
package com.talnolio.javarebel.weblogic;

import com.talnolio.javarebel.ClassAdapter;
import com.talnolio.javarebel.Opcodes;
import com.talnolio.javarebel.MethodVisitor;
import com.talnolio.javarebel.ClassVisitor;

/**
 * Replaces the upToDate method body with one returning true.
 */
public final class UpToDateClassAdapter extends ClassAdapter implements Opcodes {

    public UpToDateClassAdapter(ClassVisitor cv) {
        super(cv);
    }

    @Override
    public final MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        if (!name.equals("upToDate")) {
            return super.visitMethod(access, name, desc, signature, exceptions);
        } else {
            desc = "()Z";
        }
        MethodVisitor mw = super.visitMethod(access, name, desc, null, null);
        mw.visitCode();
        mw.visitInsn(ICONST_1);
        mw.visitInsn(IRETURN);
        mw.visitMaxs(1, 1);
        mw.visitEnd();
        return null;
    }
}
