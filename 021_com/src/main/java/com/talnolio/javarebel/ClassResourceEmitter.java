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
    MethodVisitor insn = visitor.visitMethod(1, "getClassResource", new StringBuffer().append("(Ljava/lang/String;)").append(
      JavaType.getDescriptor(Resource.class)).toString(), null, null);

    insn.visitCode();

    // Local 1 is the class name. Any prefix match jumps to l0, which returns null.
    insn.visitVarInsn(25, 1);
    insn.visitLdcInsn("weblogic.");
    insn.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    Label l0 = new Label();
    insn.visitJumpInsn(154, l0);
    insn.visitVarInsn(25, 1);
    insn.visitLdcInsn("com.evermind.");
    insn.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    insn.visitJumpInsn(154, l0);
    insn.visitVarInsn(25, 1);
    insn.visitLdcInsn("oracle.");
    insn.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    insn.visitJumpInsn(154, l0);
    insn.visitVarInsn(25, 1);
    insn.visitLdcInsn("com.bea.");
    insn.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    Label l1 = new Label();
    insn.visitJumpInsn(153, l1);
    insn.visitLabel(l0);
    insn.visitInsn(1);
    insn.visitInsn(176);
    insn.visitLabel(l1);
    // Calls owner.name on this with the resource path, so "a.b.C" becomes "a/b/C.class". The
    // visited class must extend owner.
    insn.visitVarInsn(25, 0);
    insn.visitTypeInsn(187, "java/lang/StringBuffer");
    insn.visitInsn(89);
    insn.visitVarInsn(25, 1);
    insn.visitIntInsn(16, 46);
    insn.visitIntInsn(16, 47);
    insn.visitMethodInsn(182, "java/lang/String", "replace", "(CC)Ljava/lang/String;");
    insn.visitMethodInsn(184, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    insn.visitMethodInsn(183, "java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V");
    insn.visitLdcInsn(".class");
    insn.visitMethodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    insn.visitMethodInsn(182, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;");
    insn.visitMethodInsn(182, owner, name, desc);
    // Local 2 holds the URL. A null URL returns null; otherwise the URL is logged.
    insn.visitVarInsn(58, 2);
    insn.visitVarInsn(25, 2);
    Label l2 = new Label();
    insn.visitJumpInsn(199, l2);
    insn.visitInsn(1);
    insn.visitInsn(176);
    insn.visitLabel(l2);
    insn.visitTypeInsn(187, "java/lang/StringBuffer");
    insn.visitInsn(89);
    insn.visitLdcInsn("Found URL '");
    insn.visitMethodInsn(183, "java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V");
    insn.visitVarInsn(25, 2);
    insn.visitMethodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/Object;)Ljava/lang/StringBuffer;");
    insn.visitLdcInsn("' for class '");
    insn.visitMethodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    insn.visitVarInsn(25, 1);
    insn.visitMethodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    insn.visitLdcInsn("'.");
    insn.visitMethodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    insn.visitMethodInsn(182, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;");
    insn.visitMethodInsn(184, JavaType.getInternalName(RebelLogger.class), "log", "(Ljava/lang/String;)V");

    // "file" gives FileClassResource; "jar", "code-source" and "zip" give JarResourceCache.get;
    // anything else gives FallbackClassResource.
    insn.visitVarInsn(25, 2);
    insn.visitMethodInsn(182, "java/net/URL", "getProtocol", "()Ljava/lang/String;");

    insn.visitLdcInsn("file");
    insn.visitMethodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");

    Label l3 = new Label();
    insn.visitJumpInsn(153, l3);

    insn.visitTypeInsn(187, JavaType.getInternalName(FileClassResource.class));

    insn.visitInsn(89);

    insn.visitVarInsn(25, 2);
    insn.visitMethodInsn(183, JavaType.getInternalName(FileClassResource.class), "<init>", "(Ljava/net/URL;)V");

    insn.visitInsn(176);

    insn.visitLabel(l3);

    insn.visitVarInsn(25, 2);
    insn.visitMethodInsn(182, "java/net/URL", "getProtocol", "()Ljava/lang/String;");

    insn.visitLdcInsn("jar");
    insn.visitMethodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");

    Label l4 = new Label();
    insn.visitJumpInsn(154, l4);

    insn.visitVarInsn(25, 2);
    insn.visitMethodInsn(182, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
    insn.visitLdcInsn("code-source");
    insn.visitMethodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
    insn.visitJumpInsn(154, l4);

    insn.visitVarInsn(25, 2);
    insn.visitMethodInsn(182, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
    insn.visitLdcInsn("zip");
    insn.visitMethodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");

    Label l5 = new Label();
    insn.visitJumpInsn(153, l5);

    insn.visitLabel(l4);

    insn.visitVarInsn(25, 2);
    insn.visitMethodInsn(184, JavaType.getInternalName(JarResourceCache.class), "get", new StringBuffer().append("(Ljava/net/URL;)").append(
      JavaType.getDescriptor(JarClassResource.class)).toString());

    insn.visitInsn(176);

    insn.visitLabel(l5);

    insn.visitTypeInsn(187, JavaType.getInternalName(FallbackClassResource.class));

    insn.visitInsn(89);

    insn.visitVarInsn(25, 2);
    insn.visitMethodInsn(183, JavaType.getInternalName(FallbackClassResource.class), "<init>", "(Ljava/net/URL;)V");

    insn.visitInsn(176);

    // Three locals are used: this, the name and the URL.
    insn.visitMaxs(6, 3);
    insn.visitEnd();
  }
}
