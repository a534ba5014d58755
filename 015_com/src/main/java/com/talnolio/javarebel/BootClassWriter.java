package com.talnolio.javarebel;

import java.io.IOException;
import java.util.Arrays;

class BootClassWriter {
  private final ClassSink writer;

  BootClassWriter(ClassSink writer) {
    this.writer = writer;
  }

  /**
   * Only classes whose bytes actually change are written; identical output is left out of the
   * bootstrap.
   */
  public void transformAndWrite(Class<?> clazz, String className, byte[] bytes) throws IOException {
    byte[] result = BytecodeTransformer.transform(clazz.getClassLoader(), className, bytes);
    if (clazz.getClassLoader() == null) {
      result = rebase(className, result);
    }
    if (!Arrays.equals(result, bytes)) {
      writer.writeClass(clazz, className + ".class", result);
      Logger2.getLogger("BootBuild").info("Transformed " + className);
    }

  }

  /**
   * In the bootstrap, a boot class that extends Object extends VersionedBase instead, as the system
   * strategy does for the boot classes loaded later; RebelAgent takes a Thread that extends
   * VersionedBase as the sign that the VM runs on the bootstrap. Only the cache gets this: the
   * running VM's classes keep Object, and the agent's own classes (VersionedBase among them) are
   * left as they are. Constructors call VersionedBase's constructor in place of Object's.
   */
  static byte[] rebase(String className, byte[] bytes) {
    ClassFileReader reader = new ClassFileReader(bytes);
    if (!ClassSetHolder.OBJECT_NAME.equals(reader.getSuperName()) || AccessFlags.hasFlag(reader.getAccess(), Opcodes.ACC_INTERFACE)
        || className.startsWith("com/talnolio/")) {
      return bytes;
    }
    ClassWriter writer = new ClassWriter(reader, 0);
    reader.accept(new DelegatingClassVisitor(writer) {
      @Override
      public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, ClassSetHolder.VERSIONED_BASE_NAME, interfaces);
      }

      @Override
      public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null || !name.equals("<init>")) {
          return mv;
        }
        return new DelegatingMethodVisitor(mv) {
          @Override
          public void visitMethodInsn(int opcode, String owner, String method, String methodDesc, boolean isInterface) {
            if (opcode == Opcodes.INVOKESPECIAL && owner.equals(ClassSetHolder.OBJECT_NAME) && method.equals("<init>")) {
              owner = ClassSetHolder.VERSIONED_BASE_NAME;
            }
            super.visitMethodInsn(opcode, owner, method, methodDesc, isInterface);
          }
        };
      }
    }, 0);
    return writer.toByteArray();
  }
}
