/*
 * Rewrites the bytecode of reflection lookup methods so that their results pass through static
 * methods of a helper class loaded by name. It also adds a fallback to the lookups of a single
 * method or field for when they throw. The visitor chain sends each event through here in order.
 * visitCode places a start label at the top of the body, and visitInsn intercepts each ARETURN of
 * a matched method. visitMaxs arrives after all original instructions, so it registers the
 * exception range and appends the handler code there. Every choice depends only on the name and
 * descriptor given to the constructor, and a method that matches no case passes through unchanged.
 */
package com.talnolio.javarebel;

public final class ReflectionCallRewriter extends MethodAdapter implements Opcodes {
  /**
   * Name and descriptor of the method being rewritten. Every branch below compares against these
   * by exact string equality, so they must be the JVM method name and internal descriptor.
   */
  private String          methodName;
  private String          descriptor;
  /**
   * Start of the guarded range. visitCode places it only for the getDeclaredMethod, getMethod,
   * getDeclaredField and getField matches.
   */
  private Label           startLabel;
  /**
   * Serves as both the end of the guarded range and the handler entry. It is placed in visitMaxs
   * after every original instruction, so the range spans the whole original body.
   */
  private Label           handlerLabel;
  /**
   * Descriptors of the forms without the trailing int parameter; the int forms are matched by the
   * literal strings beside each use. declaredMethodDesc and methodDesc hold the same value.
   */
  private static String    declaredMethodDesc;
  private static String    methodDesc;
  private static String    declaredMethodsDesc;
  private static String    declaredFieldsDesc;
  /**
   * Helper class cache. The first call site that finds it null fills it through classForName, and
   * later call sites reuse the loaded class.
   */
  private static Class     helperClass;

  /**
   * Both labels are created once here, so that visitCode, visitMaxs and the try-catch entry all
   * refer to the same Label instances.
   */
  public ReflectionCallRewriter(MethodWriter mv, String methodName, String descriptor) {
    super(mv);
    this.startLabel = new Label();
    this.handlerLabel = new Label();
    this.methodName = methodName;
    this.descriptor = descriptor;
  }

