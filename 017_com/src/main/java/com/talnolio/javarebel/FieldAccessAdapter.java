/*
 * Rewrites selected methods so that, once the runtime guards pass, static helper methods answer
 * the call and the method returns early; otherwise control falls into the unchanged original body.
 * transformCode adds these prologues, transformInsn adjusts a value just before an existing
 * return, and transformMaxs appends a catch-all handler. Methods in genericInfoMethods use all
 * three, sharing exitLabel and handlerLabel so that an enter call pairs with an exit call on each
 * areturn and on any thrown exception. The rewrite is picked from the name and descriptor captured
 * at construction, and helper classes are resolved lazily and cached in static fields.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Instruments the methods of java.lang.reflect.Field. Opcodes are written as raw JVM values
 * (25 aload, 176 areturn, 177 return, 172 ireturn, 184 invokestatic, 180 getfield, 181 putfield).
 */
public class FieldAccessAdapter extends MethodAdapter implements Opcodes {
  private String memberName;
  private String memberDescriptor;
  /**
   * True only when the instrumented class declares an int field named modifiers and the
   * fast-modifiers feature is on. It decides whether getModifiers is rewritten in transformCode,
   * which reads and writes that field directly, or in transformInsn, which adjusts the returned
   * int.
   */
  private boolean hasModifiersField;

  private CodeEmitter emitter;
  /**
   * exitLabel starts the catch-all range right after the enter call, and handlerLabel both ends
   * that range and starts the handler, so the handler code is not inside its own range.
   */
  private Label exitLabel = new Label();
  private Label handlerLabel = new Label();

  private static final Set genericInfoMethods = new HashSet();

  public FieldAccessAdapter(MethodVisitor to, int access, String name, String desc, ClassInfo cr) {
    super(to);
    emitter = new CodeEmitter(to, access, name, desc);
    this.memberName = name;
    this.memberDescriptor = desc;

    hasModifiersField = cr.getField("modifiers", "I") != null && FeatureFlags.isFastModifiers();
  }

