/*
 * Rewrites the body of one reflection lookup method, chosen by methodName and methodDesc. Each
 * result it would return is first passed, together with the receiver and the call's arguments, to
 * a static method of the class named "com.talnolio.javarebel.al", and that method's result is
 * returned instead. visitInsn wraps every ARETURN. For the single method and field lookups,
 * visitCode also marks the start of the body and visitMaxs appends a handler that passes the
 * lookup exception to the helper. visitCode runs before the body and visitMaxs after it, so the
 * handler covers the whole original body.
 */
package com.talnolio.javarebel;

/**
 * Opcodes used below: 25 ALOAD, 95 SWAP, 176 ARETURN, 184 INVOKESTATIC.
 */
public class ReflectionRewriter extends MethodAdapter implements Opcodes {
  /**
   * Name and descriptor of the method being rewritten; every visit method compares against them to
   * pick its branch.
   */
  private String methodName;
  private String methodDesc;
  /**
   * Marks the start of the original body and is placed in visitCode for the single method and
   * field lookups.
   */
  private Label startLabel = new Label();
  /**
   * Placed in visitMaxs after all original code, so it is both the end of the covered range and
   * the handler's entry point.
   */
  private Label endLabel = new Label();
  /**
   * Descriptor of the (String, Class[]) method lookups; the variants with a trailing int parameter
   * are matched by literal strings.
   */
  private static String getMethodDescriptor = "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;";
  /**
   * Holds the same descriptor text as getMethodDescriptor, so conditions using either field match
   * the same methods.
   */
  private static String getMethodDescriptorAlt = "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;";
  /**
   * Descriptors of the no-argument forms that return Method[] and Field[].
   */
  private static String getMethodsDescriptor = "()[Ljava/lang/reflect/Method;";
  private static String getFieldsDescriptor = "()[Ljava/lang/reflect/Field;";

  public ReflectionRewriter(CodeVisitor cv, String methodName, String methodDesc) {
    super(cv);
    this.methodName = methodName;
    this.methodDesc = methodDesc;
  }

