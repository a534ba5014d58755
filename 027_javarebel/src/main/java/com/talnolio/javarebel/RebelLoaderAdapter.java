/*
 * Rewrites a class as it streams through the visitor chain so that it lists bt and
 * ClassFileLocator among its interfaces and carries a private field "bcl" typed as M. visit
 * records the class name, widens the interface list, declares the field and emits three new
 * methods. getRebelRuntime returns bcl, defineRebelClass defines a class from bytes, and
 * getClassFile maps a class name to a .class file on disk. Every method of the source class then
 * passes through visitMethod, which wraps it using the name stored by visit, so visit must run
 * first.
 */
package com.talnolio.javarebel;

public final class RebelLoaderAdapter extends ClassAdapter implements RebelAdapter {
   private String className;
   private static Class rebelLoaderClass;
   private static Class runtimeClass;
   private static Class bootstrapMarkerClass;

   public RebelLoaderAdapter(ClassVisitor clazz) {
      super(clazz);
   }

   public final void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      this.className = name;
      // Each Class is looked up once by name and cached in its static field; a failed lookup
      // surfaces as NoClassDefFoundError from classForName.
      String loaderInterface = TypeDescriptor.getInternalName(rebelLoaderClass == null?(rebelLoaderClass = classForName("com.talnolio.javarebel.bt")):rebelLoaderClass);
      // The two added interfaces take slots 0 and 1 and the originals follow from slot 2. For
      // example, a class implementing only Runnable ends up with the list bt, ClassFileLocator,
      // Runnable.
      String[] allInterfaces = new String[interfaces.length + 2];
      allInterfaces[0] = loaderInterface;
      allInterfaces[1] = TypeDescriptor.getInternalName(runtimeClass == null?(runtimeClass = classForName("com.talnolio.javarebel.ClassFileLocator")):runtimeClass);
      System.arraycopy(interfaces, 0, allInterfaces, 2, interfaces.length);
      super.visit(version, access, name, signature, superName, allInterfaces);
      // Access 2 is private; the field has no generic signature and no constant initial value.
      super.visitField(2, "bcl", TypeDescriptor.getDescriptor(bootstrapMarkerClass == null?(bootstrapMarkerClass = classForName("com.talnolio.javarebel.M")):bootstrapMarkerClass), (String)null, (Object)null);

      // getRebelRuntime(): returns the bcl field
      MethodVisitor runtimeGetter = this.cv.visitMethod(4097, "getRebelRuntime", RuntimeApi.RUNTIME_DESCRIPTOR, null, null);
      // Access 4097 is public plus synthetic. This method and the two below go to the next visitor
      // directly, through cv or super, so this class's own visitMethod never wraps them.
      CodeEmitter generator;
      (generator = new CodeEmitter(runtimeGetter, 4097, null, RuntimeApi.RUNTIME_DESCRIPTOR)).visitCode();
      generator.loadThis();
      // GETFIELD on this class's own type, so the value returned is the instance's bcl field.
      generator.getField(TypeDescriptor.getObjectType(this.className), "bcl", TypeDescriptor.getType(bootstrapMarkerClass == null?(bootstrapMarkerClass = classForName("com.talnolio.javarebel.M")):bootstrapMarkerClass));
      generator.returnValue();
      generator.endMethod();

