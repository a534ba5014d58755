/*
 * Rewrites the lookup methods of Class so that each result they return, and for single method and
 * field lookups each not-found exception they throw, is handed to a static helper in class az
 * whose result is returned instead. A method matches by name plus either its plain descriptor or
 * the same descriptor with a trailing int parameter. visitCode marks the start of the body,
 * visitInsn replaces each ARETURN with a helper call and its own ARETURN, and visitMaxs registers
 * a catch range over the body and emits the handler after it. Single field lookups are rewritten
 * only while RebelSettings.fieldLookupsEnabled is true.
 */
package com.talnolio.javarebel;

/**
 * Routes the results of Class reflection lookups (methods, fields, annotations)
 * through static helpers before they are returned.
 */
public final class ReflectionMethodAdapter2 extends MethodAdapter implements Opcodes {

  private String methodName;
  private String methodDesc;
  private Label startLabel = new Label();
  private Label endLabel = new Label();
  /**
   * declaredMethodDesc and getMethodDesc hold the same descriptor, so either one serves
   * getDeclaredMethod and getMethod; the variants with a trailing int are written inline at each
   * check.
   */
  private static String declaredMethodDesc = "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;";
  private static String getMethodDesc = "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;";
  private static String methodsDesc = "()[Ljava/lang/reflect/Method;";
  private static String fieldsDesc = "()[Ljava/lang/reflect/Field;";

  /**
   * Resolved by name on first use and reused afterwards; static, so shared by every instance of
   * this adapter.
   */
  private static Class cachedLoaderClass;
  
  public ReflectionMethodAdapter2(MethodVisitor emitter, String name, String desc) {
    super(emitter);
    methodName = name;
    methodDesc = desc;
  }