  public void visitCode() {
    super.visitCode();
    // The single method and field lookups get a start label here so that visitMaxs can register a
    // handler starting from it.
    if ((methodName.equals("getDeclaredMethod") && (methodDesc.equals(getMethodDescriptor) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))
      || (methodName.equals("getMethod") && (methodDesc.equals(getMethodDescriptorAlt) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))) {
     delegate.visitLabel(startLabel);
    } else if (methodName.equals("getDeclaredField") || methodName.equals("getField") && (methodDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || methodDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {
      delegate.visitLabel(startLabel);
    }
  }

  public void visitInsn(int opcode) {
    if (methodName.equals("getDeclaredMethod") && (methodDesc.equals(getMethodDescriptor) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")) && opcode == 176) {
      // At a return the stack holds only the Method about to be returned. ALOAD 0 then SWAP gives
      // [this, result], and ALOAD 1 and ALOAD 2 add the name and parameter types, matching the
      // helper's (Class, Method, String, Class[]) parameters. The helper's result is what ARETURN
      // then returns.
      delegate.visitTypeInsn(25, 0);
      delegate.visitInsn(95);
      delegate.visitTypeInsn(25, 1);
      delegate.visitTypeInsn(25, 2);
      // The helper class is loaded once by name and cached in helperClass; every branch resolves
      // it the same way.
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getDeclaredMethod",
"(Ljava/lang/Class;Ljava/lang/reflect/Method;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      delegate.visitInsn(176);
    } else if (methodName.equals("getMethod") && (methodDesc.equals(getMethodDescriptor) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")) && opcode == 176) {
      delegate.visitTypeInsn(25, 0);
      delegate.visitInsn(95);
      delegate.visitTypeInsn(25, 1);
      delegate.visitTypeInsn(25, 2);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getMethod",
"(Ljava/lang/Class;Ljava/lang/reflect/Method;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      delegate.visitInsn(176);
    } else if (methodName.equals("getDeclaredMethods") && (methodDesc.equals(getMethodsDescriptor) || methodDesc.equals("(I)[Ljava/lang/reflect/Method;")) && opcode == 176) {
      // The array forms have no arguments to pass: ALOAD 0 and SWAP turn [result] into [this,
      // result], matching (Class, Method[]).
      delegate.visitTypeInsn(25, 0);
      delegate.visitInsn(95);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getDeclaredMethods",
          "(Ljava/lang/Class;[Ljava/lang/reflect/Method;)[Ljava/lang/reflect/Method;");
      delegate.visitInsn(176);    
    } else if (methodName.equals("getMethods") && (methodDesc.equals(getMethodsDescriptor) || methodDesc.equals("(I)[Ljava/lang/reflect/Method;")) && opcode == 176) {
      delegate.visitTypeInsn(25, 0);
      delegate.visitInsn(95);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getMethods",
          "(Ljava/lang/Class;[Ljava/lang/reflect/Method;)[Ljava/lang/reflect/Method;");
      delegate.visitInsn(176);    
    } else if (methodName.equals("getDeclaredFields") && (methodDesc.equals(getFieldsDescriptor) || methodDesc.equals("(I)[Ljava/lang/reflect/Field;")) && opcode == 176) {
      // The field-array helpers take the array first, so ALOAD 0 alone yields [result, this] for
      // (Field[], Class), with no SWAP.
      delegate.visitTypeInsn(25, 0);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getDeclaredFields",
          "([Ljava/lang/reflect/Field;Ljava/lang/Class;)[Ljava/lang/reflect/Field;");
      delegate.visitInsn(176);
    } else if (methodName.equals("getDeclaredField") && (methodDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || methodDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;")) && opcode == 176) {
      // Pushing the name (local 1) and then the receiver (local 0) turns [result] into [result,
      // name, this], the order of the helper's (Field, String, Class) parameters.
      delegate.visitTypeInsn(25, 1);
      delegate.visitTypeInsn(25, 0);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getDeclaredField",
          "(Ljava/lang/reflect/Field;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/reflect/Field;");
      delegate.visitInsn(176);
    } else if (methodName.equals("getFields") && (methodDesc.equals(getFieldsDescriptor) || methodDesc.equals("(I)[Ljava/lang/reflect/Field;")) && opcode == 176) {
      delegate.visitTypeInsn(25, 0);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getFields",
          "([Ljava/lang/reflect/Field;Ljava/lang/Class;)[Ljava/lang/reflect/Field;");
      delegate.visitInsn(176);
    } else if (methodName.equals("getField") && (methodDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || methodDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;")) && opcode == 176) {
      delegate.visitTypeInsn(25, 1);
      delegate.visitTypeInsn(25, 0);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getField",
          "(Ljava/lang/reflect/Field;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/reflect/Field;");
      delegate.visitInsn(176);
    } else if (methodName.equals("getAnnotation") && (methodDesc.equals("(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;") || methodDesc.equals("(Ljava/lang/Class;I)Ljava/lang/annotation/Annotation;")) && opcode == 176) {
      // For getAnnotation, local 1 is the requested annotation type, so the stack becomes [result,
      // type, this] for the helper's getClassAnnotation.
      delegate.visitTypeInsn(25, 1);
      delegate.visitTypeInsn(25, 0);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getClassAnnotation",
          "(Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
      delegate.visitInsn(176);
    } else if (methodName.equals("getAnnotations") && (methodDesc.equals("()[Ljava/lang/annotation/Annotation;") || methodDesc.equals("(I)[Ljava/lang/annotation/Annotation;")) && opcode == 176) {
      delegate.visitTypeInsn(25, 0);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getClassAnnotations",
          "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
      delegate.visitInsn(176);
    } else if (methodName.equals("getDeclaredAnnotations") && (methodDesc.equals("()[Ljava/lang/annotation/Annotation;") || methodDesc.equals("(I)[Ljava/lang/annotation/Annotation;")) && opcode == 176) {
      delegate.visitTypeInsn(25, 0);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getClassDeclaredAnnotations",
          "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
      delegate.visitInsn(176);
    } else {
      // Any other instruction, and every return in a method that matches no branch, passes through
      // unchanged.
      super.visitInsn(opcode);
    }
  }

