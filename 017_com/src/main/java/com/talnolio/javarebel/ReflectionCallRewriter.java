/*
 * Injects bytecode into the reflection methods of the class being rewritten, so that member,
 * annotation, type-parameter and modifier lookups go through static helpers loaded by name.
 * instrumentCode adds a prologue at method entry. Depending on the method, that prologue returns
 * the helper's result outright, or returns it only when it is non-null and otherwise lets the
 * original body run. instrumentInsn adds code before ARETURN so helpers can replace the value the
 * original body produced, and it also rewrites getModifiers. Each prologue and rewrite sits behind
 * the two BytecodeHelper2 guards, and the array and annotation rewrites also sit behind
 * emitVersionCheck.
 */
package com.talnolio.javarebel;

public class ReflectionCallRewriter extends MethodAdapter implements Opcodes {

  private final String methodName;
  private final String descriptor;
  private final int accessFlags;
  /**
   * True only when the class declares an int field named modifiers and
   * FeatureFlags.isFastModifiers() returns true; it chooses between the two getModifiers rewrites.
   */
  private final boolean hasModifiersField;
  /**
   * Chooses between the newInstance prologue that fills cachedConstructor and the one that returns
   * a non-null helper result.
   */
  private final boolean hasCachedConstructor;

  /**
   * Both flags are fixed here from memberLookup, while methodName, desc and methodModifier select
   * which rewrite, if any, this instance applies.
   */
  public ReflectionCallRewriter(MethodVisitor delegate, int methodModifier, String methodName, String desc, ClassMetadata memberLookup) {
    super(delegate);
    this.accessFlags = methodModifier;
    this.methodName = methodName;
    this.descriptor = desc;
    this.hasModifiersField = memberLookup.findField("modifiers", "I") != null && FeatureFlags.isFastModifiers();
    this.hasCachedConstructor = memberLookup.findField("cachedConstructor", "Ljava/lang/reflect/Constructor;") != null;
  }

  /**
   * Most branches also accept a variant of these descriptors with a trailing int parameter; for
   * example, getMethods matches both ()[Method and (I)[Method.
   */
  private static String getMethodDescriptor = "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;";

  private static String getMethodsDescriptor = "()[Ljava/lang/reflect/Method;";

  private static String getFieldsDescriptor = "()[Ljava/lang/reflect/Field;";

  /**
   * Calls the superclass first, so its prologue comes before anything emitted here; at most one
   * name branch applies per method.
   */
  @Override
  public void instrumentCode() {
    super.instrumentCode();
    if (methodName.equals("getDeclaredMethod") && (descriptor.equals(getMethodDescriptor) || descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) {

      // nopLbl is placed just before the original body, and both guards get it as their branch
      // target, so when a guard branches the method runs unchanged.
      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      // Slot 0 is the Class receiver, slot 1 the name and slot 2 the parameter types; in the
      // (String, Class[], int) form, the int in slot 3 is not passed to the helper.
      emitter.visitVarInsn(ALOAD, 0);
      emitter.visitVarInsn(ALOAD, 1);
      emitter.visitVarInsn(ALOAD, 2);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(methodHelperClass = (methodHelperClass != null ? methodHelperClass : loadClass("com.talnolio.javarebel.ys"))), "getDeclaredMethod", "(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");

      // DUP keeps one copy for ARETURN while IFNULL consumes the other. On null, the leftover copy
      // is popped so the stack is empty again at nopLbl, as it was at method entry.
      emitter.visitInsn(DUP);

      Label l1 = new Label();

      emitter.visitJumpInsn(IFNULL, l1);

      emitter.visitInsn(ARETURN);

      emitter.visitLabel(l1);
      emitter.visitInsn(POP);

      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("getDeclaredField") && (descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || descriptor.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitter.visitVarInsn(ALOAD, 0);
      emitter.visitVarInsn(ALOAD, 1);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(fieldHelperClass = (fieldHelperClass != null ? fieldHelperClass : loadClass("com.talnolio.javarebel.xV"))), "getDeclaredField", "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;");

      emitter.visitInsn(DUP);

      Label l1 = new Label();

      emitter.visitJumpInsn(IFNULL, l1);

      emitter.visitInsn(ARETURN);

      emitter.visitLabel(l1);
      emitter.visitInsn(POP);

      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("getDeclaredConstructor")) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitter.visitVarInsn(ALOAD, 0);
      emitter.visitVarInsn(ALOAD, 1);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(constructorHelperClass = (constructorHelperClass != null ? constructorHelperClass : loadClass("com.talnolio.javarebel.xQ"))), "getDeclaredConstructor",
          "(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/reflect/Constructor;");

