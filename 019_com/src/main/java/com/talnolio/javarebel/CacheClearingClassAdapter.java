/*
 * Rewrites a class as it streams to the wrapped class visitor: each constructor gets an exit hook
 * through ConstructorAdapter2, and a clear-cache method is appended that empties two cache fields
 * of the instance before returning.
 */
package com.talnolio.javarebel;

public class CacheClearingClassAdapter extends ClassAdapter implements Opcodes {
    public CacheClearingClassAdapter(ClassVisitor variableScopeAdapter) {
        super(variableScopeAdapter);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                     String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access,name, desc, signature, exceptions);
        // Only constructors, named <init> in bytecode, are wrapped; every other method passes
        // through unchanged.
        if (name.equals("<init>")) {
            mv = new ConstructorAdapter2(this, mv);
        }
        return mv;
    }

    @Override
    public void visitEnd() {
        MethodVisitor mv = JrMethodCalls.newClearCacheMethod(cv);
        mv.visitCode();
        mv.visitVarInsn(ALOAD /* aload */, 0);
        // The body reads both fields from this with getfield on a fixed owner class, so the
        // visited class must be that class or a subclass that has these fields.
        mv.visitFieldInsn(GETFIELD /* getfield */, "com/ibm/rmi/io/ObjectStreamClass$ObjectStreamClassCache$ClassToCacheCache$Caches", "NULL_CL", "Lcom/ibm/jtc/orb/map/Cache;");
        mv.visitMethodInsn(INVOKEINTERFACE /* invokeinterface */, "com/ibm/jtc/orb/map/Cache", "clear", "()V");
        mv.visitVarInsn(ALOAD /* aload */, 0);
        mv.visitFieldInsn(GETFIELD /* getfield */, "com/ibm/rmi/io/ObjectStreamClass$ObjectStreamClassCache$ClassToCacheCache$Caches", "CL_TO_CACHE", "Lcom/ibm/jtc/orb/map/Cache;");
        mv.visitMethodInsn(INVOKEINTERFACE /* invokeinterface */, "com/ibm/jtc/orb/map/Cache", "clear", "()V");
        mv.visitInsn(RETURN /* return */);
        mv.visitEnd();

        // The method is emitted before super.visitEnd, because visitEnd is the last call a class
        // visitor accepts.
        super.visitEnd();
    }
}
