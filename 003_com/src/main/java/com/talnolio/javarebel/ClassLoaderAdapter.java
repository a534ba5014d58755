package com.talnolio.javarebel;

/**
 * Adapts a class loader class: empties checkCerts and wraps the
 * defineClass methods that take a byte array or a ByteBuffer.
 */
public class ClassLoaderAdapter extends ClassAdapter implements Opcodes {

  public ClassLoaderAdapter(ClassVisitor cv) {
    super(cv);
  }

  public MethodEmitter visitMethod(int access, String name, String desc,
      String signature, String[] exceptions) {
    if (name.equals("checkCerts")) {
      MethodEmitter mv = super.visitMethod(access, name, desc, signature, exceptions);
      mv.visitCode();
      // body is a plain RETURN
      mv.visitInsn(177);
      mv.visitMaxs(0, 0);
      mv.visitEnd();
      return null;
    } else if (name.equals("defineClass")) {
      if (desc.equals("(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;")) {
        return new DefineClassAdapter(super.visitMethod(access, name, desc, signature, exceptions), name, desc);
      } else if (desc.equals("(Ljava/lang/String;Ljava/nio/ByteBuffer;Ljava/security/ProtectionDomain;)Ljava/lang/Class;")) {
        return new ByteBufferDefineAdapter(super.visitMethod(access, name, desc, signature, exceptions));
      }
    }
 
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
