/*
 * Rewrites methods of the visited class, whose this is used as a java.lang.reflect.Constructor, so
 * that selected calls are answered by ConstructorReflection and RebelModifiers when the emitted
 * BytecodeHelper2 checks allow it. visitCode can prepend a prologue that returns early, and its
 * checks jump to a label bound just before the untouched original body. visitInsn intercepts the
 * return instructions of some getters, and visitMaxs completes the RebelState enter/exit
 * bracketing for names in instrumentedMethodNames.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

public class ConstructorMethodAdapter extends MethodAdapter implements Opcodes {
  private String methodName;
  private String methodDesc;
  private boolean hasModifiersField;

  /**
   * Bound only for names in instrumentedMethodNames: startLabel after the enter call and endLabel
   * after all original code, so together they span the original body, and endLabel also serves as
   * the handler.
   */
  private Label startLabel = new Label();
  private Label endLabel = new Label();

  public ConstructorMethodAdapter(MethodVisitor mv, String methodName, String methodDesc, ClassDescriptorBuilder ci) {
    super(mv);
    this.methodName = methodName;
    this.methodDesc = methodDesc;
    // True only when the class declares an int field named modifiers and the fast-modifiers flag
    // is on. It selects the field-caching getModifiers prologue; otherwise visitInsn rewrites the
    // return value instead, so exactly one of the two applies.
    hasModifiersField = ci.getField("modifiers", "I") != null && FeatureFlags.isFastModifiers();
  }

  public void visitCode() {
    super.visitCode();

    // Both descriptors pass only the Object[] in local 1 on to ConstructorReflection; the trailing
    // int of the second form is not forwarded.
    if (methodName.equals("newInstance") && (methodDesc.equals("([Ljava/lang/Object;)Ljava/lang/Object;") || methodDesc.equals("([Ljava/lang/Object;I)Ljava/lang/Object;"))) {
      Label jlabel = new Label();
      // Each check receives jlabel, which is bound after the ARETURN below, so a failing check
      // resumes the original body.
      BytecodeHelper2.emitPremainCheck(mv, jlabel);
      BytecodeHelper2.emitIsActiveCheck(mv, jlabel);
      mv.visitVarInsn(25, 0); // ALOAD
      // Accessibility is handled before the version check, so it runs even when the constructor is
      // not versioned and execution falls back to the original body.
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorReflection.class), "checkAndSetAccessibility", "(Ljava/lang/reflect/Constructor;)V", false); // INVOKESTATIC
      addVersionCheck(jlabel);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitVarInsn(25, 1); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorReflection.class), "newInstance", "(Ljava/lang/reflect/Constructor;[Ljava/lang/Object;)Ljava/lang/Object;", false); // INVOKESTATIC
      mv.visitInsn(176); // ARETURN
      mv.visitLabel(jlabel);
    } else if (methodName.equals("getAnnotation")) {
      Label jlabel = new Label();
      BytecodeHelper2.emitPremainCheck(mv, jlabel);
      BytecodeHelper2.emitIsActiveCheck(mv, jlabel);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitVarInsn(25, 1); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorReflection.class), "getAnnotation", "(Ljava/lang/reflect/Constructor;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;", false); // INVOKESTATIC
      mv.visitInsn(176); // ARETURN
      mv.visitLabel(jlabel);
    } else if (methodName.equals("getDeclaredAnnotations")) {
      Label jlabel = new Label();
      BytecodeHelper2.emitPremainCheck(mv, jlabel);
      BytecodeHelper2.emitIsActiveCheck(mv, jlabel);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorReflection.class), "getDeclaredAnnotations", "(Ljava/lang/reflect/Constructor;)[Ljava/lang/annotation/Annotation;", false); // INVOKESTATIC
      mv.visitInsn(176); // ARETURN
      mv.visitLabel(jlabel);
    } else if (methodName.equals("getParameterAnnotations")) {
      Label jlabel = new Label();
      BytecodeHelper2.emitPremainCheck(mv, jlabel);
      BytecodeHelper2.emitIsActiveCheck(mv, jlabel);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorReflection.class), "getParameterAnnotations", "(Ljava/lang/reflect/Constructor;)[[Ljava/lang/annotation/Annotation;", false); // INVOKESTATIC
      mv.visitInsn(176); // ARETURN
      mv.visitLabel(jlabel);
    } else if (methodName.equals("getModifiers") && methodDesc.equals("()I") && hasModifiersField) {
      // A failed premain check goes to the original body at jlabel. A failed active check goes to
      // skip, which still returns getRealModifiers of the current field value.
      Label jlabel = new Label();
      Label skip = new Label();
      BytecodeHelper2.emitPremainCheck(mv, jlabel);
      BytecodeHelper2.emitIsActiveCheck(mv, skip);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitFieldInsn(180, TypeDescriptor.getInternalName(Constructor.class), "modifiers", "I"); // GETFIELD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(RebelModifiers.class), "modifersNeedUpdate", "(I)Z", false); // INVOKESTATIC
      mv.visitJumpInsn(153, skip); // IFEQ
      // The stack becomes this, this, modifiers, this. getRebelModifiers consumes (modifiers,
      // this) and leaves this and the new value for the PUTFIELD, which caches the result in the
      // field.
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitFieldInsn(180, TypeDescriptor.getInternalName(Constructor.class), "modifiers", "I"); // GETFIELD
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(RebelModifiers.class), "getRebelModifiers", "(ILjava/lang/reflect/Constructor;)I", false); // INVOKESTATIC

      mv.visitFieldInsn(181, TypeDescriptor.getInternalName(Constructor.class), "modifiers", "I"); // PUTFIELD

      // copy the updated modifiers to the root constructor, if there is one
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitFieldInsn(180, TypeDescriptor.getInternalName(Constructor.class), "root", "Ljava/lang/reflect/Constructor;"); // GETFIELD
      // When root is null, execution jumps to skip and only this object's field has been updated.
      mv.visitJumpInsn(198, skip); // IFNULL
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitFieldInsn(180, TypeDescriptor.getInternalName(Constructor.class), "root", "Ljava/lang/reflect/Constructor;"); // GETFIELD
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitFieldInsn(180, TypeDescriptor.getInternalName(Constructor.class), "modifiers", "I"); // GETFIELD
      mv.visitFieldInsn(181, TypeDescriptor.getInternalName(Constructor.class), "modifiers", "I"); // PUTFIELD

      mv.visitLabel(skip);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitFieldInsn(180, TypeDescriptor.getInternalName(Constructor.class), "modifiers", "I"); // GETFIELD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(RebelModifiers.class), "getRealModifiers", "(I)I", false); // INVOKESTATIC
      mv.visitInsn(172); // IRETURN
      mv.visitLabel(jlabel);
    } else if (methodName.equals("getExceptionTypes")) {
      Label jlabel = new Label();
      BytecodeHelper2.emitPremainCheck(mv, jlabel);
      BytecodeHelper2.emitIsActiveCheck(mv, jlabel);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorReflection.class), "getExceptionTypes", "(Ljava/lang/reflect/Constructor;)[Ljava/lang/Class;", false); // INVOKESTATIC
      mv.visitInsn(176); // ARETURN
      mv.visitLabel(jlabel);
    } else if (instrumentedMethodNames.contains(methodName)) {
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(RebelState.class), "enter", "()V", false); // INVOKESTATIC
      mv.visitLabel(startLabel);
    }
  }

  /**
   * A false isVersioned(this) pushes 0, so IFEQ jumps to jumpLabel and the original newInstance
   * body runs.
   */
  private void addVersionCheck(Label jumpLabel) {
    BytecodeHelper2.emitIsInvokeActiveCheck(mv, jumpLabel);
    mv.visitVarInsn(25, 0); // ALOAD
    mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorReflection.class), "isVersioned", "(Ljava/lang/reflect/Constructor;)Z", false); // INVOKESTATIC
    mv.visitJumpInsn(153, jumpLabel); // IFEQ: go to normal execution, if the constructor is not versioned
  }

  /**
   * At a rewritten return, the returned value is already on the stack and this is pushed above it.
   * The static then takes (value, this) and yields a replacement, which the original return
   * instruction returns. Because jlabel is bound just before that return, a failing check returns
   * the unmodified value.
   */
  public void visitInsn(int opcode) {
    if (opcode == 176 && methodName.equals("getDeclaringClass") && methodDesc.equals("()Ljava/lang/Class;")) {
      Label jlabel = new Label();
      BytecodeHelper2.emitPremainCheck(mv, jlabel);
      BytecodeHelper2.emitIsInvokeActiveCheck(mv, jlabel);
      BytecodeHelper2.emitIsActiveCheck(mv, jlabel);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorReflection.class), "getDeclaringClass", "(Ljava/lang/Class;Ljava/lang/reflect/Constructor;)Ljava/lang/Class;", false); // INVOKESTATIC
      mv.visitLabel(jlabel);
    } else if (opcode == 172 && methodName.equals("getModifiers") && methodDesc.equals("()I") && !hasModifiersField) {
      Label jlabel = new Label();
      BytecodeHelper2.emitPremainCheck(mv, jlabel);
      BytecodeHelper2.emitIsActiveCheck(mv, jlabel);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorReflection.class), "getModifiers", "(ILjava/lang/reflect/Constructor;)I", false); // INVOKESTATIC
      mv.visitLabel(jlabel);
    } else if (opcode == 176 && methodName.equals("getGenericParameterTypes") && methodDesc.equals("()[Ljava/lang/reflect/Type;")) {
      Label jlabel = new Label();
      BytecodeHelper2.emitPremainCheck(mv, jlabel);
      BytecodeHelper2.emitIsActiveCheck(mv, jlabel);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorReflection.class), "getGenericParameterTypes", "([Ljava/lang/reflect/Type;Ljava/lang/reflect/Constructor;)[Ljava/lang/reflect/Type;", false); // INVOKESTATIC
      mv.visitLabel(jlabel);
    } else if (opcode == 176 && methodName.equals("getTypeParameters") && methodDesc.equals("()[Ljava/lang/reflect/TypeVariable;")) {
      Label jlabel = new Label();
      BytecodeHelper2.emitPremainCheck(mv, jlabel);
      BytecodeHelper2.emitIsActiveCheck(mv, jlabel);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorReflection.class), "getTypeParameters", "([Ljava/lang/reflect/TypeVariable;Ljava/lang/reflect/Constructor;)[Ljava/lang/reflect/TypeVariable;", false); // INVOKESTATIC
      mv.visitLabel(jlabel);
    } else if(JvmCapabilities.isFullyCapable() && opcode == 176 && methodName.equals("getSignature") && methodDesc.equals("()Ljava/lang/String;")) {
      Label jlabel = new Label();
      BytecodeHelper2.emitPremainCheck(mv, jlabel);
      mv.visitVarInsn(25, 0); // ALOAD
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(ConstructorReflection.class), "getGenericSignature",
          "(Ljava/lang/String;Ljava/lang/reflect/Constructor;)Ljava/lang/String;", false); // INVOKESTATIC
      mv.visitLabel(jlabel);
    } else if (opcode == 176 && instrumentedMethodNames.contains(methodName)) {
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(RebelState.class), "exit", "()V", false); // INVOKESTATIC
    }

    super.visitInsn(opcode);
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    // Runs after every original instruction, so the appended handler lies outside the range it
    // protects. It calls exit and rethrows the throwable still on the stack, and the null type
    // makes it catch everything.
    if (instrumentedMethodNames.contains(methodName)) {
      mv.visitLabel(endLabel);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(RebelState.class), "exit", "()V", false); // INVOKESTATIC
      mv.visitInsn(191); // ATHROW
      mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
    }

    super.visitMaxs(maxStack, maxLocals);
  }

  /**
   * A raw set holding the one name getGenericInfo, consulted by visitCode, visitInsn and
   * visitMaxs.
   */
  private static final Set instrumentedMethodNames = new HashSet();
  static {
    instrumentedMethodNames.add("getGenericInfo");
  }
}