  // Marks the start of the region guarded by the handler added in visitMaxs.
  public final void visitCode() {
    super.visitCode();
    // Matches either Method lookup in two forms: the (String, Class[]) descriptor, or the same
    // with a trailing int.
    if ((this.methodName.equals("getDeclaredMethod") && (this.descriptor.equals(ReflectionCallRewriter.declaredMethodDesc) || this.descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))
        || (this.methodName.equals("getMethod") && (this.descriptor.equals(ReflectionCallRewriter.methodDesc) || this.descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))) {
      mv.visitLabel(this.startLabel);
    } else if (this.methodName.equals("getDeclaredField") || (this.methodName.equals("getField") && (this.descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || this.descriptor.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;")))) {
      mv.visitLabel(this.startLabel);
    }

  }

  // Passes the value about to be returned through the matching helper method before returning it.
  public final void visitInsn(final int n) {
    // 176 is the ARETURN opcode, so only reference returns are intercepted. When it arrives, the
    // Method being returned is on top of the operand stack.
    if (this.methodName.equals("getDeclaredMethod") && (this.descriptor.equals(ReflectionCallRewriter.declaredMethodDesc) || this.descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")) && n == 176) {
      // 25 is ALOAD and 95 is SWAP. Loading local 0, the receiver Class, and then swapping leaves
      // the stack as Class, Method.
      mv.visitVarInsn(25, 0);
      mv.visitInsn(95);
      // Locals 1 and 2 hold the name and the parameter-type array, giving Class, Method, String,
      // Class[] as the helper descriptor needs. In the int form, local 3 is never passed.
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 2);
      // 184 is INVOKESTATIC. The helper's return value replaces the original result, and the
      // ARETURN emitted next takes the place of the intercepted one, which is not forwarded.
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getDeclaredMethod", "(Ljava/lang/Class;Ljava/lang/reflect/Method;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      mv.visitInsn(176);
    } else if (this.methodName.equals("getMethod") && (this.descriptor.equals(ReflectionCallRewriter.declaredMethodDesc) || this.descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")) && n == 176) {
      mv.visitVarInsn(25, 0);
      mv.visitInsn(95);
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 2);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getMethod", "(Ljava/lang/Class;Ljava/lang/reflect/Method;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      mv.visitInsn(176);
    } else if (this.methodName.equals("getDeclaredMethods") && (this.descriptor.equals(ReflectionCallRewriter.declaredMethodsDesc) || this.descriptor.equals("(I)[Ljava/lang/reflect/Method;")) && n == 176) {
      // Same Class-then-array order as the single lookups, but with no name or type arguments.
      mv.visitVarInsn(25, 0);
      mv.visitInsn(95);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getDeclaredMethods", "(Ljava/lang/Class;[Ljava/lang/reflect/Method;)[Ljava/lang/reflect/Method;");
      mv.visitInsn(176);
    } else if (this.methodName.equals("getMethods") && (this.descriptor.equals(ReflectionCallRewriter.declaredMethodsDesc) || this.descriptor.equals("(I)[Ljava/lang/reflect/Method;")) && n == 176) {
      mv.visitVarInsn(25, 0);
      mv.visitInsn(95);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getMethods", "(Ljava/lang/Class;[Ljava/lang/reflect/Method;)[Ljava/lang/reflect/Method;");
      mv.visitInsn(176);
    } else if (this.methodName.equals("getDeclaredFields") && (this.descriptor.equals(ReflectionCallRewriter.declaredFieldsDesc) || this.descriptor.equals("(I)[Ljava/lang/reflect/Field;")) && n == 176) {
      // No SWAP here: the helper takes the array first and the Class second, which is already the
      // stack order once local 0 is loaded.
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getDeclaredFields", "([Ljava/lang/reflect/Field;Ljava/lang/Class;)[Ljava/lang/reflect/Field;");
      mv.visitInsn(176);
    } else if (this.methodName.equals("getDeclaredField") && (this.descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || this.descriptor.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;")) && n == 176) {
      // The name in local 1 goes on before the receiver, giving Field, String, Class to match the
      // helper descriptor.
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getDeclaredField", "(Ljava/lang/reflect/Field;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/reflect/Field;");
      mv.visitInsn(176);
    } else if (this.methodName.equals("getFields") && (this.descriptor.equals(ReflectionCallRewriter.declaredFieldsDesc) || this.descriptor.equals("(I)[Ljava/lang/reflect/Field;")) && n == 176) {
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getFields", "([Ljava/lang/reflect/Field;Ljava/lang/Class;)[Ljava/lang/reflect/Field;");
      mv.visitInsn(176);
    } else if (this.methodName.equals("getField") && (this.descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || this.descriptor.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;")) && n == 176) {
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getField", "(Ljava/lang/reflect/Field;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/reflect/Field;");
      mv.visitInsn(176);
    } else if (this.methodName.equals("getAnnotation") && (this.descriptor.equals("(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;") || this.descriptor.equals("(Ljava/lang/Class;I)Ljava/lang/annotation/Annotation;")) && n == 176) {
      // Local 1 is the annotation type argument, so the stack becomes Annotation, Class, Class.
      // The helper method called has a different name from the intercepted one.
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getClassAnnotation", "(Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);
    } else if (this.methodName.equals("getAnnotations") && (this.descriptor.equals("()[Ljava/lang/annotation/Annotation;") || this.descriptor.equals("(I)[Ljava/lang/annotation/Annotation;")) && n == 176) {
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getClassAnnotations", "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);
    } else if (this.methodName.equals("getDeclaredAnnotations") && (this.descriptor.equals("()[Ljava/lang/annotation/Annotation;") || this.descriptor.equals("(I)[Ljava/lang/annotation/Annotation;")) && n == 176) {
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getClassDeclaredAnnotations", "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
      mv.visitInsn(176);
    } else {
      // Any other opcode, and any ARETURN in a method that matches no branch, is forwarded
      // unchanged.
      super.visitInsn(n);
    }
  }

  // Adds a handler for the lookup exceptions that retries the lookup through the helper class.
  public final void visitMaxs(final int n, final int n2) {
    if ((this.methodName.equals("getDeclaredMethod") && (this.descriptor.equals(ReflectionCallRewriter.declaredMethodDesc) || this.descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))
        || (this.methodName.equals("getMethod") && (this.descriptor.equals(ReflectionCallRewriter.methodDesc) || this.descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))) {
      // The range runs from startLabel up to handlerLabel, so it covers every original instruction
      // and also the helper calls inserted at each return. This registration happens before
      // handlerLabel is visited.
      mv.visitTryCatchBlock(this.startLabel, this.handlerLabel, this.handlerLabel, "java/lang/NoSuchMethodException");
    } else if ((this.methodName.equals("getDeclaredField") || this.methodName.equals("getField")) && (this.descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || this.descriptor.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {
      mv.visitTryCatchBlock(this.startLabel, this.handlerLabel, this.handlerLabel, "java/lang/NoSuchFieldException");
    }
    if (this.methodName.equals("getDeclaredMethod") && (this.descriptor.equals(ReflectionCallRewriter.declaredMethodDesc) || this.descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) {
      // On entry to a handler the JVM leaves only the caught exception on the stack. Loading local
      // 0 and swapping gives Class, exception, and then the name and types follow.
      mv.visitLabel(this.handlerLabel);
      mv.visitVarInsn(25, 0);
      mv.visitInsn(95);
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 2);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getDeclaredMethod", "(Ljava/lang/Class;Ljava/lang/NoSuchMethodException;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      // The handler returns whatever the helper yields instead of rethrowing the caught exception.
      mv.visitInsn(176);
    } else if (this.methodName.equals("getMethod") && (this.descriptor.equals(ReflectionCallRewriter.methodDesc) || this.descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) {
      mv.visitLabel(this.handlerLabel);
      mv.visitVarInsn(25, 0);
      mv.visitInsn(95);
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 2);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getMethod", "(Ljava/lang/Class;Ljava/lang/NoSuchMethodException;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      mv.visitInsn(176);
    } else if (this.methodName.equals("getDeclaredField") && (this.descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || this.descriptor.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {
      mv.visitLabel(this.handlerLabel);
      // The stack becomes exception, name, Class, matching the helper's field descriptor.
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getDeclaredField", "(Ljava/lang/NoSuchFieldException;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/reflect/Field;");
      mv.visitInsn(176);
    } else if (this.methodName.equals("getField") && (this.descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || this.descriptor.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {
      mv.visitLabel(this.handlerLabel);
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, JavaType.getInternalName((ReflectionCallRewriter.helperClass == null) ? (ReflectionCallRewriter.helperClass = classForName("com.talnolio.javarebel.aH")) : ReflectionCallRewriter.helperClass), "getField", "(Ljava/lang/NoSuchFieldException;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/reflect/Field;");
      mv.visitInsn(176);
    }
    // Forwarded last, so the appended handler code is already in the method when the maxima
    // arrive. The two values are passed on exactly as received.
    super.visitMaxs(n, n2);
  }
  
  /**
   * Loads a class through Class.forName and turns the checked ClassNotFoundException into a
   * NoClassDefFoundError. This lets it sit inside the ternary expressions at the call sites
   * without a throws clause.
   */
  private static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  static {
    // Assigned during class initialization, before any instance can compare a descriptor against
    // these fields.
    ReflectionCallRewriter.declaredMethodDesc = "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;";
    ReflectionCallRewriter.methodDesc = "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;";
    ReflectionCallRewriter.declaredMethodsDesc = "()[Ljava/lang/reflect/Method;";
    ReflectionCallRewriter.declaredFieldsDesc = "()[Ljava/lang/reflect/Field;";
  }
}
