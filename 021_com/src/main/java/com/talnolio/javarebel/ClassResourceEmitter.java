package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FallbackClassResource;
import org.zeroturnaround.javarebel.support.FileClassResource;
import org.zeroturnaround.javarebel.support.JarClassResource;
import org.zeroturnaround.javarebel.support.JarResourceCache;

/**
 * The getClassResource method that the class loader patches (ClassLoaderAdapter3,
 * RebelClassAdapter2) add, so the patched loader serves as its own ClassResourceSource. The two
 * emitters of the older core's BytecodeEmitHelper (021), on the built visitor api; the built
 * BytecodeEmitHelper is another class.
 */
public final class ClassResourceEmitter {

  /**
   * The generated getClassResource looks up the class file through ClassLoader.findResource.
   */
  public static void emitFindResourceOverride(ClassVisitor visitor)
  {
    emitGetClassResource(visitor, "java/lang/ClassLoader", "findResource", "(Ljava/lang/String;)Ljava/net/URL;");
  }

  /**
   * Adds public getClassResource(String), returning Resource as ClassResourceSource declares it.
   * It returns null for four fixed name prefixes or a missing URL, and otherwise a resource chosen
   * by URL protocol.
   */
  public static void emitGetClassResource(ClassVisitor visitor, String owner, String name, String desc) {
    MethodVisitor insn = visitor.visitMethod(Opcodes.ACC_PUBLIC, "getClassResource", "(Ljava/lang/String;)" +
      JavaType.getDescriptor(Resource.class), null, null);

    insn.visitCode();

    // Local 1 is the class name. Any prefix match jumps to l0, which returns null.
    insn.visitVarInsn(Opcodes.ALOAD, 1);
    insn.visitLdcInsn("weblogic.");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    Label l0 = new Label();
    insn.visitJumpInsn(Opcodes.IFNE, l0);
    insn.visitVarInsn(Opcodes.ALOAD, 1);
    insn.visitLdcInsn("com.evermind.");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    insn.visitJumpInsn(Opcodes.IFNE, l0);
    insn.visitVarInsn(Opcodes.ALOAD, 1);
    insn.visitLdcInsn("oracle.");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    insn.visitJumpInsn(Opcodes.IFNE, l0);
    insn.visitVarInsn(Opcodes.ALOAD, 1);
    insn.visitLdcInsn("com.bea.");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    Label l1 = new Label();
    insn.visitJumpInsn(Opcodes.IFEQ, l1);
    insn.visitLabel(l0);
    insn.visitInsn(Opcodes.ACONST_NULL);
    insn.visitInsn(Opcodes.ARETURN);
    insn.visitLabel(l1);
    // Calls owner.name on this with the resource path, so "a.b.C" becomes "a/b/C.class". The
    // visited class must extend owner.
    insn.visitVarInsn(Opcodes.ALOAD, 0);
    insn.visitTypeInsn(Opcodes.NEW, "java/lang/StringBuffer");
    insn.visitInsn(Opcodes.DUP);
    insn.visitVarInsn(Opcodes.ALOAD, 1);
    insn.visitIntInsn(Opcodes.BIPUSH, 46);
    insn.visitIntInsn(Opcodes.BIPUSH, 47);
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "replace", "(CC)Ljava/lang/String;");
    insn.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    insn.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V");
    insn.visitLdcInsn(".class");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, name, desc);
    // Local 2 holds the URL. A null URL returns null; otherwise the URL is logged.
    insn.visitVarInsn(Opcodes.ASTORE, 2);
    insn.visitVarInsn(Opcodes.ALOAD, 2);
    Label l2 = new Label();
    insn.visitJumpInsn(Opcodes.IFNONNULL, l2);
    insn.visitInsn(Opcodes.ACONST_NULL);
    insn.visitInsn(Opcodes.ARETURN);
    insn.visitLabel(l2);
    insn.visitTypeInsn(Opcodes.NEW, "java/lang/StringBuffer");
    insn.visitInsn(Opcodes.DUP);
    insn.visitLdcInsn("Found URL '");
    insn.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V");
    insn.visitVarInsn(Opcodes.ALOAD, 2);
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append", "(Ljava/lang/Object;)Ljava/lang/StringBuffer;");
    insn.visitLdcInsn("' for class '");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    insn.visitVarInsn(Opcodes.ALOAD, 1);
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    insn.visitLdcInsn("'.");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;");
    insn.visitMethodInsn(Opcodes.INVOKESTATIC, JavaType.getInternalName(RebelLogger.class), "log", "(Ljava/lang/String;)V");

    // "file" gives FileClassResource; "jar", "code-source" and "zip" give JarResourceCache.get;
    // anything else gives FallbackClassResource.
    insn.visitVarInsn(Opcodes.ALOAD, 2);
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/net/URL", "getProtocol", "()Ljava/lang/String;");

    insn.visitLdcInsn("file");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");

    Label l3 = new Label();
    insn.visitJumpInsn(Opcodes.IFEQ, l3);

    insn.visitTypeInsn(Opcodes.NEW, JavaType.getInternalName(FileClassResource.class));

    insn.visitInsn(Opcodes.DUP);

    insn.visitVarInsn(Opcodes.ALOAD, 2);
    insn.visitMethodInsn(Opcodes.INVOKESPECIAL, JavaType.getInternalName(FileClassResource.class), "<init>", "(Ljava/net/URL;)V");

    insn.visitInsn(Opcodes.ARETURN);

    insn.visitLabel(l3);

    insn.visitVarInsn(Opcodes.ALOAD, 2);
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/net/URL", "getProtocol", "()Ljava/lang/String;");

    insn.visitLdcInsn("jar");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");

    Label l4 = new Label();
    insn.visitJumpInsn(Opcodes.IFNE, l4);

    insn.visitVarInsn(Opcodes.ALOAD, 2);
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
    insn.visitLdcInsn("code-source");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
    insn.visitJumpInsn(Opcodes.IFNE, l4);

    insn.visitVarInsn(Opcodes.ALOAD, 2);
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
    insn.visitLdcInsn("zip");
    insn.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");

    Label l5 = new Label();
    insn.visitJumpInsn(Opcodes.IFEQ, l5);

    insn.visitLabel(l4);

    insn.visitVarInsn(Opcodes.ALOAD, 2);
    insn.visitMethodInsn(Opcodes.INVOKESTATIC, JavaType.getInternalName(JarResourceCache.class), "get", "(Ljava/net/URL;)" +
      JavaType.getDescriptor(JarClassResource.class));

    insn.visitInsn(Opcodes.ARETURN);

    insn.visitLabel(l5);

    insn.visitTypeInsn(Opcodes.NEW, JavaType.getInternalName(FallbackClassResource.class));

    insn.visitInsn(Opcodes.DUP);

    insn.visitVarInsn(Opcodes.ALOAD, 2);
    insn.visitMethodInsn(Opcodes.INVOKESPECIAL, JavaType.getInternalName(FallbackClassResource.class), "<init>", "(Ljava/net/URL;)V");

    insn.visitInsn(Opcodes.ARETURN);

    // Three locals are used: this, the name and the URL.
    insn.visitMaxs(6, 3);
    insn.visitEnd();
  }
}