      // defineRebelClass(String, byte[]): defines the package if missing, then the class
      MethodVisitor defineMethod;
      (defineMethod = super.visitMethod(1, "defineRebelClass", "(Ljava/lang/String;[B)Ljava/lang/Class;", null, null)).visitCode();
      // Locals are 0 this, 1 the class name, 2 the bytes and 3 the package name stored below.
      // ALOAD of the name with BIPUSH 46, the '.' character, feeds lastIndexOf.
      defineMethod.visitVarInsn(25, 1);
      defineMethod.visitIntInsn(16, 46);
      defineMethod.visitMethodInsn(182, "java/lang/String", "lastIndexOf", "(I)I");
      // ICONST_M1 with IF_ICMPEQ skips package handling when the name has no '.', that is, a class
      // in the default package.
      defineMethod.visitInsn(2);
      Label packageReady = new Label();
      defineMethod.visitJumpInsn(159, packageReady);
      defineMethod.visitVarInsn(25, 1);
      defineMethod.visitInsn(3);
      defineMethod.visitVarInsn(25, 1);
      defineMethod.visitIntInsn(16, 46);
      defineMethod.visitMethodInsn(182, "java/lang/String", "lastIndexOf", "(I)I");
      // substring(0, lastIndexOf('.')) yields the package, so "a.b.C" gives index 3 and package
      // "a.b".
      defineMethod.visitMethodInsn(182, "java/lang/String", "substring", "(II)Ljava/lang/String;");
      defineMethod.visitVarInsn(58, 3);
      defineMethod.visitVarInsn(25, 0);
      defineMethod.visitVarInsn(25, 3);
      // getPackage, definePackage and defineClass are invoked virtually on this class, so they
      // resolve only if the rewritten class inherits them from ClassLoader. IFNONNULL skips
      // definition when the package already exists.
      defineMethod.visitMethodInsn(182, this.className, "getPackage", "(Ljava/lang/String;)Ljava/lang/Package;");
      defineMethod.visitJumpInsn(199, packageReady);
      defineMethod.visitVarInsn(25, 0);
      defineMethod.visitVarInsn(25, 3);
      // Seven nulls fill the six String parameters of definePackage (spec and implementation
      // title, version and vendor) and its URL seal base.
      defineMethod.visitInsn(1);
      defineMethod.visitInsn(1);
      defineMethod.visitInsn(1);
      defineMethod.visitInsn(1);
      defineMethod.visitInsn(1);
      defineMethod.visitInsn(1);
      defineMethod.visitInsn(1);
      defineMethod.visitMethodInsn(182, this.className, "definePackage", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/net/URL;)Ljava/lang/Package;");
      // POP drops the returned Package so the stack is empty before the class definition.
      defineMethod.visitInsn(87);
      defineMethod.visitLabel(packageReady);
      defineMethod.visitVarInsn(25, 0);
      defineMethod.visitVarInsn(25, 1);
      defineMethod.visitVarInsn(25, 2);
      // Calls defineClass(name, bytes, 0, bytes.length) with ICONST_0 and ARRAYLENGTH, defining
      // the whole array, and ARETURN returns the new Class.
      defineMethod.visitInsn(3);
      defineMethod.visitVarInsn(25, 2);
      defineMethod.visitInsn(190);
      defineMethod.visitMethodInsn(182, this.className, "defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;");
      defineMethod.visitInsn(176);
      defineMethod.visitMaxs(0, 0);
      defineMethod.visitEnd();