  public final void visitCode() {
    super.visitCode();
    
    // startLabel goes right after super.visitCode, before any original instruction, so the catch
    // range registered in visitMaxs starts at the first instruction of the body.
    if ((methodName.equals("getDeclaredMethod") &&
      (methodDesc.equals(declaredMethodDesc) ||
       methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) ||
      (methodName.equals("getMethod") && (methodDesc.equals(getMethodDesc) ||
      methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))) {
      emitter.visitLabel(startLabel);
    } else if (RebelSettings.fieldLookupsEnabled &&
               (methodName.equals("getDeclaredField") ||
                methodName.equals("getField") &&
                (methodDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") ||
                 methodDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;")))) {
      emitter.visitLabel(startLabel);
    }
  }

  /**
   * Each branch fires only on ARETURN (176) in a matched method: it leaves the original result on
   * the stack, pushes what the helper needs, calls it with INVOKESTATIC (184) and emits its own
   * ARETURN. It then returns without forwarding the original instruction, so that instruction is
   * replaced rather than duplicated.
   */
  public final void visitInsn(int opcode) {
    if ((methodName.equals("getDeclaredMethod")
         && (methodDesc.equals(declaredMethodDesc) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))
         && opcode == 176)) {
      // Stack trace: [method] becomes [method, this], SWAP (95) gives [this, method], then name
      // (local 1) and paramTypes (local 2) follow, matching the helper's (Class, Method, String,
      // Class[]) order.
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitInsn(95);
      emitter.visitVarInsn(25, 1); // load first arg - name
      emitter.visitVarInsn(25, 2); // load second arg - paramTypes
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getDeclaredMethod", "(Ljava/lang/Class;Ljava/lang/reflect/Method;" +
                             "Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      emitter.visitInsn(176);
      // Returning here drops the original ARETURN; forwarding it as well would leave a second,
      // unreachable return after the one just emitted.
      return;
    } else if ((methodName.equals("getMethod")
         && (methodDesc.equals(declaredMethodDesc) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))
         && opcode == 176)) {
      // Same stack shuffle as the getDeclaredMethod branch; only the helper method differs.
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitInsn(95);
      emitter.visitVarInsn(25, 1); // load first arg - name
      emitter.visitVarInsn(25, 2); // load second arg - paramTypes
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getMethod", "(Ljava/lang/Class;Ljava/lang/reflect/Method;" +
                             "Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      emitter.visitInsn(176);
      return;
    } else if (methodName.equals("getDeclaredMethods") &&
        (methodDesc.equals(methodsDesc) || methodDesc.equals("(I)[Ljava/lang/reflect/Method;"))
        && opcode == 176) {
      // No-argument array lookups push only this: [methods] becomes [methods, this], and SWAP puts
      // the Class first, as (Class, Method[]) expects.
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitInsn(95);
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getDeclaredMethods",
        "(Ljava/lang/Class;[Ljava/lang/reflect/Method;)[Ljava/lang/reflect/Method;");
      emitter.visitInsn(176);
      return;
    } else if (methodName.equals("getMethods") &&
        (methodDesc.equals(methodsDesc) || methodDesc.equals("(I)[Ljava/lang/reflect/Method;"))
        && opcode == 176) {
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitInsn(95);
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getMethods",
          "(Ljava/lang/Class;[Ljava/lang/reflect/Method;)[Ljava/lang/reflect/Method;");
      emitter.visitInsn(176);
      return;
    } else if (methodName.equals("getDeclaredFields") &&
        (methodDesc.equals(fieldsDesc) || methodDesc.equals("(I)[Ljava/lang/reflect/Field;"))
        && opcode == 176) {
      // No SWAP here, because the field array helpers take the returned array first and the Class
      // second, which is already the stack order [fields, this].
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getDeclaredFields",
          "([Ljava/lang/reflect/Field;Ljava/lang/Class;)[Ljava/lang/reflect/Field;");
      emitter.visitInsn(176);
      return;
    } else if (RebelSettings.fieldLookupsEnabled && methodName.equals("getDeclaredField") &&
        (methodDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") ||
         methodDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))
        && opcode == 176) {
      // Pushes name before this to match (Field, String, Class); when
      // RebelSettings.fieldLookupsEnabled is false, no branch matches and the ARETURN reaches
      // super unchanged.
      emitter.visitVarInsn(25, 1); // load first arg - name
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getDeclaredField",
          "(Ljava/lang/reflect/Field;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/reflect/Field;");
      emitter.visitInsn(176);
      return;
    } else if (methodName.equals("getFields") &&
        (methodDesc.equals(fieldsDesc) || methodDesc.equals("(I)[Ljava/lang/reflect/Field;"))
        && opcode == 176) {
      // getFields, like getDeclaredFields, is rewritten whatever the value of fieldLookupsEnabled.
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getFields",
          "([Ljava/lang/reflect/Field;Ljava/lang/Class;)[Ljava/lang/reflect/Field;");
      emitter.visitInsn(176);
      return;
    } else if (RebelSettings.fieldLookupsEnabled && methodName.equals("getField") &&
        (methodDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") ||
          methodDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))
        && opcode == 176) {
      emitter.visitVarInsn(25, 1); // load first arg - name
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getField",
          "(Ljava/lang/reflect/Field;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/reflect/Field;");
      emitter.visitInsn(176);
      return;
    } else if (methodName.equals("getAnnotation") &&
        (methodDesc.equals("(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;") ||
         methodDesc.equals("(Ljava/lang/Class;I)Ljava/lang/annotation/Annotation;"))
        && opcode == 176) {
      // Here local 1 is the requested annotation type, so the helper receives (result,
      // annotationClass, this), and Class appears twice in its descriptor with different roles.
      emitter.visitVarInsn(25, 1); // load first arg - annotationClass
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getClassAnnotation",
          "(Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
      emitter.visitInsn(176);
      return;
    } else if (methodName.equals("getAnnotations") &&
        (methodDesc.equals("()[Ljava/lang/annotation/Annotation;") || methodDesc.equals("(I)[Ljava/lang/annotation/Annotation;"))
        && opcode == 176) {
      // Both annotation array lookups push only this and call helpers taking (Annotation[],
      // Class).
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getClassAnnotations",
          "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
      emitter.visitInsn(176);
      return;
    } else if (methodName.equals("getDeclaredAnnotations") &&
        (methodDesc.equals("()[Ljava/lang/annotation/Annotation;") || methodDesc.equals("(I)[Ljava/lang/annotation/Annotation;"))
        && opcode == 176) {
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getClassDeclaredAnnotations",
          "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");
      emitter.visitInsn(176);
      return;
    }
    // Reached by every instruction except a matched ARETURN, including all other opcodes inside
    // matched methods.
    super.visitInsn(opcode);
  }

  /**
   * Runs after the last body instruction, so code emitted here lands after every original
   * instruction of the method.
   */
  public final void visitMaxs(int maxStack, int maxLocals) {
    if ((methodName.equals("getDeclaredMethod")
        && (methodDesc.equals(declaredMethodDesc) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) ||
        (methodName.equals("getMethod")
        && (methodDesc.equals(getMethodDesc) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;")))) {
      // The range from startLabel to endLabel spans the whole original body, including the helper
      // calls emitted at each ARETURN; for the two single method lookups, the handler at endLabel
      // catches only NoSuchMethodException.
      emitter.visitTryCatchBlock(startLabel, endLabel, endLabel, "java/lang/NoSuchMethodException");
    } else if (RebelSettings.fieldLookupsEnabled &&
               (methodName.equals("getDeclaredField") || methodName.equals("getField")) &&
               (methodDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") ||
                methodDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {
      // Field lookups get the same range but catch NoSuchFieldException, and only while
      // RebelSettings.fieldLookupsEnabled is true.
      emitter.visitTryCatchBlock(startLabel, endLabel, endLabel, "java/lang/NoSuchFieldException");
    }

    // Each branch below mirrors one registration above, so handler code is emitted only where a
    // catch range points to it.
    if (methodName.equals("getDeclaredMethod")
        && (methodDesc.equals(declaredMethodDesc) || methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) {
      emitter.visitLabel(endLabel);
      // On handler entry the stack holds only the exception: [ex] becomes [ex, this], SWAP gives
      // [this, ex], then name and paramTypes, so the helper receives (Class,
      // NoSuchMethodException, String, Class[]).
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitInsn(95);
      emitter.visitVarInsn(25, 1); // load first arg - name
      emitter.visitVarInsn(25, 2); // load second arg - paramTypes
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getDeclaredMethod", "(Ljava/lang/Class;" +
                             "Ljava/lang/NoSuchMethodException;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      // The handler ends in ARETURN, so if the helper returns normally, its Method is returned in
      // place of the exception.
      emitter.visitInsn(176);
    } else if (methodName.equals("getMethod") && (methodDesc.equals(getMethodDesc) ||
               methodDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) {
      // Same handler layout as getDeclaredMethod, calling the helper's getMethod instead.
      emitter.visitLabel(endLabel);
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitInsn(95);
      emitter.visitVarInsn(25, 1); // load first arg - name
      emitter.visitVarInsn(25, 2); // load second arg - paramTypes
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getMethod", "(Ljava/lang/Class;" +
                             "Ljava/lang/NoSuchMethodException;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      emitter.visitInsn(176);
    } else if (RebelSettings.fieldLookupsEnabled &&
               methodName.equals("getDeclaredField") &&
               (methodDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") ||
                methodDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {
      emitter.visitLabel(endLabel);
      // Field handler: [ex] plus name and this gives (NoSuchFieldException, String, Class) with no
      // SWAP, since the exception is the helper's first parameter.
      emitter.visitVarInsn(25, 1); // load first arg - name
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getDeclaredField", "(Ljava/lang/" +
                             "NoSuchFieldException;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/reflect/Field;");
      emitter.visitInsn(176);
    } else if (RebelSettings.fieldLookupsEnabled &&
               methodName.equals("getField") &&
               (methodDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") ||
                methodDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {
      // Same layout as the getDeclaredField handler, calling the helper's getField.
      emitter.visitLabel(endLabel);
      emitter.visitVarInsn(25, 1); // load first arg - name
      emitter.visitVarInsn(25, 0); // load this
      emitter.visitMethodInsn(184, TypeUtil.internalNameOf(cachedLoaderClass == null?
        (cachedLoaderClass = loadClass("com.talnolio.javarebel.az")) : cachedLoaderClass), "getField", "(Ljava/lang/" +
                             "NoSuchFieldException;Ljava/lang/String;Ljava/lang/Class;)Ljava/lang/reflect/Field;");
      emitter.visitInsn(176);
    }

    // Forwarded only after the handler is emitted, since visitMaxs closes the method's code and
    // nothing may be added after it.
    super.visitMaxs(maxStack, maxLocals);
  } 

  /**
   * Converts ClassNotFoundException to the unchecked NoClassDefFoundError, carrying over its
   * message, so the visitor methods stay free of checked exceptions.
   */
  private static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
