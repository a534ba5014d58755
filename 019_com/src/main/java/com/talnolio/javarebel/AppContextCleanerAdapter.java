/*
 * Rewrites the AppContext class with ASM. Each constructor is wrapped so that the new instance is
 * registered for cache clearing. When the class ends, a new method is appended that clears the
 * instance's map field while holding that map's monitor.
 */
package com.talnolio.javarebel;

public class AppContextCleanerAdapter extends ClassAdapter implements Opcodes {

  public AppContextCleanerAdapter(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor m = super.visitMethod(access, name, desc, signature, exceptions);
    // Only constructors get the hook; every other method passes through unchanged.
    if (name.equals("<init>")) {
      m = new AppContextInitAdapter(this, m);
    }
    return m;
  }

  @Override
  public void visitEnd() {
    // adds a method that clears AppContext's map while holding the map's monitor
    MethodVisitor mv = JrMethodCalls.newClearCacheMethod(cv);
    mv.visitCode();

    Label l0 = new Label();
    Label l1 = new Label();
    Label l2 = new Label();
    // These two handler entries follow the usual layout of a synchronized block. The first covers
    // the clear call. The second covers the handler's own MONITOREXIT and loops back to the same
    // handler, so the monitor is still released if that exit itself throws.
    mv.visitTryCatchBlock(l0, l1, l2, null);
    Label l3 = new Label();
    mv.visitTryCatchBlock(l2, l3, l2, null);

    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, "com/sun/beans/AppContext", "map", "Ljava/util/Map;");
    // DUP leaves one copy of the map for MONITORENTER and saves the other in local 1. Both the
    // normal path and the exception path release the monitor through local 1.
    mv.visitInsn(Opcodes.DUP);
    mv.visitVarInsn(Opcodes.ASTORE, 1);
    mv.visitInsn(Opcodes.MONITORENTER);
    mv.visitLabel(l0);
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, "com/sun/beans/AppContext", "map", "Ljava/util/Map;");
    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/Map", "clear", "()V");
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitInsn(Opcodes.MONITOREXIT);
    mv.visitLabel(l1);
    Label l4 = new Label();
    mv.visitJumpInsn(Opcodes.GOTO, l4);
    mv.visitLabel(l2);
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitInsn(Opcodes.MONITOREXIT);
    mv.visitLabel(l3);
    mv.visitInsn(Opcodes.ATHROW);
    mv.visitLabel(l4);

    mv.visitInsn(Opcodes.RETURN);
    // At most two stack slots are used, for the map before and after DUP. The two locals are this
    // and the saved map.
    mv.visitMaxs(2, 2);
    mv.visitEnd();
    super.visitEnd();
  }

}