  /**
   * Runs after super.transformCode, so each prologue is placed ahead of the original instructions;
   * the else-if chain means at most one branch applies per method.
   */
  public void transformCode() {
    super.transformCode();

    if (memberName.equals("get") &&
        (memberDescriptor.equals("(Ljava/lang/Object;)Ljava/lang/Object;") ||
         memberDescriptor.equals("(Ljava/lang/Object;I)Ljava/lang/Object;"))) {
      Label end = new Label();
      // Each guard may branch to end, which skips the whole prologue and runs the original body
      // unchanged.
      RebelGuards.emitEnabledCheck(emitter, end);
      RebelGuards.emitCallerCheck(emitter, end);
      // checkAndSetAccessibility(Field, Object) runs before the versioned test, so every guarded
      // call reaches it, whether or not the field is versioned.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "checkAndSetAccessibility", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V", false);
      jumpIfNotVersioned(end);
      // The stack is built in getValue's parameter order: the object argument first, then the
      // Field itself from local 0.
      emitter.loadArg(0);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "getValue", "(Ljava/lang/Object;Ljava/lang/reflect/Field;)Ljava/lang/Object;", false);
      // Issued on mv rather than this, so the injected areturn bypasses this class's transformInsn
      // override and is not rewritten again.
      mv.transformInsn(176);
      mv.visitLabel(end);
    } else if (memberName.equals("getBoolean") || memberName.equals("getByte") ||
               memberName.equals("getChar") || memberName.equals("getShort") ||
               memberName.equals("getInt") || memberName.equals("getLong") ||
               memberName.equals("getFloat") || memberName.equals("getDouble")) {
      // Matched by name alone, so every descriptor with these names takes this path, and the
      // primitive type is read from each descriptor.
      Label end = new Label();
      RebelGuards.emitEnabledCheck(emitter, end);
      RebelGuards.emitCallerCheck(emitter, end);
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "checkAndSetAccessibility", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V", false);
      jumpIfNotVersioned(end);
      emitter.loadArg(0);
      mv.visitVarInsn(25, 0);
      // Passes the sort of the return type as an int. For getInt, with descriptor
      // (Ljava/lang/Object;)I, this is the sort of int, which tells getPrimitiveValue which
      // primitive to read.
      emitter.push(TypeDescriptor.getReturnType(memberDescriptor).getSort());
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "getPrimitiveValue", "(Ljava/lang/Object;Ljava/lang/reflect/Field;I)Ljava/lang/Object;", false);
      // The helper returns an Object, which is unboxed to the declared type and returned through
      // the emitter, because the JVM return opcode differs among these eight getters.
      emitter.unbox(TypeDescriptor.getReturnType(memberDescriptor));
      emitter.returnValue();
      mv.visitLabel(end);
    } else if (memberName.equals("set") &&
                (memberDescriptor.equals("(Ljava/lang/Object;Ljava/lang/Object;)V") ||
                 memberDescriptor.equals("(Ljava/lang/Object;Ljava/lang/Object;I)V"))) {
      Label end = new Label();
      RebelGuards.emitEnabledCheck(emitter, end);
      RebelGuards.emitCallerCheck(emitter, end);
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "checkAndSetAccessibility", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V", false);
      jumpIfNotVersioned(end);
      emitter.loadArg(0);
      emitter.loadArg(1);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "setValue", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V", false);
      mv.transformInsn(177);
      mv.visitLabel(end);
    } else if (memberName.equals("setBoolean") || memberName.equals("setByte") ||
               memberName.equals("setChar") || memberName.equals("setShort") ||
               memberName.equals("setInt") || memberName.equals("setLong") ||
               memberName.equals("setFloat") || memberName.equals("setDouble")) {
      Label end = new Label();
      RebelGuards.emitEnabledCheck(emitter, end);
      RebelGuards.emitCallerCheck(emitter, end);
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "checkAndSetAccessibility", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)V", false);
      jumpIfNotVersioned(end);
      emitter.loadArg(0);
      emitter.loadArg(1);
      // the primitive value argument is boxed before the generic setter is called
      emitter.box(TypeDescriptor.getArgumentTypes(memberDescriptor)[1]);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "setValue", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/reflect/Field;)V", false);
      mv.transformInsn(177);
      mv.visitLabel(end);
    } else if (memberName.equals("getAnnotation")) {
      Label end = new Label();
      RebelGuards.emitEnabledCheck(emitter, end);
      RebelGuards.emitCallerCheck(emitter, end);
      // The annotation branches skip the versioned test, so once the guards pass, the helper's
      // result is always returned.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "getAnnotation", "(Ljava/lang/reflect/Field;Ljava/lang/Class;)Ljava/lang/annotation/Annotation;", false);
      mv.transformInsn(176);
      mv.visitLabel(end);
    } else if (memberName.equals("getDeclaredAnnotations")) {
      Label end = new Label();
      RebelGuards.emitEnabledCheck(emitter, end);
      RebelGuards.emitCallerCheck(emitter, end);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "getDeclaredAnnotations", "(Ljava/lang/reflect/Field;)[Ljava/lang/annotation/Annotation;", false);
      mv.transformInsn(176);
      mv.visitLabel(end);
    } else if (memberName.equals("getAnnotatedType")) {
        Label end = new Label();
        RebelGuards.emitEnabledCheck(emitter, end);
        RebelGuards.emitCallerCheck(emitter, end);
        mv.visitVarInsn(25, 0);
        mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "getAnnotatedType", "(Ljava/lang/reflect/Field;)Ljava/lang/reflect/AnnotatedType;", false);
        mv.transformInsn(176);
        mv.visitLabel(end);
    } else if (memberName.equals("getModifiers") && memberDescriptor.equals("()I") && hasModifiersField) {
      Label end = new Label();
      Label ifFalse = new Label();
      RebelGuards.emitEnabledCheck(mv, end);
      // If the caller check branches, it goes to ifFalse rather than end. The method then still
      // returns getRealModifiers of the stored value, only without refreshing it; just the enabled
      // check falls back to the original body.
      RebelGuards.emitCallerCheck(mv, ifFalse);
      mv.visitVarInsn(25, 0);
      mv.visitFieldInsn(180, TypeDescriptor.getInternalName(getFieldClass()), "modifiers", "I");
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getModifierHelperClass()), "modifersNeedUpdate", "(I)Z", false);
      mv.visitJumpInsn(153, ifFalse);
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 0);
        mv.visitFieldInsn(180, TypeDescriptor.getInternalName(getFieldClass()), "modifiers", "I");
        mv.visitVarInsn(25, 0);
        mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getModifierHelperClass()), "getRebelModifiers", "(ILjava/lang/reflect/Field;)I", false);
        // Stores getRebelModifiers(modifiers, this) back into this Field's modifiers. The extra
        // aload 0 pushed earlier is the putfield target.
        mv.visitFieldInsn(181, TypeDescriptor.getInternalName(getFieldClass()), "modifiers", "I");
        mv.visitVarInsn(25, 0);
        // When root is non-null, the freshly stored value is copied into root.modifiers too, so
        // both objects hold the same bits; a null root skips straight to ifFalse.
        mv.visitFieldInsn(180, TypeDescriptor.getInternalName(getFieldClass()), "root", "Ljava/lang/reflect/Field;");
        // 198: ifnull
        mv.visitJumpInsn(198, ifFalse);
          mv.visitVarInsn(25, 0);
          mv.visitFieldInsn(180, TypeDescriptor.getInternalName(getFieldClass()), "root", "Ljava/lang/reflect/Field;");
          mv.visitVarInsn(25, 0);
          mv.visitFieldInsn(180, TypeDescriptor.getInternalName(getFieldClass()), "modifiers", "I");
          mv.visitFieldInsn(181, TypeDescriptor.getInternalName(getFieldClass()), "modifiers", "I");
      mv.visitLabel(ifFalse);
      mv.visitVarInsn(25, 0);
        mv.visitFieldInsn(180, TypeDescriptor.getInternalName(getFieldClass()), "modifiers", "I");
        mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getModifierHelperClass()), "getRealModifiers", "(I)I", false);
        mv.transformInsn(172);
      mv.visitLabel(end);
     } else if (JvmCapabilities.isSerialization() && memberName.equals("getGenericSignature") && memberDescriptor.equals("()Ljava/lang/String;")) {
          Label end = new Label();
          RebelGuards.emitEnabledCheck(mv, end);
          mv.visitVarInsn(25, 0);
          // The helper's string is duplicated so isValidGenericSignature can consume one copy. A
          // valid signature is returned directly; an invalid one is popped at check, and the
          // original body then computes the result.
          mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "getGenericSignature", "(Ljava/lang/reflect/Field;)Ljava/lang/String;", false);
          // 89: dup
          mv.transformInsn(89);
          mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "isValidGenericSignature", "(Ljava/lang/String;)Z", false);
          Label check = new Label();
          // 153: ifeq
          mv.visitJumpInsn(153, check);
          mv.transformInsn(176);
          mv.visitLabel(check);
          // 87: pop
          mv.transformInsn(87);
          mv.visitLabel(end);
    } else if(genericInfoMethods.contains(memberName)) {
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getEnterExitHelperHelperClass()), "enter", "()V", false);
      mv.visitLabel(exitLabel);
    }
  }

  public void transformInsn(int opcode) {
    if (opcode == 176 &&
        memberName.equals("getDeclaringClass") &&
        memberDescriptor.equals("()Ljava/lang/Class;")) {
      Label end = new Label();
      RebelGuards.emitEnabledCheck(emitter, end);
      RebelGuards.emitStateCheck(mv, end);
      RebelGuards.emitCallerCheck(mv, end);
      // Pushes this on top of the original Class result, and getDeclaringClass(Class, Field)
      // replaces both with one Class. The stack at end therefore holds a single Class whether or
      // not a guard branched, and the original areturn then runs.
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "getDeclaringClass", "(Ljava/lang/Class;Ljava/lang/reflect/Field;)Ljava/lang/Class;", false);
      mv.visitLabel(end);
    } else if (opcode == 172 &&
        memberName.equals("getModifiers") &&
        memberDescriptor.equals("()I") &&
        !hasModifiersField) {
      Label end = new Label();
      RebelGuards.emitEnabledCheck(emitter, end);
      RebelGuards.emitCallerCheck(emitter, end);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "getModifiers", "(ILjava/lang/reflect/Field;)I", false);
      // 167: goto
      mv.visitJumpInsn(167, end);
      mv.visitLabel(end);
    }

    if (opcode == 176 && memberName.equals("getGenericType") && memberDescriptor.equals("()Ljava/lang/reflect/Type;")) {
      Label end = new Label();
      RebelGuards.emitEnabledCheck(emitter, end);
      RebelGuards.emitCallerCheck(mv, end);
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "getGenericType", "(Ljava/lang/reflect/Type;Ljava/lang/reflect/Field;)Ljava/lang/reflect/Type;", false);
      mv.visitLabel(end);
    } else if(opcode == 176 && genericInfoMethods.contains(memberName)) {
      // Each areturn in a genericInfoMethods method calls exit() first, which pairs it with the
      // enter() from transformCode.
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getEnterExitHelperHelperClass()), "exit", "()V", false);
    }

    super.transformInsn(opcode);
  }

  public void transformMaxs(int maxStack, int maxLocals) {
    if(genericInfoMethods.contains(memberName)) {
      // On any exception thrown between exitLabel and handlerLabel, exit() is called and the
      // exception, still on the stack, is rethrown.
      mv.visitLabel(handlerLabel);
      mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getEnterExitHelperHelperClass()), "exit", "()V", false);
      // 191: athrow
      mv.transformInsn(191);
      mv.visitTryCatchBlock(exitLabel, handlerLabel, handlerLabel, null);
    }
    super.transformMaxs(maxStack, maxLocals);
  }

  /**
   * Both tests branch to label: first the state check, then isVersioned(this) followed by a zero
   * branch, so a false result skips the helper call.
   */
  private void jumpIfNotVersioned(Label label) {
    RebelGuards.emitStateCheck(mv, label);
    mv.visitVarInsn(25, 0);
    mv.visitMethodInsn(184, TypeDescriptor.getInternalName(getFieldHelperClass()), "isVersioned", "(Ljava/lang/reflect/Field;)Z", false);
    mv.visitJumpInsn(153, label);
  }

  static {
    genericInfoMethods.add("getGenericInfo");
  }

  static Class enterExitHelperClass;

  /**
   * Each getter caches a Class in a static field, and new X[0].getClass().getComponentType()
   * yields X.class. Because the check is unsynchronized, concurrent callers may evaluate the
   * expression more than once, each storing the same Class.
   */
  private Class getEnterExitHelperHelperClass() {
    return enterExitHelperClass != null ? enterExitHelperClass :
      (enterExitHelperClass = new AccessCheckGuard[0].getClass().getComponentType());
  }

  static Class fieldHelperClass;

  private Class getFieldHelperClass() {
    return fieldHelperClass != null ? fieldHelperClass :
      (fieldHelperClass = new ListenerMarker[0].getClass().getComponentType());
  }

  static Class modifierHelperClass;

  private Class getModifierHelperClass() {
    return modifierHelperClass != null ? modifierHelperClass :
      (modifierHelperClass = new ModifierHelper[0].getClass().getComponentType());
  }

  static Class fieldClass;

  private Class getFieldClass() {
    return fieldClass != null ? fieldClass :
      (fieldClass = new Field[0].getClass().getComponentType());
  }
}