      // getClassFile(String): null for the listed server and framework packages,
      // otherwise the .class file behind a plain "file" resource
      MethodVisitor classFileMethod;
      (classFileMethod = super.visitMethod(1, "getClassFile", "(Ljava/lang/String;)Ljava/io/File;", null, null)).visitCode();
      // Five prefix tests run in order. The first four jump to returnNull with IFNE when the name
      // starts with the prefix.
      classFileMethod.visitVarInsn(25, 1);
      classFileMethod.visitLdcInsn("weblogic.");
      classFileMethod.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
      Label returnNull = new Label();
      classFileMethod.visitJumpInsn(154, returnNull);
      classFileMethod.visitVarInsn(25, 1);
      classFileMethod.visitLdcInsn("org.springframework.");
      classFileMethod.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
      classFileMethod.visitJumpInsn(154, returnNull);
      classFileMethod.visitVarInsn(25, 1);
      classFileMethod.visitLdcInsn("com.evermind.");
      classFileMethod.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
      classFileMethod.visitJumpInsn(154, returnNull);
      classFileMethod.visitVarInsn(25, 1);
      classFileMethod.visitLdcInsn("oracle.");
      classFileMethod.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
      classFileMethod.visitJumpInsn(154, returnNull);
      classFileMethod.visitVarInsn(25, 1);
      classFileMethod.visitLdcInsn("com.bea.");
      classFileMethod.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
      Label lookupResource = new Label();
      // The last test is inverted: IFEQ jumps to the lookup when "com.bea." does not match, so a
      // match falls into returnNull.
      classFileMethod.visitJumpInsn(153, lookupResource);
      classFileMethod.visitLabel(returnNull);
      classFileMethod.visitInsn(1);
      classFileMethod.visitInsn(176);
      classFileMethod.visitLabel(lookupResource);
      // this is pushed before the StringBuffer so it remains beneath the built string as the
      // receiver of getResource.
      classFileMethod.visitVarInsn(25, 0);
      classFileMethod.visitTypeInsn(187, "java/lang/StringBuffer");
      classFileMethod.visitInsn(89);
      classFileMethod.visitVarInsn(25, 1);
      classFileMethod.visitIntInsn(16, 46);
      classFileMethod.visitIntInsn(16, 47);
      // BIPUSH 46 and 47 replace '.' with '/'. With ".class" appended, "com.acme.Foo" becomes the
      // resource name "com/acme/Foo.class".
      classFileMethod.visitMethodInsn(182, "java/lang/String", "replace", "(CC)Ljava/lang/String;");
      classFileMethod.visitMethodInsn(184, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
      classFileMethod.visitMethodInsn(183, "java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V");
      classFileMethod.visitLdcInsn(".class");
      classFileMethod.visitMethodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
      classFileMethod.visitMethodInsn(182, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;");
      classFileMethod.visitMethodInsn(182, "java/lang/ClassLoader", "getResource", "(Ljava/lang/String;)Ljava/net/URL;");
      classFileMethod.visitVarInsn(58, 2);
      classFileMethod.visitVarInsn(25, 2);
      Label noFile = new Label();
      // Local 2 holds the URL. A missing resource (IFNULL) returns null.
      classFileMethod.visitJumpInsn(198, noFile);
      classFileMethod.visitVarInsn(25, 2);
      classFileMethod.visitMethodInsn(182, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
      classFileMethod.visitLdcInsn("file");
      classFileMethod.visitMethodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
      // Only URLs whose protocol equals "file" are turned into a File.
      classFileMethod.visitJumpInsn(153, noFile);
      classFileMethod.visitVarInsn(25, 2);
      classFileMethod.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
      classFileMethod.visitLdcInsn(".class");
      classFileMethod.visitMethodInsn(182, "java/lang/String", "endsWith", "(Ljava/lang/String;)Z");
      // The path must also end in ".class".
      classFileMethod.visitJumpInsn(153, noFile);
      classFileMethod.visitVarInsn(25, 2);
      classFileMethod.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
      classFileMethod.visitLdcInsn(".wlnotdelete");
      classFileMethod.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
      classFileMethod.visitInsn(2);
      // IF_ICMPNE against -1 rejects any path containing ".wlnotdelete"; the check below does the
      // same for "_pages".
      classFileMethod.visitJumpInsn(160, noFile);
      classFileMethod.visitVarInsn(25, 2);
      classFileMethod.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
      classFileMethod.visitLdcInsn("_pages");
      classFileMethod.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
      classFileMethod.visitInsn(2);
      classFileMethod.visitJumpInsn(160, noFile);
      classFileMethod.visitVarInsn(25, 2);
      classFileMethod.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
      classFileMethod.visitLdcInsn("jsp_servlet");
      classFileMethod.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
      classFileMethod.visitInsn(2);
      Label returnFile = new Label();
      // IF_ICMPEQ against -1 goes on to build the File only when "jsp_servlet" is absent; a path
      // containing it falls into noFile and returns null.
      classFileMethod.visitJumpInsn(159, returnFile);
      classFileMethod.visitLabel(noFile);
      classFileMethod.visitInsn(1);
      classFileMethod.visitInsn(176);
      classFileMethod.visitLabel(returnFile);
      classFileMethod.visitTypeInsn(187, "java/io/File");
      classFileMethod.visitInsn(89);
      classFileMethod.visitVarInsn(25, 2);
      classFileMethod.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
      // The URL path is decoded with URLDecoder.decode before building the File, so
      // "/my%20app/classes/com/acme/Foo.class" becomes "/my app/classes/com/acme/Foo.class".
      classFileMethod.visitMethodInsn(184, "java/net/URLDecoder", "decode", "(Ljava/lang/String;)Ljava/lang/String;");
      classFileMethod.visitMethodInsn(183, "java/io/File", "<init>", "(Ljava/lang/String;)V");
      classFileMethod.visitInsn(176);
      // Three locals are in use here: this, the name and the URL.
      classFileMethod.visitMaxs(6, 3);
      classFileMethod.visitEnd();
   }

   /**
    * Each original method is wrapped with the class name recorded in visit, so a call before visit
    * would pass null.
    */
   public final MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
      MethodVisitor mw = super.visitMethod(access, name, descriptor, signature, exceptions);
      return new MethodInfoVisitor(mw, this.className, name, descriptor);
   }

   public final void visitEnd() {
      super.visitEnd();
   }

   private static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
