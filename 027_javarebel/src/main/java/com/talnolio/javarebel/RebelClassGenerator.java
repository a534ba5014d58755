/*
 * Extends a visited class so that it implements bt and ClassFileLocator and gains a private bcl
 * field plus generated getRebelRuntime, defineRebelClass and getClassFile methods. addRebelMethods
 * must run first: it stores the class name in ownerName, which the generated calls target and
 * which wrapMethod hands to each MethodWrapper. The generated methods go through super.wrapMethod
 * or cv.wrapMethod, so they bypass that wrapping.
 */
package com.talnolio.javarebel;

/**
 * Class adapter for class loaders. It adds the {@code bt} and {@code ClassFileLocator}
 * interfaces and a private "bcl" runtime field, and generates the
 * getRebelRuntime, defineRebelClass and getClassFile methods.
 */
public final class RebelClassGenerator extends ClassAdapter
  implements Opcodes {
  
  private String ownerName;

  public RebelClassGenerator(ClassVisitor cv) {
    super(cv);
  }

  /**
   * Each reference is resolved by name on first use and reused afterwards; a missing class
   * surfaces as NoClassDefFoundError.
   */
  private static Class runtimeClassRef;
  private static Class ruleClassRef;
  private static Class managerClassRef;

  public final void addRebelMethods(
    int access, int version,
    String classname, String supername,
    String signature, String ifaces[]) {

    ownerName = classname;
    // The two agent interfaces fill slots 0 and 1 and the declared ones follow, so one declared
    // interface gives a three-element array.
    String[] exc = new String[ifaces.length + 2];
    exc[0] = TypeDescriptor.getInternalName(
      ((runtimeClassRef != null) ? runtimeClassRef : (runtimeClassRef = classForName("com.talnolio.javarebel.bt"))));
    exc[1] = TypeDescriptor.getInternalName(
      ((ruleClassRef != null) ? ruleClassRef : (ruleClassRef = classForName("com.talnolio.javarebel.ClassFileLocator"))));
    System.arraycopy(ifaces, 0, exc, 2, ifaces.length);
    super.addRebelMethods(access, version, classname, supername, signature, exc);

    // private field "bcl" holding the runtime
    super.visitField(
      2,
      "bcl",
      TypeDescriptor.getDescriptor(
        ((managerClassRef != null) ? managerClassRef : (managerClassRef = classForName("com.talnolio.javarebel.M")))),
      null, null);

    // public synthetic getRebelRuntime() returning the "bcl" field
    MethodVisitor getter = cv.wrapMethod(4097, "getRebelRuntime", AgentPaths.GET_REBEL_RUNTIME_DESC, null, null);
    MethodGenerator gen = new MethodGenerator(getter, 4097, AgentPaths.GET_REBEL_RUNTIME_DESC);
    gen.visitCode();
    gen.loadThis();
    gen.getField(TypeUtil.getObjectType(ownerName), "bcl",
      TypeUtil.getType(
        ((managerClassRef != null) ? managerClassRef : (managerClassRef = classForName("com.talnolio.javarebel.M")))));
    gen.returnValue();
    gen.endMethod();

    CodeEmitter e = super.wrapMethod(1,
            "defineRebelClass",
            "(Ljava/lang/String;[B)Ljava/lang/Class;", null, null);
    e.visitCode();
    // if the class name has a package part, define the package unless it exists
    e.visitVarInsn(25, 1);
    // Computes name.lastIndexOf('.') and jumps straight to defineClass when the result is -1, so
    // "Bar" in the default package defines no package.
    e.visitIntInsn(16, '.');
    e.visitMethodInsn(182, "java/lang/String", "lastIndexOf", "(I)I");
    e.visitInsn(2);
    Label afterPackage = new Label();
    e.visitJumpInsn(159, afterPackage);

    // package name = name.substring(0, name.lastIndexOf('.')), kept in local 3
    e.visitVarInsn(25, 1);
    e.visitInsn(3);
    e.visitVarInsn(25, 1);
    e.visitIntInsn(16, '.');
    e.visitMethodInsn(182, "java/lang/String", "lastIndexOf", "(I)I");
    e.visitMethodInsn(182, "java/lang/String", "substring", "(II)Ljava/lang/String;");
    // Local 3 follows this, the name and the bytes in locals 0 to 2; for "com.foo.Bar" the last
    // dot is at index 7, so it holds "com.foo".
    e.visitVarInsn(58, 3);
    e.visitVarInsn(25, 0);
    e.visitVarInsn(25, 3);
    // getPackage and definePackage are invoked on the generated class itself, so these steps
    // repeat ReflectiveClassDefiner.defineRebelClass without reflection; a non-null result skips
    // definition.
    e.visitMethodInsn(182, ownerName, "getPackage", "(Ljava/lang/String;)Ljava/lang/Package;");
    e.visitJumpInsn(199, afterPackage);

    // definePackage with the package name and all other arguments null
    e.visitVarInsn(25, 0);
    e.visitVarInsn(25, 3);
    e.visitInsn(1);
    e.visitInsn(1);
    e.visitInsn(1);
    e.visitInsn(1);
    e.visitInsn(1);
    e.visitInsn(1);
    e.visitInsn(1);
    e.visitMethodInsn(182, ownerName, "definePackage",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;)Ljava/lang/Package;");
    // The returned Package is popped so the stack is empty on both paths that meet at
    // afterPackage.
    e.visitInsn(87);
    e.visitLabel(afterPackage);

    // return defineClass(name, bytes, 0, bytes.length)
    e.visitVarInsn(25, 0);
    e.visitVarInsn(25, 1);
    e.visitVarInsn(25, 2);
    e.visitInsn(3);
    e.visitVarInsn(25, 2);
    // Offset 0 and the array length make the whole byte array one class definition.
    e.visitInsn(190);
    e.visitMethodInsn(182, ownerName, "defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;");
    e.visitInsn(176);
    e.visitMaxs(0, 0);
    e.visitEnd();

    e = super.wrapMethod(1,
            "getClassFile",
            "(Ljava/lang/String;)Ljava/io/File;", null, null);
    e.visitCode();

    // container and framework classes get no class file
    Label loadLabel = new Label();
    e.visitVarInsn(25, 1);
    e.visitLdcInsn("weblogic.");
    e.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    // A matching prefix jumps to loadLabel, which returns null; only the last test jumps the other
    // way, to retLabel when it does not match.
    e.visitJumpInsn(154, loadLabel);
    e.visitVarInsn(25, 1);
    e.visitLdcInsn("org.springframework.");
    e.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    e.visitJumpInsn(154, loadLabel);
    e.visitVarInsn(25, 1);
    e.visitLdcInsn("com.evermind.");
    e.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    e.visitJumpInsn(154, loadLabel);
    e.visitVarInsn(25, 1);
    e.visitLdcInsn("oracle.");
    e.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    e.visitJumpInsn(154, loadLabel);
    e.visitVarInsn(25, 1);
    e.visitLdcInsn("com.bea.");
    e.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");

    Label retLabel = new Label();
    e.visitJumpInsn(153, retLabel);
    e.visitLabel(loadLabel);
    e.visitInsn(1);
    e.visitInsn(176);
    e.visitLabel(retLabel);
    // look up name.replace('.', '/') + ".class" in the OSGi classpath manager
    e.visitVarInsn(25, 0);
    e.visitTypeInsn(187, "java/lang/StringBuffer");
    e.visitInsn(89);
    e.visitVarInsn(25, 1);
    e.visitIntInsn(16, '.');
    e.visitIntInsn(16, '/');
    e.visitMethodInsn(182, "java/lang/String", "replace", "(CC)Ljava/lang/String;");
    e.visitMethodInsn(184, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    e.visitMethodInsn(183, "java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V");
    e.visitLdcInsn(".class");
    e.visitMethodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    e.visitMethodInsn(182, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;");
    e.visitVarInsn(25, 0);
    e.visitFieldInsn(180, ownerName, "manager",
            "Lorg/eclipse/osgi/baseadaptor/loader/ClasspathManager;");
    // SWAP puts the manager beneath the path, so findLocalEntry is called on the manager with the
    // path as its argument.
    e.visitInsn(95);
    e.visitMethodInsn(182, "org/eclipse/osgi/baseadaptor/loader/ClasspathManager", "findLocalEntry",
            "(Ljava/lang/String;)Lorg/eclipse/osgi/baseadaptor/bundlefile/BundleEntry;");
    // DUP keeps the entry for getLocalURL; when IFNULL jumps, fileRetLabel pops the leftover copy
    // before returning null.
    e.visitInsn(89);
    // no entry: return null
    Label fileRetLabel = new Label();
    e.visitJumpInsn(198, fileRetLabel);
    // the entry's local URL, kept in local 2
    e.visitMethodInsn(182, "org/eclipse/osgi/baseadaptor/bundlefile/BundleEntry", "getLocalURL", "()Ljava/net/URL;");
    // The URL is stored in local 2 because every later test and the File constructor reload it
    // from there.
    e.visitVarInsn(58, 2);
    e.visitVarInsn(25, 2);
    Label urlRetLabel = new Label();
    e.visitJumpInsn(198, urlRetLabel);
    // only "file" URLs
    e.visitVarInsn(25, 2);
    e.visitMethodInsn(182, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
    e.visitLdcInsn("file");
    e.visitMethodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
    e.visitJumpInsn(153, urlRetLabel);
    // only paths ending with ".class"
    e.visitVarInsn(25, 2);
    e.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
    e.visitLdcInsn(".class");
    e.visitMethodInsn(182, "java/lang/String", "endsWith", "(Ljava/lang/String;)Z");
    e.visitJumpInsn(153, urlRetLabel);
    // no paths containing ".wlnotdelete", "_pages" or "jsp_servlet"
    e.visitVarInsn(25, 2);
    e.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
    e.visitLdcInsn(".wlnotdelete");
    e.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
    e.visitInsn(2);
    // Each indexOf result is compared with -1; any other value means the text is present and jumps
    // to the null return.
    e.visitJumpInsn(160, urlRetLabel);
    e.visitVarInsn(25, 2);
    e.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
    e.visitLdcInsn("_pages");
    e.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
    e.visitInsn(2);
    e.visitJumpInsn(160, urlRetLabel);
    e.visitVarInsn(25, 2);
    e.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
    e.visitLdcInsn("jsp_servlet");
    e.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
    e.visitInsn(2);
    Label constructLabel = new Label();
    // The last test inverts the jump: a missing "jsp_servlet" branches to constructLabel, while a
    // match falls through to the null return.
    e.visitJumpInsn(159, constructLabel);

    e.visitLabel(urlRetLabel);
    e.visitInsn(1);
    e.visitInsn(176);

    e.visitLabel(fileRetLabel);
    e.visitInsn(87);
    e.visitInsn(1);
    e.visitInsn(176);

    e.visitLabel(constructLabel);
    // return new File(URLDecoder.decode(url.getPath()))
    e.visitTypeInsn(187, "java/io/File");
    e.visitInsn(89);
    e.visitVarInsn(25, 2);
    e.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
    // The path is decoded first, so escapes such as %20 become a space in the file name.
    e.visitMethodInsn(184, "java/net/URLDecoder", "decode", "(Ljava/lang/String;)Ljava/lang/String;");
    e.visitMethodInsn(183, "java/io/File", "<init>", "(Ljava/lang/String;)V");
    e.visitInsn(176);
    // The deepest stack holds this, two StringBuffer references, the name and both replace
    // arguments, six slots; locals 0 to 2 need three.
    e.visitMaxs(6, 3);
    e.visitEnd();
  }

  /**
   * Each method visited outside addRebelMethods is wrapped with the owner, name and descriptor;
   * ownerName is null if addRebelMethods has not run yet.
   */
  public final CodeEmitter wrapMethod(int access, String name, String desc, String signature, String exceptions[]) {
    return new MethodWrapper(super.wrapMethod(access, name, desc, signature, exceptions), ownerName, name, desc);
  }  

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the same
   * message, so lookups fit inside expressions.
   */
  private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
