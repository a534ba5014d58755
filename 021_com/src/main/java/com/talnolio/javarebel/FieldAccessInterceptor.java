/*
 * Instruments, one method at a time, a class whose this is passed where a java.lang.reflect.Field
 * is expected, so that accesses to versioned fields go through aH helpers. visitCode adds a
 * prologue to the get/set style methods. When isVersionedField(this) is true, that prologue hands
 * the call to aH.getField or aH.setField and returns early. visitInsn adds code before the returns
 * of getDeclaringClass, getModifiers and the annotation accessors, which can replace the value
 * being returned. For the four methods matched by isReflectiveAccessor, r.startLoading is called
 * at entry, and r.stopLoading is called before each return and in a catch-all handler that
 * visitMaxs appends.
 */
package com.talnolio.javarebel;

public final class FieldAccessInterceptor extends MethodAdapter
  implements Opcodes
{
  /**
   * Name and descriptor of the method being instrumented; every decision in visitCode, visitInsn
   * and visitMaxs is made from these two strings.
   */
  private String methodName;
  private String methodDescriptor;
  /**
   * Bounds of the catch-all region for reflective accessors: tryStart is placed in visitCode after
   * startLoading, and tryEnd is placed in visitMaxs after all original code, where it also starts
   * the handler.
   */
  private Label tryStart = new Label();
  private Label tryEnd = new Label();
  /**
   * Writes to the same delegate as mv using the method's access and descriptor; it is used only
   * for the typed cast, the value conversion before setField and the typed return.
   */
  private CodeBuilder codeEmitter;

  public FieldAccessInterceptor(MethodVisitor delegate, int access, String name, String descr)
  {
    super(delegate);
    this.codeEmitter = new CodeBuilder(delegate, access, descr);
    this.methodName = name;
    this.methodDescriptor = descr;
  }

  // Versioned fields are read and written through the helper class instead of the original accessor
  public final void visitCode()
  {
    // The prologue is emitted right after the delegate's visitCode, so it runs before any original
    // instruction.
    super.visitCode();
    // Only the exact Object-based get descriptors match; the Object returned by aH.getField is
    // passed back as is with ARETURN.
    if ((this.methodName.equals("get")) && ((this.methodDescriptor.equals("(Ljava/lang/Object;)Ljava/lang/Object;")) || (this.methodDescriptor.equals("(Ljava/lang/Object;I)Ljava/lang/Object;"))))
    {
      Label normalBehaviour = new Label();
      emitVersionedFieldCheck();

      // IFEQ skips the redirect when isVersionedField returns false, so ordinary fields run the
      // original body.
      this.mv.visitJumpInsn(IFEQ, normalBehaviour);

      // Stack for getField: the target object (local 1), then this Field.
      this.mv.visitVarInsn(ALOAD, 1);
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "getField", "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");

      this.mv.visitInsn(ARETURN);
      this.mv.visitLabel(normalBehaviour);
    }
    else if ((this.methodName.equals("getBoolean")) || (this.methodName.equals("getByte")) || (this.methodName.equals("getChar")) || (this.methodName.equals("getShort")) || (this.methodName.equals("getInt")) || (this.methodName.equals("getLong")) || (this.methodName.equals("getFloat"))
      || (this.methodName.equals("getDouble")))
    {
      // Primitive getters convert the Object returned by aH.getField with emitCast to the method's
      // return type, for example int for getInt, before the typed return.
      Label normalBehaviour = new Label();
      emitVersionedFieldCheck();

      this.mv.visitJumpInsn(IFEQ, normalBehaviour);

      this.mv.visitVarInsn(ALOAD, 1);
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "getField", "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");

      this.codeEmitter.emitCast(JavaType.getReturnType(this.methodDescriptor));
      this.codeEmitter.returnValue();
      this.mv.visitLabel(normalBehaviour);
    }
    else if ((this.methodName.equals("set")) && ((this.methodDescriptor.equals("(Ljava/lang/Object;Ljava/lang/Object;)V")) || (this.methodDescriptor.equals("(Ljava/lang/Object;Ljava/lang/Object;I)V"))))
    {
      Label normalBehaviour = new Label();
      emitVersionedFieldCheck();

      this.mv.visitJumpInsn(IFEQ, normalBehaviour);

      // setField receives the target (local 1), the new value (local 2) and this Field, and the
      // method then returns at once.
      this.mv.visitVarInsn(ALOAD, 1);
      this.mv.visitVarInsn(ALOAD, 2);
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "setField", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");

      this.mv.visitInsn(RETURN);
      this.mv.visitLabel(normalBehaviour);
    }
    else if ((this.methodName.equals("setBoolean")) || (this.methodName.equals("setByte")) || (this.methodName.equals("setChar")) || (this.methodName.equals("setShort")) || (this.methodName.equals("setInt")) || (this.methodName.equals("setLong")) || (this.methodName.equals("setFloat"))
      || (this.methodName.equals("setDouble")))
    {
      Label normalBehaviour = new Label();
      emitVersionedFieldCheck();

      this.mv.visitJumpInsn(IFEQ, normalBehaviour);

      // For setInt, the descriptor (Ljava/lang/Object;I)V gives argument types [Object, int], and
      // element 1 keeps ILOAD for slot 2. For setLong or setDouble it becomes LLOAD or DLOAD,
      // still from slot 2, because slot 1 holds a single reference.
      this.mv.visitVarInsn(ALOAD, 1);
      // The value argument is primitive, so it is loaded with its own opcode before boxing.
      this.mv.visitVarInsn(JavaType.getArgumentTypes(this.methodDescriptor)[1].getOpcode(ILOAD), 2);

      this.codeEmitter.emitUnbox(JavaType.getArgumentTypes(this.methodDescriptor)[1]);
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "setField", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");

      this.mv.visitInsn(RETURN);
      this.mv.visitLabel(normalBehaviour);
    }
    else if (isReflectiveAccessor(this.methodName)) {
      // startLoading is called before tryStart, so the call itself lies outside the region the
      // catch-all handler covers.
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "startLoading", "()V");
      this.mv.visitLabel(this.tryStart);
    }
  }

  public final void visitInsn(int opcode)
  {
    // This code runs at each ARETURN of getDeclaringClass, with the original Class on the stack;
    // when r.isLoading() is nonzero, that Class is returned unchanged.
    if ((opcode == ARETURN) && (this.methodName.equals("getDeclaringClass")) && (this.methodDescriptor.equals("()Ljava/lang/Class;"))) {
      Label normalBehaviour = new Label();
      Label originalStillWorks = new Label();

      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "isLoading", "()Z");

      this.mv.visitJumpInsn(IFNE, normalBehaviour);
      // The method has no parameters, so locals 1 to 3 serve as scratch space for the Class, its
      // name and the marker index.
      this.mv.visitVarInsn(ASTORE, 1);
      this.mv.visitVarInsn(ALOAD, 1);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;");
      this.mv.visitVarInsn(ASTORE, 2);
      this.mv.visitVarInsn(ALOAD, 2);
      this.mv.visitLdcInsn("$$M$");
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
      this.mv.visitVarInsn(ISTORE, 3);
      this.mv.visitVarInsn(ILOAD, 3);
      this.mv.visitInsn(ICONST_M1);
      // indexOf gives -1 when the name lacks the marker literal, and in that case the original
      // Class is reloaded from local 1.
      this.mv.visitJumpInsn(IF_ICMPEQ, originalStillWorks);
      this.mv.visitVarInsn(ALOAD, 2);
      this.mv.visitInsn(ICONST_0);
      this.mv.visitVarInsn(ILOAD, 3);
      // Otherwise the prefix before the marker is resolved: for a name Foo$$M$1 the index is 3,
      // and loadClass("Foo") on the same class's loader is returned instead.
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "substring", "(II)Ljava/lang/String;");
      this.mv.visitVarInsn(ALOAD, 1);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;");
      // Before SWAP the stack is [name, loader]; SWAP puts the loader under the name, which is the
      // order loadClass expects.
      this.mv.visitInsn(SWAP);
      this.mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/ClassLoader", "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
      this.mv.visitJumpInsn(GOTO, normalBehaviour);
      this.mv.visitLabel(originalStillWorks);
      this.mv.visitVarInsn(ALOAD, 1);

      this.mv.visitLabel(normalBehaviour);
    }
    else if ((opcode == IRETURN) && (this.methodName.equals("getModifiers")) && (this.methodDescriptor.equals("()I"))) {
      // The original int stays on the stack under each check. Only when isLoading and
      // isVersionedField both push zero does aH.getFieldModifiers(int, this) replace that int.
      Label normalBehaviour = new Label();
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "isLoading", "()Z");

      this.mv.visitJumpInsn(IFNE, normalBehaviour);
      emitVersionedFieldCheck();

      this.mv.visitJumpInsn(IFNE, normalBehaviour);
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "getFieldModifiers", "(ILjava/lang/reflect/Field;)I");

      this.mv.visitLabel(normalBehaviour);
    }
    else if ((opcode == ARETURN) && (this.methodName.equals("getAnnotation"))) {
      // stopLoading is called first, closing the call begun in visitCode, so the isLoading check
      // below runs after this accessor's stopLoading.
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "stopLoading", "()V");
      Label normalBehaviour = new Label();

      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "isLoading", "()Z");

      this.mv.visitJumpInsn(IFNE, normalBehaviour);
      emitVersionedFieldCheck();

      this.mv.visitJumpInsn(IFNE, normalBehaviour);
      // aH.getFieldAnnotation receives the original annotation still on the stack, the requested
      // Class (local 1) and this, and its result is returned instead.
      this.mv.visitVarInsn(ALOAD, 1);
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "getFieldAnnotation", "(Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/reflect/Field;)Ljava/lang/annotation/Annotation;");

      this.mv.visitLabel(normalBehaviour);
    }
    else if ((opcode == ARETURN) && (this.methodName.equals("getDeclaredAnnotations"))) {
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "stopLoading", "()V");
      Label normalBehaviour = new Label();

      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "isLoading", "()Z");

      this.mv.visitJumpInsn(IFNE, normalBehaviour);
      emitVersionedFieldCheck();

      this.mv.visitJumpInsn(IFNE, normalBehaviour);
      // The checks are the same as for getAnnotation; here only the original array and this are
      // passed.
      this.mv.visitVarInsn(ALOAD, 0);
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "getFieldDeclaredAnnotations", "([Ljava/lang/annotation/Annotation;Ljava/lang/reflect/Field;)[Ljava/lang/annotation/Annotation;");

      this.mv.visitLabel(normalBehaviour);
    }
    else if ((opcode == ARETURN) && (isReflectiveAccessor(this.methodName))) {
      // getDefaultValue and getGenericType only need the stopLoading call before each ARETURN.
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "stopLoading", "()V");
    }

    // The original return is emitted last and consumes whichever value the added code left on the
    // stack.
    super.visitInsn(opcode);
  }

  // Wraps reflective accessors so the loading state is reset when they throw
  public final void visitMaxs(int maxStack, int maxLocals) {
    // visitMaxs comes after all instructions, so the handler is appended past every original
    // return. The handler calls stopLoading and rethrows the throwable on the stack; its
    // null-typed entry covers everything from tryStart to tryEnd.
    if (isReflectiveAccessor(this.methodName)) {
      this.mv.visitLabel(this.tryEnd);
      this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "stopLoading", "()V");
      this.mv.visitInsn(ATHROW);
      this.mv.visitTryCatchBlock(this.tryStart, this.tryEnd, this.tryEnd, null);
    }
    super.visitMaxs(maxStack, maxLocals);
  }

  /**
   * Pushes the int result of isVersionedField(this) for the IFEQ or IFNE that follows.
   */
  private void emitVersionedFieldCheck() {
    this.mv.visitVarInsn(ALOAD, 0);
    this.mv.visitMethodInsn(INVOKESTATIC, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "isVersionedField", "(Ljava/lang/reflect/Field;)Z");
  }

  /**
   * These four accessors get the startLoading/stopLoading pairing and the catch-all handler.
   */
  private static boolean isReflectiveAccessor(String methodName)
  {
    return (methodName.equals("getAnnotation")) || (methodName.equals("getDeclaredAnnotations")) || (methodName.equals("getDefaultValue")) || (methodName.equals("getGenericType"));
  }

  /**
   * ClassNotFoundException becomes NoClassDefFoundError, so the emitting code needs no checked
   * handling.
   */
  private static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Filled on first use by the ternaries above; later emits reuse the cached Class.
   */
  private static Class fieldHelperClass;

  private static Class runtimeHelperClass;
}
