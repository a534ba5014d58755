/*
 * Wraps each constructor in ReturnAdapter and, at visitEnd, appends a clear-cache method obtained
 * from JrStubInvokers before the class is finished. The added method loads this and clears the
 * Cache held in NULL_CL and then the one in CL_TO_CACHE, without taking any lock.
 */
package com.talnolio.javarebel;

/**
 * <p>
 * Adds a cache clearing method that clears the NULL_CL and CL_TO_CACHE caches,
 * and hooks the constructors.
 * </p>
 */
public class ObjectStreamCacheClearer extends ClassAdapter implements Opcodes {

  public ObjectStreamCacheClearer(ClassVisitor classBuilder) {
    super(classBuilder);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor result = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("<init>")) {
      result = new ReturnAdapter(this, result);
    }
    return result;
  }

  @Override
  public void visitEnd() {
    MethodVisitor cv = JrStubInvokers.createClearCache(this.cv);

    cv.visitCode();

    // Each clear reads a field of this with GETFIELD (180) and calls Cache.clear through
    // INVOKEINTERFACE (185).
    cv.visitVarInsn(25, 0);
    cv.visitFieldInsn(180, "com/ibm/rmi/io/ObjectStreamClass$ObjectStreamClassCache$ClassToCacheCache$Caches", "NULL_CL", "Lcom/ibm/jtc/orb/map/Cache;");
    cv.visitMethodInsn(185, "com/ibm/jtc/orb/map/Cache", "clear", "()V", true);
    cv.visitVarInsn(25, 0);
    cv.visitFieldInsn(180, "com/ibm/rmi/io/ObjectStreamClass$ObjectStreamClassCache$ClassToCacheCache$Caches", "CL_TO_CACHE", "Lcom/ibm/jtc/orb/map/Cache;");
    cv.visitMethodInsn(185, "com/ibm/jtc/orb/map/Cache", "clear", "()V", true);
    cv.visitInsn(177);
    cv.visitEnd();

    super.visitEnd();
  }

}