  /**
   * Called after the whole original body, so the code emitted here lands after it.
   */
  public void visitMaxs(int maxStack, int maxLocals) {
    if ((methodName.equals("getDeclaredMethod") && (methodDesc.equals(getMethodDescriptor) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))
      || (methodName.equals("getMethod") && (methodDesc.equals(getMethodDescriptorAlt) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))) {
       // The range from startLabel to endLabel spans the original body; a NoSuchMethodException
       // thrown there jumps to endLabel.
       delegate.visitTryCatchBlock(startLabel, endLabel, endLabel, "java/lang/NoSuchMethodException");
    } else if ((methodName.equals("getDeclaredField") || methodName.equals("getField")) && (methodDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || methodDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {
      // The same range is guarded for the single-field lookups, catching NoSuchFieldException
      // instead.
      delegate.visitTryCatchBlock(startLabel, endLabel, endLabel, "java/lang/NoSuchFieldException");
    }
    if (methodName.equals("getDeclaredMethod") && (methodDesc.equals(getMethodDescriptor) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) {
      delegate.visitLabel(endLabel);
      // On entry to the handler the stack holds only the exception. ALOAD 0 and SWAP give [this,
      // exception], then the name and parameter types are added for the helper's (Class,
      // NoSuchMethodException, String, Class[]) overload, whose return value becomes the method's
      // result.
      delegate.visitTypeInsn(25, 0);
      delegate.visitInsn(95);
      delegate.visitTypeInsn(25, 1);
      delegate.visitTypeInsn(25, 2);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getDeclaredMethod",
"(Ljava/lang/Class;Ljava/lang/NoSuchMethodException;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      delegate.visitInsn(176);
    } else if (methodName.equals("getMethod") && (methodDesc.equals(getMethodDescriptorAlt) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) {
      delegate.visitLabel(endLabel);
      delegate.visitTypeInsn(25, 0);
      delegate.visitInsn(95);
      delegate.visitTypeInsn(25, 1);
      delegate.visitTypeInsn(25, 2);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getMethod",
"(Ljava/lang/Class;Ljava/lang/NoSuchMethodException;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      delegate.visitInsn(176);
    } else if (methodName.equals("getDeclaredField") && (methodDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || methodDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {
      delegate.visitLabel(endLabel);
      // For the field handler the stack becomes [exception, name, this], matching
      // (NoSuchFieldException, String, Class).
      delegate.visitTypeInsn(25, 1);
      delegate.visitTypeInsn(25, 0);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getDeclaredField",
"(Ljava/lang/NoSuchFieldException;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/reflect/Field;");
      delegate.visitInsn(176);
    } else if (methodName.equals("getField") && (methodDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || methodDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {
      delegate.visitLabel(endLabel);
      delegate.visitTypeInsn(25, 1);
      delegate.visitTypeInsn(25, 0);
      delegate.visitMethodInsn(184,
          TypeDescriptor.getInternalName(helperClass == null ? (helperClass = loadClass("com.talnolio.javarebel.al")) : helperClass), "getField",
"(Ljava/lang/NoSuchFieldException;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/reflect/Field;");
      delegate.visitInsn(176);
    }
    // Delegated last, so the appended handler code comes before the method's code is closed.
    super.visitMaxs(maxStack, maxLocals);
  }

  /**
   * Cached helper class, loaded on first use by any rewriter.
   */
  static Class helperClass;

  /**
   * Resolves a class by name with Class.forName and turns a missing class into
   * NoClassDefFoundError, so callers need not handle a checked exception.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
