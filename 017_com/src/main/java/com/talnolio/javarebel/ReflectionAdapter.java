/*
 * Rewrites the bytecode of reflection methods on java.lang.Class so that lookups of members,
 * constructors, annotations, generic types and modifiers go through the agent's helper classes,
 * acting as a method visitor in front of another visitor. visitCode injects a prologue at method
 * entry that either returns a helper's answer or falls through to the original body. visitInsn
 * injects code ahead of body instructions, mostly ARETURN, so that the original result passes
 * through a helper. visitMethodInsn adds a NOP in one case. Every injected block starts with the
 * premain check, and the constructor decides once, from the class descriptor and feature flags,
 * which modifiers and newInstance variants are emitted.
 */
package com.talnolio.javarebel;

/**
 * One instance handles one method, and all branching is on the name and descriptor given at
 * construction; for a method it does not match, it only forwards calls.
 */
public class ReflectionAdapter extends MethodAdapter implements Opcodes {

  /**
   * Name and descriptor of the visited method. Most branches below match an exact descriptor, but
   * getDeclaredConstructor, getConstructor, getConstructors, getDeclaredConstructors and
   * newInstance match by name alone.
   */
  private final String targetName;
  private final String targetDesc;
  /**
   * Access flags of the visited method. Only ACC_NATIVE is read, to keep the getModifiers rewrite
   * off a native method, which has no body to inject into.
   */
  private final int access;
  /**
   * True only when the class declares an int field named modifiers and the fast-modifiers flag is
   * on. It selects the branch that refreshes and reads that field instead of calling a helper.
   */
  private final boolean hasModifiersField;
  /**
   * True when the class declares a Constructor field named cachedConstructor. It selects the
   * newInstance variant that fills that field instead of delegating the whole call.
   */
  private final boolean hasCachedConstructorField;

  public ReflectionAdapter(MethodVisitor mv, int access, String name, String desc, ClassDescriptorBuilder ci) {
    super(mv);
    this.access = access;
    this.targetName = name;
    this.targetDesc = desc;
    // A null from getField means the field is absent. The flag is read once here, so a later
    // change to it does not affect adapters already built.
    this.hasModifiersField = ci.getField("modifiers", "I") != null && FeatureFlags.isFastModifiers();
    this.hasCachedConstructorField = ci.getField("cachedConstructor", "Ljava/lang/reflect/Constructor;") != null;
  }

  @Override
  public void visitCode() {
    // Forwarded first so the injected prologue sits at the method's entry, ahead of the original
    // body that is visited after this returns.
    super.visitCode();

    // Both the two-argument and the three-argument descriptors match, but only locals 0 to 2 (the
    // Class, the name and the parameter types) are passed, so a trailing int is not forwarded.
    if (targetName.equals("getDeclaredMethod") && (targetDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;") || targetDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) {
      // work marks the start of the original body. Both checks receive it, so a jump from either
      // skips the redirect and runs the method unchanged.
      Label work = new Label();
      BytecodeHelper2.emitPremainCheck(mv, work);
      BytecodeHelper2.emitIsActiveCheck(mv, work);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitVarInsn(ALOAD, 2);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReloadableMethods.class), "getDeclaredMethod", "(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", false);
      // IFNULL consumes its operand, so the result is duplicated first: [m] becomes [m, m], then
      // [m] for ARETURN. On null, POP empties the stack so that it matches the empty stack the
      // check jumps bring to work.
      mv.visitInsn(DUP);
      Label isNull = new Label();
      mv.visitJumpInsn(IFNULL, isNull);
      mv.visitInsn(ARETURN);
      mv.visitLabel(isNull);
      mv.visitInsn(POP);

      mv.visitLabel(work);
    } else
    if (targetName.equals("getDeclaredField") && (targetDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || targetDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {
      Label work = new Label();
      BytecodeHelper2.emitPremainCheck(mv, work);
      BytecodeHelper2.emitIsActiveCheck(mv, work);

      // Same pattern, with only the field name in local 1. A null from FieldAccessCache lets the
      // original lookup run.
      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(FieldAccessCache.class), "getDeclaredField", "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;", false);
      mv.visitInsn(DUP);
      Label isNull = new Label();
      mv.visitJumpInsn(IFNULL, isNull);
      mv.visitInsn(ARETURN);
      mv.visitLabel(isNull);
      mv.visitInsn(POP);

      mv.visitLabel(work);
    } else
    if (targetName.equals("getDeclaredConstructor")) {
      Label work = new Label();
      BytecodeHelper2.emitPremainCheck(mv, work);
      BytecodeHelper2.emitIsActiveCheck(mv, work);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ConstructorReflection.class), "getDeclaredConstructor", "(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/reflect/Constructor;", false);
      mv.visitInsn(DUP);
      Label isNull = new Label();
      mv.visitJumpInsn(IFNULL, isNull);
      mv.visitInsn(ARETURN);
      mv.visitLabel(isNull);
      mv.visitInsn(POP);

