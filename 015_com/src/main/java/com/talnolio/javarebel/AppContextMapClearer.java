/*
 * Wraps each constructor in AppContextConstructorAdapter so that new instances register
 * themselves, and at visitEnd appends a clear-cache method created through JrStubInvokers. The
 * added method reads the map field of this, enters its monitor, calls Map.clear, and then exits
 * the monitor. A catch-all handler exits the monitor and rethrows, so the lock is released when
 * clear fails.
 */
package com.talnolio.javarebel;

/**
 * Adds a cache clearing method that clears the AppContext map while holding its
 * monitor, and hooks the constructors.
 */
public class AppContextMapClearer extends ClassAdapter implements Opcodes {

  public AppContextMapClearer(ClassVisitor classBuilder) {
    super(classBuilder);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor result = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("<init>")) {
      result = new AppContextConstructorAdapter(this, result);
    }
    return result;
  }

  @Override
  public void visitEnd() {
    MethodVisitor cv = JrStubInvokers.createClearCache(this.cv);

    cv.visitCode();

    Label l0 = new Label();
    Label l1 = new Label();
    Label l2 = new Label();
    // Both ranges have a null catch type, so they catch everything. The second range covers the
    // handler itself, matching how javac compiles a synchronized block.
    cv.visitTryCatchBlock(l0, l1, l2, null);
    Label l3 = new Label();
    cv.visitTryCatchBlock(l2, l3, l2, null);
    cv.visitVarInsn(25, 0);
    cv.visitFieldInsn(180, "com/sun/beans/AppContext", "map", "Ljava/util/Map;");
    cv.visitInsn(89);
    // The map is kept in local 1 so that the same object reaches MONITOREXIT (195) on both the
    // normal path and the handler path.
    cv.visitVarInsn(58, 1);
    cv.visitInsn(194);
    cv.visitLabel(l0);
    cv.visitVarInsn(25, 0);
    cv.visitFieldInsn(180, "com/sun/beans/AppContext", "map", "Ljava/util/Map;");
    cv.visitMethodInsn(185, "java/util/Map", "clear", "()V", true);
    cv.visitVarInsn(25, 1);
    cv.visitInsn(195);
    cv.visitLabel(l1);
    Label l4 = new Label();
    cv.visitJumpInsn(167, l4);
    cv.visitLabel(l2);
    cv.visitVarInsn(25, 1);
    cv.visitInsn(195);
    cv.visitLabel(l3);
    cv.visitInsn(191);
    cv.visitLabel(l4);
    cv.visitInsn(177);
    cv.visitMaxs(2, 2);
    cv.visitEnd();

    super.visitEnd();
  }
}