      emitter.visitInsn(DUP);

      Label l1 = new Label();

      emitter.visitJumpInsn(IFNULL, l1);

      emitter.visitInsn(ARETURN);

      emitter.visitLabel(l1);
      emitter.visitInsn(POP);

      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("getMethod") && (descriptor.equals(getMethodDescriptor) || descriptor.equals("(Ljava/lang/String;[Ljava/lang/Class;I)Ljava/lang/reflect/Method;"))) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitter.visitVarInsn(ALOAD, 0);
      emitter.visitVarInsn(ALOAD, 1);
      emitter.visitVarInsn(ALOAD, 2);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(methodHelperClass = (methodHelperClass != null ? methodHelperClass : loadClass("com.talnolio.javarebel.ys"))), "getMethod", "(Ljava/lang/Class;Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;");
      emitter.visitInsn(ARETURN);

      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("getMethods") && (descriptor.equals(getMethodsDescriptor) || descriptor.equals("(I)[Ljava/lang/reflect/Method;"))) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitter.visitVarInsn(ALOAD, 0);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(methodHelperClass = (methodHelperClass != null ? methodHelperClass : loadClass("com.talnolio.javarebel.ys"))), "getMethods", "(Ljava/lang/Class;)[Ljava/lang/reflect/Method;");
      emitter.visitInsn(ARETURN);

      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("getDeclaredMethods") && (descriptor.equals(getMethodsDescriptor) || descriptor.equals("(I)[Ljava/lang/reflect/Method;"))) {

      Label nopLbl = new Label();
      // l1 handles a null cached array, and nopLbl skips to the original body.
      Label l1 = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      // emitVersionCheck branches to nopLbl when isVersionedClass returns true, so the cached
      // array is consulted only for classes it reports as not versioned.
      emitVersionCheck(nopLbl);

      emitter.visitVarInsn(ALOAD, 0);

      // version of getDeclaredMethods that returns cached arrays
      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(methodHelperClass = (methodHelperClass != null ? methodHelperClass : loadClass("com.talnolio.javarebel.ys"))), "getCachedDeclaredMethods",
          "(Ljava/lang/Class;)[Ljava/lang/reflect/Method;");

      // Same null handling as the lookups above: a non-null cached array is returned, and null
      // falls through to the original body.
      emitter.visitInsn(DUP);
      emitter.visitJumpInsn(IFNULL, l1);

      emitter.visitInsn(ARETURN);

      emitter.visitLabel(l1);
      emitter.visitInsn(POP);

      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("getFields") && (descriptor.equals(getFieldsDescriptor) || descriptor.equals("(I)[Ljava/lang/reflect/Field;"))) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitter.visitVarInsn(ALOAD, 0);

      // getFields, like getMethods, returns the helper's result without a null test.
      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(fieldHelperClass = (fieldHelperClass != null ? fieldHelperClass : loadClass("com.talnolio.javarebel.xV"))), "getFields", "(Ljava/lang/Class;)[Ljava/lang/reflect/Field;");
      emitter.visitInsn(ARETURN);

      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("getDeclaredFields") && (descriptor.equals(getFieldsDescriptor) || descriptor.equals("(I)[Ljava/lang/reflect/Field;"))) {

      Label nopLbl = new Label();
      Label l1 = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitVersionCheck(nopLbl);

      emitter.visitVarInsn(ALOAD, 0);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(fieldHelperClass = (fieldHelperClass != null ? fieldHelperClass : loadClass("com.talnolio.javarebel.xV"))), "getCachedDeclaredFields", "(Ljava/lang/Class;)[Ljava/lang/reflect/Field;");
      emitter.visitInsn(DUP);
      emitter.visitJumpInsn(IFNULL, l1);

      emitter.visitInsn(ARETURN);

      emitter.visitLabel(l1);
      emitter.visitInsn(POP);

      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("getField") && (descriptor.equals("(Ljava/lang/String;)Ljava/lang/reflect/Field;") || descriptor.equals("(Ljava/lang/String;I)Ljava/lang/reflect/Field;"))) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitter.visitVarInsn(ALOAD, 0);
      emitter.visitVarInsn(ALOAD, 1);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(fieldHelperClass = (fieldHelperClass != null ? fieldHelperClass : loadClass("com.talnolio.javarebel.xV"))), "getField", "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;");

      emitter.visitInsn(ARETURN);

      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("getConstructor")) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitter.visitVarInsn(ALOAD, 0);
      emitter.visitVarInsn(ALOAD, 1);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(constructorHelperClass = (constructorHelperClass != null ? constructorHelperClass : loadClass("com.talnolio.javarebel.xQ"))), "getConstructor",
          "(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/reflect/Constructor;");
      emitter.visitInsn(ARETURN);

      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("getConstructors")) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitter.visitVarInsn(ALOAD, 0);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(constructorHelperClass = (constructorHelperClass != null ? constructorHelperClass : loadClass("com.talnolio.javarebel.xQ"))), "getConstructors",
          "(Ljava/lang/Class;)[Ljava/lang/reflect/Constructor;");
      emitter.visitInsn(ARETURN);

      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("newInstance")) {

      // newInstance is also matched by name alone; the choice of branch depends on whether the
      // class declares cachedConstructor.
      if (hasCachedConstructor) {
        // fill Class.cachedConstructor when it is not set yet
        Label nopLbl = new Label();

        BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
        BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

        emitter.visitVarInsn(ALOAD, 0);
        // checkAndReload runs on every pass through the guards, before the cache test, not only
        // when the field is empty.
        emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(constructorHelperClass = (constructorHelperClass != null ? constructorHelperClass : loadClass("com.talnolio.javarebel.xQ"))), "checkAndReload", "(Ljava/lang/Class;)V");
        emitter.visitVarInsn(ALOAD, 0);
        emitter.visitFieldInsn(GETFIELD, MemberKeys.getInternalName(javaLangClass = (javaLangClass != null ? javaLangClass : loadClass("java.lang.Class"))), "cachedConstructor", "Ljava/lang/reflect/Constructor;");
        // A non-null cachedConstructor skips the fill, so a value already present is never
        // replaced here.
        emitter.visitJumpInsn(IFNONNULL, nopLbl);
        emitter.visitVarInsn(ALOAD, 0);
        // The stack goes this, this, then this plus the constructor returned by
        // getConstructorForNewInstance, and PUTFIELD then leaves it empty.
        emitter.visitInsn(DUP);
        emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(constructorHelperClass = (constructorHelperClass != null ? constructorHelperClass : loadClass("com.talnolio.javarebel.xQ"))), "getConstructorForNewInstance",
            "(Ljava/lang/Class;)Ljava/lang/reflect/Constructor;");
        emitter.visitFieldInsn(PUTFIELD, MemberKeys.getInternalName(javaLangClass = (javaLangClass != null ? javaLangClass : loadClass("java.lang.Class"))), "cachedConstructor", "Ljava/lang/reflect/Constructor;");
        emitter.visitVarInsn(ALOAD, 0);
        // newInstanceCallerCache is set to null only in the same pass that stores a new
        // constructor.
        emitter.visitInsn(ACONST_NULL);
        emitter.visitFieldInsn(PUTFIELD, MemberKeys.getInternalName(javaLangClass = (javaLangClass != null ? javaLangClass : loadClass("java.lang.Class"))), "newInstanceCallerCache", "Ljava/lang/Class;");
        // Whether the fill ran or was skipped, execution continues into the original newInstance
        // body.
        emitter.visitLabel(nopLbl);
      } else {

        Label nopLbl = new Label();

        BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
        BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

        emitter.visitVarInsn(ALOAD, 0);

        // The helper's non-null result is returned at once; a null result is popped and the
        // original body runs.
        emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(constructorHelperClass = (constructorHelperClass != null ? constructorHelperClass : loadClass("com.talnolio.javarebel.xQ"))), "newInstance", "(Ljava/lang/Class;)Ljava/lang/Object;");

        emitter.visitInsn(DUP);

        Label l1 = new Label();

        emitter.visitJumpInsn(IFNULL, l1);

        emitter.visitInsn(ARETURN);

        emitter.visitLabel(l1);
        emitter.visitInsn(POP);

        emitter.visitLabel(nopLbl);
      }
    }
  }

  /**
   * Code emitted here comes before the instruction, because super.instrumentInsn runs last; at an
   * ARETURN, the original return value is therefore still on the stack.
   */
  @Override
  public void instrumentInsn(int opcode) {
    // With the method's array m on the stack, pushing the receiver gives m, this, which matches
    // the helper's (array, Class) descriptor, and the array the helper returns is what ARETURN
    // gives back. When a guard or the version check branches, m is returned untouched.
    if (methodName.equals("getDeclaredMethods") && (descriptor.equals(getMethodsDescriptor) || descriptor.equals("(I)[Ljava/lang/reflect/Method;")) && opcode == ARETURN) {
      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitVersionCheck(nopLbl);

      emitter.visitVarInsn(ALOAD, 0);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(methodHelperClass = (methodHelperClass != null ? methodHelperClass : loadClass("com.talnolio.javarebel.ys"))), "getDeclaredMethods",
          "([Ljava/lang/reflect/Method;Ljava/lang/Class;)[Ljava/lang/reflect/Method;");
      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("getDeclaredFields") && (descriptor.equals(getFieldsDescriptor) || descriptor.equals("(I)[Ljava/lang/reflect/Field;")) && opcode == ARETURN) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitVersionCheck(nopLbl);

      emitter.visitVarInsn(ALOAD, 0);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(fieldHelperClass = (fieldHelperClass != null ? fieldHelperClass : loadClass("com.talnolio.javarebel.xV"))), "getDeclaredFields",
          "([Ljava/lang/reflect/Field;Ljava/lang/Class;)[Ljava/lang/reflect/Field;");
      emitter.visitLabel(nopLbl);
    } else if (methodName.equals("getDeclaredConstructors") && opcode == ARETURN) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitVersionCheck(nopLbl);

      emitter.visitVarInsn(ALOAD, 0);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(constructorHelperClass = (constructorHelperClass != null ? constructorHelperClass : loadClass("com.talnolio.javarebel.xQ"))), "getDeclaredConstructors",
          "([Ljava/lang/reflect/Constructor;Ljava/lang/Class;)[Ljava/lang/reflect/Constructor;");
      emitter.visitLabel(nopLbl);

    } else if (methodName.equals("getAnnotation") && (descriptor.equals("(Ljava/lang/Class;)Ljava/lang/annotation/Annotation;") || descriptor.equals("(Ljava/lang/Class;I)Ljava/lang/annotation/Annotation;")) && opcode == ARETURN) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitVersionCheck(nopLbl);

      // The original Annotation is already on the stack, then slot 1 (the requested annotation
      // type), then the receiver, which gives the (Annotation, Class, Class) order the helper
      // takes.
      emitter.visitVarInsn(ALOAD, 1);
      emitter.visitVarInsn(ALOAD, 0);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(classHelperClass = (classHelperClass != null ? classHelperClass : loadClass("com.talnolio.javarebel.xO"))), "getClassAnnotation",
          "(Ljava/lang/annotation/Annotation;Ljava/lang/Class;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;");
      emitter.visitLabel(nopLbl);

    } else if (methodName.equals("getAnnotations") && (descriptor.equals("()[Ljava/lang/annotation/Annotation;") ||

        descriptor.equals("(I)[Ljava/lang/annotation/Annotation;")) && opcode == ARETURN) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitVersionCheck(nopLbl);

      emitter.visitVarInsn(ALOAD, 0);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(classHelperClass = (classHelperClass != null ? classHelperClass : loadClass("com.talnolio.javarebel.xO"))), "getClassAnnotations",
          "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");

      emitter.visitLabel(nopLbl);

    } else if (methodName.equals("getDeclaredAnnotations") && (descriptor.equals("()[Ljava/lang/annotation/Annotation;") ||

        descriptor.equals("(I)[Ljava/lang/annotation/Annotation;")) && opcode == ARETURN) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitVersionCheck(nopLbl);

      emitter.visitVarInsn(ALOAD, 0);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(classHelperClass = (classHelperClass != null ? classHelperClass : loadClass("com.talnolio.javarebel.xO"))), "getClassDeclaredAnnotations",
          "([Ljava/lang/annotation/Annotation;Ljava/lang/Class;)[Ljava/lang/annotation/Annotation;");

      emitter.visitLabel(nopLbl);

    } else if (methodName.equals("getTypeParameters") && descriptor.equals("()[Ljava/lang/reflect/TypeVariable;") && opcode == ARETURN) {

      Label nopLbl = new Label();

      BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
      BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

      emitVersionCheck(nopLbl);

      emitter.visitVarInsn(ALOAD, 0);

      emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(classHelperClass = (classHelperClass != null ? classHelperClass : loadClass("com.talnolio.javarebel.xO"))), "getTypeParameters",
          "([Ljava/lang/reflect/TypeVariable;Ljava/lang/Class;)[Ljava/lang/reflect/TypeVariable;");

      emitter.visitLabel(nopLbl);

    } else if (ol.isChangeClassModifiers() && (accessFlags & ACC_NATIVE) == 0 && methodName.equals("getModifiers") && descriptor.equals("()I")) {

      if (!hasModifiersField) {
        Label nopLbl = new Label();

        BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
        BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl);

        emitter.visitVarInsn(ALOAD, 0);
        // Without a usable modifiers field, the helper's value is returned directly.
        emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(classHelperClass = (classHelperClass != null ? classHelperClass : loadClass("com.talnolio.javarebel.xO"))), "getModifiersWithMonitor", "(Ljava/lang/Class;)I");
        emitter.visitInsn(IRETURN);

        emitter.visitLabel(nopLbl);
      } else {
        // refresh Class.modifiers when needed, then return the real modifiers
        Label nopLbl = new Label();
        // A premain branch to nopLbl skips everything and runs the original code, while an
        // isActive branch to nopLbl2 skips only the refresh and still returns getRealModifiers of
        // the stored field.
        Label nopLbl2 = new Label();

        BytecodeHelper2.emitPremainCheck(emitter, nopLbl);
        BytecodeHelper2.emitIsActiveCheck(emitter, nopLbl2);

        emitter.visitVarInsn(ALOAD, 0);
        emitter.visitFieldInsn(GETFIELD, MemberKeys.getInternalName(javaLangClass = (javaLangClass != null ? javaLangClass : loadClass("java.lang.Class"))), "modifiers", "I");
        // The current field value is tested; a false result jumps past the refresh.
        emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(modifierHelperClass = (modifierHelperClass != null ? modifierHelperClass : loadClass("com.talnolio.javarebel.yC"))), "modifersNeedUpdate", "(I)Z");
        emitter.visitJumpInsn(IFEQ, nopLbl2);
        // The refresh stack runs this, this, modifiers, this; getRebelModifiers then leaves this
        // plus the new value, and PUTFIELD stores it, so the stack is empty at nopLbl2 on both
        // incoming paths.
        emitter.visitVarInsn(ALOAD, 0);
        emitter.visitVarInsn(ALOAD, 0);
        emitter.visitFieldInsn(GETFIELD, MemberKeys.getInternalName(javaLangClass = (javaLangClass != null ? javaLangClass : loadClass("java.lang.Class"))), "modifiers", "I");
        emitter.visitVarInsn(ALOAD, 0);
        emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(modifierHelperClass = (modifierHelperClass != null ? modifierHelperClass : loadClass("com.talnolio.javarebel.yC"))), "getRebelModifiers", "(ILjava/lang/Class;)I");
        emitter.visitFieldInsn(PUTFIELD, MemberKeys.getInternalName(javaLangClass = (javaLangClass != null ? javaLangClass : loadClass("java.lang.Class"))), "modifiers", "I");
        emitter.visitLabel(nopLbl2);
        emitter.visitVarInsn(ALOAD, 0);
        emitter.visitFieldInsn(GETFIELD, MemberKeys.getInternalName(javaLangClass = (javaLangClass != null ? javaLangClass : loadClass("java.lang.Class"))), "modifiers", "I");
        // On both paths into nopLbl2, the int returned is the stored field passed through
        // getRealModifiers.
        emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(modifierHelperClass = (modifierHelperClass != null ? modifierHelperClass : loadClass("com.talnolio.javarebel.yC"))), "getRealModifiers", "(I)I");
        emitter.visitInsn(IRETURN);

        emitter.visitLabel(nopLbl);
      }

    }

    super.instrumentInsn(opcode);
  }

  @Override
  public void instrumentMethodInsn(int opcode, String owner, String name, String desc) {
    // super emits the call first, so the NOP lands directly after each matching getModifiers call
    // in newInstance0, and only while ol.isJRockit() holds.
    super.instrumentMethodInsn(opcode, owner, name, desc);

    // appends a NOP after getModifiers() calls inside newInstance0
    if (ol.isJRockit() && methodName.equals("newInstance0") && descriptor.equals("()Ljava/lang/Object;")) {
      if (opcode == INVOKEVIRTUAL && name.equals("getModifiers") && desc.equals("()I")) {
        emitter.visitInsn(NOP);
      }
    }
  }

  /**
   * Pushes the receiver and branches to falseLbl when isVersionedClass returns nonzero. The
   * boolean is consumed on both paths, so the stack is as it was, which is why this can run before
   * an ARETURN with the return value still underneath.
   */
  private void emitVersionCheck(Label falseLbl) {
    emitter.visitVarInsn(ALOAD, 0);
    emitter.visitMethodInsn(INVOKESTATIC, MemberKeys.getInternalName(classHelperClass = (classHelperClass != null ? classHelperClass : loadClass("com.talnolio.javarebel.xO"))), "isVersionedClass", "(Ljava/lang/Class;)Z");
    emitter.visitJumpInsn(IFNE, falseLbl);
  }



  /**
   * Helper classes resolved by name on first use; each emitting expression assigns the field, so
   * later instructions reuse it without calling loadClass again.
   */
  static Class methodHelperClass;
  static Class fieldHelperClass;
  static Class constructorHelperClass;
  static Class javaLangClass;
  static Class classHelperClass;
  /**
   * Turns a ClassNotFoundException into a NoClassDefFoundError carrying it as cause; rethrow
   * throws any Throwable unchecked, so loadClass needs no throws clause.
   */
  static Class modifierHelperClass;static Class loadClass(String s) {try{ try {return Class.forName(s);}catch (ClassNotFoundException e){ throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);}}catch(Throwable x){throw rethrow(x);}}private static<T extends Throwable> RuntimeException rethrow(Throwable e)throws T {throw(T)e;}}
