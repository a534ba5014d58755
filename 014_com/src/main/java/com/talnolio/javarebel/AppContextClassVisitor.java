/*
 * Rewrites a class whose map field it reads as com/sun/beans/AppContext. Every constructor is
 * wrapped in AppContextConstructorAdapter, which adds the call that ClearCacheHooks emits. At the
 * end of the class it appends a method body that empties that map while holding the map's own
 * monitor.
 */
package com.talnolio.javarebel;

public class AppContextClassVisitor extends ClassAdapter implements Opcodes {
  public AppContextClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    if (name.equals("<init>")) {
      mv = new AppContextConstructorAdapter(this, mv);
    }

    return mv;
  }

  @Override
  public void visitEnd() {
    MethodVisitor mv = ReloadHookEmitter.newClearCacheMethod(cv);
    mv.visitCode();

    Label start = new Label();
    Label end = new Label();
    Label handler = new Label();

    // The first range covers the clear and the normal MONITOREXIT. The second range covers the
    // handler itself, so a failure while unlocking re-enters the same handler, as a synchronized
    // block does. A null type catches every throwable.
    mv.visitTryCatchBlock(start, end, handler, null);

    Label end2 = new Label();

    mv.visitTryCatchBlock(handler, end2, handler, null);

    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, "com/sun/beans/AppContext", "map", "Ljava/util/Map;");

    mv.visitInsn(Opcodes.DUP);
    mv.visitVarInsn(Opcodes.ASTORE, 1);

    mv.visitInsn(Opcodes.MONITORENTER);

    mv.visitLabel(start);

    mv.visitVarInsn(Opcodes.ALOAD, 0);
    mv.visitFieldInsn(Opcodes.GETFIELD, "com/sun/beans/AppContext", "map", "Ljava/util/Map;");

    mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, "java/util/Map", "clear", "()V", true);

    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitInsn(Opcodes.MONITOREXIT);

    mv.visitLabel(end);

    Label end3 = new Label();
    mv.visitJumpInsn(Opcodes.GOTO, end3);
    // The handler starts with the thrown value on the stack, releases the monitor saved in local
    // 1, and rethrows that value.
    mv.visitLabel(handler);
    mv.visitVarInsn(Opcodes.ALOAD, 1);
    mv.visitInsn(Opcodes.MONITOREXIT);
    mv.visitLabel(end2);
    mv.visitInsn(Opcodes.ATHROW);
    mv.visitLabel(end3);

    mv.visitInsn(Opcodes.RETURN);
    // Two stack slots hold the map and its duplicate; two locals hold this and the saved map.
    mv.visitMaxs(2, 2);
    mv.visitEnd();

    super.visitEnd();
  }
}
