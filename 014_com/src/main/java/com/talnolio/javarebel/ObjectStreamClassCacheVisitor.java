/*
 * Class visitor that wraps every constructor in CacheClearMethodVisitor, so each new instance
 * registers for cache clearing, and appends the clear-cache method when the class ends.
 */
package com.talnolio.javarebel;

public class ObjectStreamClassCacheVisitor
extends ClassAdapter
implements Opcodes {

  public ObjectStreamClassCacheVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // The next visitor's method visitor is obtained first and then wrapped, so the original
    // constructor code still flows through to it.
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("<init>")) { // register itself
      mv = new CacheClearMethodVisitor(this, mv);
    }
    return mv;
  }

  /**
   * Adds the clear-cache method, which clears the NULL_CL and CL_TO_CACHE caches.
   */
  @Override
  public void visitEnd() {
    // The body loads this, reads one Cache field, calls clear on it through the interface, does
    // the same for the second field, and returns. Because the field owner is a fixed class name,
    // the visited class must be that class.
    MethodVisitor mv = ReloadHookEmitter.newClearCacheMethod(cv);
    mv.visitCode();
    mv.visitVarInsn(25, 0); // ALOAD
    mv.visitFieldInsn(180, "com/ibm/rmi/io/ObjectStreamClass$ObjectStreamClassCache$ClassToCacheCache$Caches", // GETFIELD
        "NULL_CL", "Lcom/ibm/jtc/orb/map/Cache;");
    mv.visitMethodInsn(185, "com/ibm/jtc/orb/map/Cache", "clear", "()V", true); // INVOKEINTERFACE
    mv.visitVarInsn(25, 0); // ALOAD
    mv.visitFieldInsn(180, "com/ibm/rmi/io/ObjectStreamClass$ObjectStreamClassCache$ClassToCacheCache$Caches", // GETFIELD
        "CL_TO_CACHE", "Lcom/ibm/jtc/orb/map/Cache;");
    mv.visitMethodInsn(185, "com/ibm/jtc/orb/map/Cache", "clear", "()V", true); // INVOKEINTERFACE
    mv.visitInsn(177); // RETURN
    mv.visitEnd();
    // The method is emitted before super.visitEnd, because no member can be added once the end of
    // the class has been passed on.
    super.visitEnd();
  }

}