      mv.visitLabel(work);
    } else
    if (targetName.equals("getMethod") && (targetDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;") || targetDesc.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) {
      Label work = new Label();
      BytecodeHelper2.emitPremainCheck(mv, work);
      BytecodeHelper2.emitIsActiveCheck(mv, work);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitVarInsn(ALOAD, 2);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReloadableMethods.class), "getMethod", "(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", false);
      // No null test here: once the checks pass, the helper's return value, null included, is the
      // method's result and the original body is never reached.
      mv.visitInsn(ARETURN);

      mv.visitLabel(work);
    } else
    if (targetName.equals("getMethods") && (targetDesc.equals("()[Ljava/lang/reflect/Method;") || targetDesc.equals("(I)[Ljava/lang/reflect/Method;"))) {
      Label work = new Label();
      BytecodeHelper2.emitPremainCheck(mv, work);
      BytecodeHelper2.emitIsActiveCheck(mv, work);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReloadableMethods.class), "getMethods", "(Ljava/lang/Class;)[Ljava/lang/reflect/Method;", false);
      // As with getMethod, the helper's array is returned without a fallback.
      mv.visitInsn(ARETURN);

      mv.visitLabel(work);
    } else
    if (targetName.equals("getDeclaredMethods") && (targetDesc.equals("()[Ljava/lang/reflect/Method;") || targetDesc.equals("(I)[Ljava/lang/reflect/Method;"))) {
      Label work = new Label();
      Label normal = new Label();
      BytecodeHelper2.emitPremainCheck(mv, work);
      BytecodeHelper2.emitIsActiveCheck(mv, work);
      // The versioned-class check also jumps to work, so for such classes neither this cache
      // lookup nor the ARETURN post-processing in visitInsn takes effect.
      emitVersionedClassCheck(work);

      mv.visitVarInsn(ALOAD, 0);
      // A cached array is returned at once. Null means nothing is cached, so the stack is cleared
      // and the original body runs, and its result is then passed through getDeclaredMethods in
      // visitInsn.
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReloadableMethods.class), "getCachedDeclaredMethods", "(Ljava/lang/Class;)[Ljava/lang/reflect/Method;", false);
      mv.visitInsn(DUP);
      mv.visitJumpInsn(IFNULL, normal);
      mv.visitInsn(ARETURN);
      mv.visitLabel(normal);
      mv.visitInsn(POP);

      mv.visitLabel(work);
    } else
    if (targetName.equals("getFields") && (targetDesc.equals("()[Ljava/lang/reflect/Field;") || targetDesc.equals("(I)[Ljava/lang/reflect/Field;"))) {
      Label work = new Label();
      BytecodeHelper2.emitPremainCheck(mv, work);
      BytecodeHelper2.emitIsActiveCheck(mv, work);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(FieldAccessCache.class), "getFields", "(Ljava/lang/Class;)[Ljava/lang/reflect/Field;", false);
      mv.visitInsn(ARETURN);

      mv.visitLabel(work);
    }
    else if (targetName.equals("getDeclaredFields") && (targetDesc.equals("()[Ljava/lang/reflect/Field;") || targetDesc.equals("(I)[Ljava/lang/reflect/Field;"))) {
      Label work = new Label();
      Label normal = new Label();
      BytecodeHelper2.emitPremainCheck(mv, work);
      BytecodeHelper2.emitIsActiveCheck(mv, work);
      // Mirrors the getDeclaredMethods prologue, with FieldAccessCache supplying the cached array.
      // Its ARETURN is likewise post-processed in visitInsn.
      emitVersionedClassCheck(work);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(FieldAccessCache.class), "getCachedDeclaredFields", "(Ljava/lang/Class;)[Ljava/lang/reflect/Field;", false);
      mv.visitInsn(DUP);
      mv.visitJumpInsn(IFNULL, normal);
      mv.visitInsn(ARETURN);
      mv.visitLabel(normal);
      mv.visitInsn(POP);

      mv.visitLabel(work);
    } else
    if (targetName.equals("getField") && (targetDesc.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || targetDesc.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {
      Label work = new Label();
      BytecodeHelper2.emitPremainCheck(mv, work);
      BytecodeHelper2.emitIsActiveCheck(mv, work);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      // The helper's Field is returned as it is, null included.
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(FieldAccessCache.class), "getField", "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;", false);
      mv.visitInsn(ARETURN);

      mv.visitLabel(work);
    }
    else if (targetName.equals("getConstructor")) {
      Label work = new Label();
      BytecodeHelper2.emitPremainCheck(mv, work);
      BytecodeHelper2.emitIsActiveCheck(mv, work);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitVarInsn(ALOAD, 1);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ConstructorReflection.class), "getConstructor", "(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/reflect/Constructor;", false);
      mv.visitInsn(ARETURN);

      mv.visitLabel(work);
    }
    else if (targetName.equals("getConstructors")) {
      Label work = new Label();
      BytecodeHelper2.emitPremainCheck(mv, work);
      BytecodeHelper2.emitIsActiveCheck(mv, work);

      mv.visitVarInsn(ALOAD, 0);
      mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ConstructorReflection.class), "getConstructors", "(Ljava/lang/Class;)[Ljava/lang/reflect/Constructor;", false);
      mv.visitInsn(ARETURN);

      mv.visitLabel(work);
    }
    else if (targetName.equals("newInstance")) {
      // This variant does not create the object itself. It only keeps cachedConstructor filled,
      // and the original body then runs in every case.
      if (hasCachedConstructorField) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);

        mv.visitVarInsn(ALOAD, 0);
        // Called before the cache test, so the reload check runs on every newInstance call that
        // passes the two checks, even when a constructor is already cached.
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ConstructorReflection.class), "checkAndReload", "(Ljava/lang/Class;)V", false);

        // an already cached constructor is left as it is
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(Class.class), "cachedConstructor", "Ljava/lang/reflect/Constructor;");
        mv.visitJumpInsn(IFNONNULL, work);

        // Stack trace: ALOAD and DUP give [this, this]. The helper consumes one and pushes c,
        // giving [this, c]. DUP gives [this, c, c], and IFNONNULL consumes the copy. If c is null,
        // two POPs empty the stack before jumping to work; otherwise [this, c] is exactly what
        // PUTFIELD needs.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ConstructorReflection.class), "getConstructorForNewInstance", "(Ljava/lang/Class;)Ljava/lang/reflect/Constructor;", false);
        mv.visitInsn(DUP);
        Label nonEmpty = new Label();
        mv.visitJumpInsn(IFNONNULL, nonEmpty);
        mv.visitInsn(POP);
        mv.visitInsn(POP);
        mv.visitJumpInsn(GOTO, work);

        mv.visitLabel(nonEmpty);
        mv.visitFieldInsn(PUTFIELD, TypeDescriptor.getInternalName(Class.class), "cachedConstructor", "Ljava/lang/reflect/Constructor;");

        // newInstanceCallerCache is cleared only right after a new constructor is stored, so the
        // original body does not reuse a caller it recorded before that store.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitInsn(ACONST_NULL);
        mv.visitFieldInsn(PUTFIELD, TypeDescriptor.getInternalName(Class.class), "newInstanceCallerCache", "Ljava/lang/Class;");

        mv.visitLabel(work);
      } else {
        // Without the field, the helper builds the instance. A non-null object is returned, and
        // null lets the original body create it.
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ConstructorReflection.class), "newInstance", "(Ljava/lang/Class;)Ljava/lang/Object;", false);
        mv.visitInsn(DUP);
        Label isNull = new Label();
        mv.visitJumpInsn(IFNULL, isNull);
        mv.visitInsn(ARETURN);
        mv.visitLabel(isNull);
        mv.visitInsn(POP);

        mv.visitLabel(work);
      }
    }
    else if ("checkMemberAccess".equals(targetName)) {
      // This void method returns at once, skipping the original body, unless the premain check or
      // the access-check helper jumps to work.
      Label work = new Label();
      BytecodeHelper2.emitPremainCheck(mv, work);
      BytecodeHelper2.emitAccessCheckJump(mv, work);

      mv.visitInsn(RETURN);

      mv.visitLabel(work);
    }
  }

  @Override
  public void visitInsn(int opcode) {

    // Only ARETURN gets extra code in these branches. At that point the original result is on the
    // stack, and each block feeds it, with the Class and sometimes the argument, into a helper
    // whose return value replaces it, so one value is left for the ARETURN forwarded at the end.
    if (targetName.equals("getDeclaredMethods") && (targetDesc.equals("()[Ljava/lang/reflect/Method;") || targetDesc.equals("(I)[Ljava/lang/reflect/Method;"))) {
      if (opcode == ARETURN) {
        Label work = new Label();
        // If a check jumps to work, the original value stays on the stack, so the stack holds one
        // value at work on both paths.
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        mv.visitVarInsn(ALOAD, 0);
        // The stack goes from [result] to [result, this], which matches the helper's (Method[],
        // Class) signature; the helper's array replaces the original.
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReloadableMethods.class), "getDeclaredMethods", "([Ljava/lang/reflect/Method;Ljava/lang/Class;)[Ljava/lang/reflect/Method;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getDeclaredFields") && (targetDesc.equals("()[Ljava/lang/reflect/Field;") || targetDesc.equals("(I)[Ljava/lang/reflect/Field;"))) {
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(FieldAccessCache.class), "getDeclaredFields", "([Ljava/lang/reflect/Field;Ljava/lang/Class;)[Ljava/lang/reflect/Field;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getDeclaredConstructors")) {
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ConstructorReflection.class), "getDeclaredConstructors", "([Ljava/lang/reflect/Constructor;Ljava/lang/Class;)[Ljava/lang/reflect/Constructor;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getAnnotation") && (targetDesc.equals("(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;") || targetDesc.equals("(Ljava/lang/Class;I)Ljava/lang/annotation/Annotation;"))) {
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        // The argument order is result, then the annotation type from local 1, then this.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "getClassAnnotation", "(Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getAnnotations") && (targetDesc.equals("()[Ljava/lang/annotation/Annotation;") || targetDesc.equals("(I)[Ljava/lang/annotation/Annotation;"))) {
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "getClassAnnotations", "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getDeclaredAnnotations") && (targetDesc.equals("()[Ljava/lang/annotation/Annotation;") || targetDesc.equals("(I)[Ljava/lang/annotation/Annotation;"))) {
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "getClassDeclaredAnnotations", "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getAnnotationsByType") && targetDesc.equals("(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;")) {
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        // The helper receives the result, then this, then the requested annotation type from local
        // 1.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "getAnnotationsByType", "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getDeclaredAnnotationsByType") && targetDesc.equals("(Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;")) {
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "getDeclaredAnnotationsByType", "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getDeclaredAnnotation") && targetDesc.equals("(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;")) {
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        // Here this is pushed before the annotation type, unlike getAnnotation, so the helper
        // receives the result, this, then the annotation type.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "getDeclaredAnnotation", "(Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getAnnotatedSuperclass") && targetDesc.equals("()Ljava/lang/reflect/AnnotatedType;")) {
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "getAnnotatedSuperclass", "(Ljava/lang/reflect/AnnotatedType;Ljava/lang/Class;)Ljava/lang/reflect/AnnotatedType;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getAnnotatedInterfaces") && targetDesc.equals("()[Ljava/lang/reflect/AnnotatedType;")) {
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "getAnnotatedInterfaces", "([Ljava/lang/reflect/AnnotatedType;Ljava/lang/Class;)[Ljava/lang/reflect/AnnotatedType;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getTypeParameters") && targetDesc.equals("()[Ljava/lang/reflect/TypeVariable;")) {
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "getTypeParameters", "([Ljava/lang/reflect/TypeVariable;Ljava/lang/Class;)[Ljava/lang/reflect/TypeVariable;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getGenericSuperclass") && targetDesc.equals("()Ljava/lang/reflect/Type;")) {
      // The generic type queries follow the same post-processing. A versioned class, or a failed
      // check, leaves the original Type on the stack.
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "getGenericSuperclass", "(Ljava/lang/reflect/Type;Ljava/lang/Class;)Ljava/lang/reflect/Type;", false);

        mv.visitLabel(work);
      }
    }
    else if (targetName.equals("getGenericInterfaces") && targetDesc.equals("()[Ljava/lang/reflect/Type;")) {
      if (opcode == ARETURN) {
        Label work = new Label();
        BytecodeHelper2.emitPremainCheck(mv, work);
        BytecodeHelper2.emitIsActiveCheck(mv, work);
        emitVersionedClassCheck(work);

        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "getGenericInterfaces", "([Ljava/lang/reflect/Type;Ljava/lang/Class;)[Ljava/lang/reflect/Type;", false);

        mv.visitLabel(work);
      }
    }
    else if (FeatureFlags.isChangeClassModifiers() && (access & ACC_NATIVE) == 0) {
      if (targetName.equals("getModifiers") && targetDesc.equals("()I")) {
        // Without the field, the helper computes the modifiers and IRETURN ends the method. When a
        // check jumps to work, the original instruction follows.
        if (!hasModifiersField) {
          Label work = new Label();
          BytecodeHelper2.emitPremainCheck(mv, work);
          BytecodeHelper2.emitIsActiveCheck(mv, work);

          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "getModifiersWithMonitor", "(Ljava/lang/Class;)I", false);
          mv.visitInsn(IRETURN);

          mv.visitLabel(work);
        } else {
          Label noupdate = new Label();
          Label work = new Label();
          BytecodeHelper2.emitPremainCheck(mv, work);
          // The two checks take different labels. Failing the premain check runs the original
          // instruction at work, while failing the active check only skips the refresh and still
          // returns the decoded field value.
          BytecodeHelper2.emitIsActiveCheck(mv, noupdate);

          // refresh the cached modifiers field when needed, then return the real modifiers
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(Class.class), "modifiers", "I");
          mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(RebelModifiers.class), "modifersNeedUpdate", "(I)Z", false);
          // IFEQ jumps when modifersNeedUpdate returns false, leaving the field as it is stored.
          mv.visitJumpInsn(IFEQ, noupdate);

          // Stack build-up: [this, this], then GETFIELD gives [this, mods] and ALOAD gives [this,
          // mods, this]. The helper returns the new int, leaving [this, newMods] for PUTFIELD to
          // write back.
          mv.visitVarInsn(ALOAD, 0);
          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(Class.class), "modifiers", "I");
          mv.visitVarInsn(ALOAD, 0);
          mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(RebelModifiers.class), "getRebelModifiers", "(ILjava/lang/Class;)I", false);
          mv.visitFieldInsn(PUTFIELD, TypeDescriptor.getInternalName(Class.class), "modifiers", "I");

          mv.visitLabel(noupdate);

          mv.visitVarInsn(ALOAD, 0);
          mv.visitFieldInsn(GETFIELD, TypeDescriptor.getInternalName(Class.class), "modifiers", "I");
          // The stored field passes through getRealModifiers before it is returned, whether or not
          // it was just refreshed.
          mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(RebelModifiers.class), "getRealModifiers", "(I)I", false);
          mv.visitInsn(IRETURN);

          mv.visitLabel(work);
        }
      }
    }

    // Always forwarded after any injected code, so the original instruction follows it. In the
    // post-processing branches, this is the ARETURN that returns the replaced value.
    super.visitInsn(opcode);
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // Forwarded before the test, so the NOP comes after the call rather than before it.
    super.visitMethodInsn(opcode, owner, name, desc, itf);

    // Only the call's name, descriptor and invokevirtual opcode are tested, not its owner, and
    // only inside newInstance0()Object on the VM that isJRockitVm detects. The NOP leaves the int
    // result on the stack as it was.
    if (RebelEnvironment.isJRockitVm() && targetName.equals("newInstance0") && targetDesc.equals("()Ljava/lang/Object;") && opcode == INVOKEVIRTUAL && name.equals("getModifiers") && desc.equals("()I")) {
      // a NOP follows each getModifiers() call inside newInstance0
      mv.visitInsn(NOP);
    }
  }

  // jumps to the given label when the class is a versioned one
  private void emitVersionedClassCheck(Label normal) {
    // Pushes this, and IFNE consumes the helper's boolean, so the stack is left as it was. Callers
    // in visitInsn rely on this, because they emit the check above a pending return value.
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(ReflectionHelper3.class), "isVersionedClass", "(Ljava/lang/Class;)Z", false);
    mv.visitJumpInsn(IFNE, normal);
  }
}
