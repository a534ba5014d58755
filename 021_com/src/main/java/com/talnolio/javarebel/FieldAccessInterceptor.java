package com.talnolio.javarebel;

/**
 * Rewrites methods whose receiver, local 0, is passed to helpers typed as java.lang.reflect.Field.
 * Versioned fields are redirected to helper calls, and four accessors are bracketed by
 * startLoading and stopLoading.
 */
public final class FieldAccessInterceptor extends MethodAdapter
  implements Opcodes
{
  private String methodName;
  private String methodDescriptor;
  private Label tryStart = new Label();
  private Label tryEnd = new Label();
  private CodeBuilder codeEmitter;

  public FieldAccessInterceptor(MethodVisitor delegate, int access, String name, String descr)
  {
    super(delegate);
    // codeEmitter wraps the same delegate, so the casts and unboxing it emits land in this method
    // body.
    this.codeEmitter = new CodeBuilder(delegate, access, descr);
    this.methodName = name;
    this.methodDescriptor = descr;
  }

  // Versioned fields are read and written through the helper class instead of the original accessor
  public final void visitCode()
  {
    super.visitCode();
    // Both get variants, with or without the trailing int, forward only the target object and this
    // field.
    if ((this.methodName.equals("get")) && ((this.methodDescriptor.equals("(Ljava/lang/Object;)Ljava/lang/Object;")) || (this.methodDescriptor.equals("(Ljava/lang/Object;I)Ljava/lang/Object;"))))
    {
      Label normalBehaviour = new Label();
      emitVersionedFieldCheck();

      // When isVersionedField gives 0 the original body runs unchanged. Otherwise the helper
      // result is returned before any original code runs.
      this.methodWriter.visitJumpInsn(153, normalBehaviour);

      this.methodWriter.visitVarInsn(25, 1);
      this.methodWriter.visitVarInsn(25, 0);
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "getField", "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");

      this.methodWriter.visitInsn(176);
      this.methodWriter.visitLabel(normalBehaviour);
    }
    else if ((this.methodName.equals("getBoolean")) || (this.methodName.equals("getByte")) || (this.methodName.equals("getChar")) || (this.methodName.equals("getShort")) || (this.methodName.equals("getInt")) || (this.methodName.equals("getLong")) || (this.methodName.equals("getFloat"))
      || (this.methodName.equals("getDouble")))
    {
      Label normalBehaviour = new Label();
      emitVersionedFieldCheck();

      this.methodWriter.visitJumpInsn(153, normalBehaviour);

      this.methodWriter.visitVarInsn(25, 1);
      this.methodWriter.visitVarInsn(25, 0);
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "getField", "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;");

      // The helper returns Object, which is cast to the accessor's primitive return type; for
      // example getInt gets an int to return.
      this.codeEmitter.emitCast(JavaType.getReturnType(this.methodDescriptor));
      this.codeEmitter.returnValue();
      this.methodWriter.visitLabel(normalBehaviour);
    }
    else if ((this.methodName.equals("set")) && ((this.methodDescriptor.equals("(Ljava/lang/Object;Ljava/lang/Object;)V")) || (this.methodDescriptor.equals("(Ljava/lang/Object;Ljava/lang/Object;I)V"))))
    {
      Label normalBehaviour = new Label();
      emitVersionedFieldCheck();

      this.methodWriter.visitJumpInsn(153, normalBehaviour);

      // setField takes its arguments in the order target, value, field.
      this.methodWriter.visitVarInsn(25, 1);
      this.methodWriter.visitVarInsn(25, 2);
      this.methodWriter.visitVarInsn(25, 0);
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "setField", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");

      // The method returns here, so the original setter body never runs for a versioned field.
      this.methodWriter.visitInsn(177);
      this.methodWriter.visitLabel(normalBehaviour);
    }
    else if ((this.methodName.equals("setBoolean")) || (this.methodName.equals("setByte")) || (this.methodName.equals("setChar")) || (this.methodName.equals("setShort")) || (this.methodName.equals("setInt")) || (this.methodName.equals("setLong")) || (this.methodName.equals("setFloat"))
      || (this.methodName.equals("setDouble")))
    {
      Label normalBehaviour = new Label();
      emitVersionedFieldCheck();

      this.methodWriter.visitJumpInsn(153, normalBehaviour);

      this.methodWriter.visitVarInsn(25, 1);
      this.methodWriter.visitVarInsn(25, 2);

      this.codeEmitter.emitUnbox(JavaType.getArgumentTypes(this.methodDescriptor)[1]);
      this.methodWriter.visitVarInsn(25, 0);
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "setField", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V");

      this.methodWriter.visitInsn(177);
      this.methodWriter.visitLabel(normalBehaviour);
    }
    else if (isReflectiveAccessor(this.methodName)) {
      // startLoading runs before the original body. tryStart marks where the cleanup range added
      // in visitMaxs begins.
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "startLoading", "()V");
      this.methodWriter.visitLabel(this.tryStart);
    }
  }

  public final void visitInsn(int opcode)
  {
    // Only the reference return of getDeclaringClass is rewritten. While isLoading is true, the
    // class already on the stack is returned as is.
    if ((opcode == 176) && (this.methodName.equals("getDeclaringClass")) && (this.methodDescriptor.equals("()Ljava/lang/Class;"))) {
      Label normalBehaviour = new Label();
      Label originalStillWorks = new Label();

      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "isLoading", "()Z");

      this.methodWriter.visitJumpInsn(154, normalBehaviour);
      // Locals 1 to 3 are free to use because getDeclaringClass takes no arguments.
      this.methodWriter.visitVarInsn(58, 1);
      this.methodWriter.visitVarInsn(25, 1);
      this.methodWriter.visitMethodInsn(182, "java/lang/Class", "getName", "()Ljava/lang/String;");
      this.methodWriter.visitVarInsn(58, 2);
      this.methodWriter.visitVarInsn(25, 2);
      // A name containing the "$$M$" marker maps to the prefix before it, loaded through the same
      // class's loader: "a.B$$M$2" gives "a.B".
      this.methodWriter.visitLdcInsn("$$M$");
      this.methodWriter.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
      this.methodWriter.visitVarInsn(54, 3);
      this.methodWriter.visitVarInsn(21, 3);
      this.methodWriter.visitInsn(2);
      // With no marker (-1) the class is returned unchanged. It is reloaded from local 1, so both
      // paths leave one Class on the stack.
      this.methodWriter.visitJumpInsn(159, originalStillWorks);
      this.methodWriter.visitVarInsn(25, 2);
      this.methodWriter.visitInsn(3);
      this.methodWriter.visitVarInsn(21, 3);
      this.methodWriter.visitMethodInsn(182, "java/lang/String", "substring", "(II)Ljava/lang/String;");
      this.methodWriter.visitVarInsn(25, 1);
      this.methodWriter.visitMethodInsn(182, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;");
      // The swap puts the loader under the name, which is the order invokevirtual loadClass needs.
      this.methodWriter.visitInsn(95);
      this.methodWriter.visitMethodInsn(182, "java/lang/ClassLoader", "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
      this.methodWriter.visitJumpInsn(167, normalBehaviour);
      this.methodWriter.visitLabel(originalStillWorks);
      this.methodWriter.visitVarInsn(25, 1);

      this.methodWriter.visitLabel(normalBehaviour);
    }
    else if ((opcode == 172) && (this.methodName.equals("getModifiers")) && (this.methodDescriptor.equals("()I"))) {
      Label normalBehaviour = new Label();
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "isLoading", "()Z");

      // The returned int goes through getFieldModifiers, together with this field, only when not
      // loading and isVersionedField is false.
      this.methodWriter.visitJumpInsn(154, normalBehaviour);
      emitVersionedFieldCheck();

      this.methodWriter.visitJumpInsn(154, normalBehaviour);
      this.methodWriter.visitVarInsn(25, 0);
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "getFieldModifiers", "(ILjava/lang/reflect/Field;)I");

      this.methodWriter.visitLabel(normalBehaviour);
    }
    else if ((opcode == 176) && (this.methodName.equals("getAnnotation"))) {
      // stopLoading runs first, so the isLoading check below sees the state after this accessor's
      // own call has ended.
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "stopLoading", "()V");
      Label normalBehaviour = new Label();

      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "isLoading", "()Z");

      this.methodWriter.visitJumpInsn(154, normalBehaviour);
      emitVersionedFieldCheck();

      this.methodWriter.visitJumpInsn(154, normalBehaviour);
      // The original annotation is already on the stack. The Class argument in local 1 and this
      // field are pushed after it for the helper.
      this.methodWriter.visitVarInsn(25, 1);
      this.methodWriter.visitVarInsn(25, 0);
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "getFieldAnnotation", "(Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/reflect/Field;)Ljava/lang/annotation/Annotation;");

      this.methodWriter.visitLabel(normalBehaviour);
    }
    else if ((opcode == 176) && (this.methodName.equals("getDeclaredAnnotations"))) {
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "stopLoading", "()V");
      Label normalBehaviour = new Label();

      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "isLoading", "()Z");

      this.methodWriter.visitJumpInsn(154, normalBehaviour);
      emitVersionedFieldCheck();

      this.methodWriter.visitJumpInsn(154, normalBehaviour);
      // The original array stays on the stack as the helper's first argument.
      this.methodWriter.visitVarInsn(25, 0);
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "getFieldDeclaredAnnotations", "([Ljava/lang/annotation/Annotation;Ljava/lang/reflect/Field;)[Ljava/lang/annotation/Annotation;");

      this.methodWriter.visitLabel(normalBehaviour);
    }
    else if ((opcode == 176) && (isReflectiveAccessor(this.methodName))) {
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "stopLoading", "()V");
    }

    super.visitInsn(opcode);
  }

  // Wraps reflective accessors so the loading state is reset when they throw
  public final void visitMaxs(int maxStack, int maxLocals) {
    // The handler starts at tryEnd, after all the original code, so it does not cover itself. It
    // calls stopLoading and rethrows whatever the body threw.
    if (isReflectiveAccessor(this.methodName)) {
      this.methodWriter.visitLabel(this.tryEnd);
      this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(runtimeHelperClass == null ? (runtimeHelperClass = classForName("com.talnolio.javarebel.r")) : runtimeHelperClass), "stopLoading", "()V");
      this.methodWriter.visitInsn(191);
      this.methodWriter.visitTryCatchBlock(this.tryStart, this.tryEnd, this.tryEnd, null);
    }
    super.visitMaxs(maxStack, maxLocals);
  }

  private void emitVersionedFieldCheck() {
    this.methodWriter.visitVarInsn(25, 0);
    this.methodWriter.visitMethodInsn(184, JavaType.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.aH")) : fieldHelperClass), "isVersionedField", "(Ljava/lang/reflect/Field;)Z");
  }

  /**
   * These four names are the accessors bracketed by startLoading and stopLoading.
   */
  private static boolean isReflectiveAccessor(String methodName)
  {
    return (methodName.equals("getAnnotation")) || (methodName.equals("getDeclaredAnnotations")) || (methodName.equals("getDefaultValue")) || (methodName.equals("getGenericType"));
  }

  private static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static Class fieldHelperClass;

  private static Class runtimeHelperClass;
}
