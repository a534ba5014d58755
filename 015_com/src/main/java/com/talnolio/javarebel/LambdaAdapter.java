package com.talnolio.javarebel;

import java.lang.invoke.MethodType;

/**
 * Transforms the lambda metafactory so that the class it defines for a lambda is passed to JRebel together with the
 * metafactory's data.
 */
class LambdaAdapter extends ExitInsnAdapter {

  /**
   * Kept from construction; no instrumented code reads it.
   */
  final InnerClassVisitor outer;

  LambdaAdapter(InnerClassVisitor outer, MethodVisitor mv) {
    super(mv);
    this.outer = outer;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // Matched by method name alone, whatever the owner or descriptor. The call descriptor is
    // unchanged, so the two SWAPs around the hook must restore the argument order it expects. In
    // between, targetClass is read from this and handed to emitTransform.
    if (name.equals("defineAnonymousClass")) {
      // ^-- 95: swapping args so we can make a copy of the hostClass
      super.visitInsn(Opcodes.SWAP);
      // ^-- 25: push this
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // ^-- 180: get field targetClass of type Class
      super.visitFieldInsn(Opcodes.GETFIELD,
          "java/lang/invoke/AbstractValidatingLambdaMetafactory",
          "targetClass",
          KnownNames.CLASS_DESC);
      // emit hook that may change targetClass
      LambdaHelper.emitTransform(mv);
      // ^-- 95: swapping args again to get the hostClass variable
      super.visitInsn(Opcodes.SWAP);
    }

    // The original call is always emitted, whether or not the name matched.
    super.visitMethodInsn(opcode, owner, name, desc, itf);

    // DUP leaves one copy of the defined class as the call's result for the surrounding code. The
    // other copy and ten metafactory fields go to emitRegisterLambda, so the push order must match
    // its parameters. implMethodName and implMethodDesc use InnerClassLambdaMetafactory as owner;
    // every other field uses AbstractValidatingLambdaMetafactory.
    if (name.equals("defineAnonymousClass")) {
      // the top of the stack is the new anonymous class, it is registered together with the metafactory fields
      // ^-- 89: copy the result to push into the registration
      super.visitInsn(Opcodes.DUP);
      // ^-- 25: reference to "this"
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // ^-- 180: targetClass
      super.visitFieldInsn(Opcodes.GETFIELD,
          "java/lang/invoke/AbstractValidatingLambdaMetafactory",
          "targetClass",
          KnownNames.CLASS_DESC);
      // ^-- 25: reference to "this" for invokedType
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // ^-- 180: invokedType
      super.visitFieldInsn(Opcodes.GETFIELD,
          "java/lang/invoke/AbstractValidatingLambdaMetafactory",
          "invokedType",
          TypeDescriptor.getDescriptor(MethodType.class));
      // ^-- 25: reference to "this" for samMethodName
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // ^-- 180: samMethodName
      super.visitFieldInsn(Opcodes.GETFIELD,
          "java/lang/invoke/AbstractValidatingLambdaMetafactory",
          "samMethodName",
          KnownNames.STRING_DESC);
      // ^-- 25: reference to "this" for samMethodType
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // ^-- 180: samMethodType
      super.visitFieldInsn(Opcodes.GETFIELD,
          "java/lang/invoke/AbstractValidatingLambdaMetafactory",
          "samMethodType",
          TypeDescriptor.getDescriptor(MethodType.class));
      // ^-- 25: reference to "this" for implKind
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // ^-- 180: implKind
      super.visitFieldInsn(Opcodes.GETFIELD,
          "java/lang/invoke/AbstractValidatingLambdaMetafactory",
          "implKind",
          "I");
      // ^-- 25: reference to "this" for implDefiningClass
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // ^-- 180: implDefiningClass
      super.visitFieldInsn(Opcodes.GETFIELD,
          "java/lang/invoke/AbstractValidatingLambdaMetafactory",
          "implDefiningClass",
          KnownNames.CLASS_DESC);
      // ^-- 25: reference to "this" for implMethodName
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // ^-- 180: implMethodName
      super.visitFieldInsn(Opcodes.GETFIELD,
          "java/lang/invoke/InnerClassLambdaMetafactory",
          "implMethodName",
          KnownNames.STRING_DESC);
      // ^-- 25: reference to "this" for implMethodDesc
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // ^-- 180: implMethodDesc
      super.visitFieldInsn(Opcodes.GETFIELD,
          "java/lang/invoke/InnerClassLambdaMetafactory",
          "implMethodDesc",
          KnownNames.STRING_DESC);
      // ^-- 25: reference to "this" for instantiatedMethodType
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // ^-- 180: instantiatedMethodType
      super.visitFieldInsn(Opcodes.GETFIELD,
          "java/lang/invoke/AbstractValidatingLambdaMetafactory",
          "instantiatedMethodType",
          TypeDescriptor.getDescriptor(MethodType.class));
      // ^-- 25: reference to "this" for implInfo
      super.visitVarInsn(Opcodes.ALOAD, 0);
      // ^-- 180: implInfo
      super.visitFieldInsn(Opcodes.GETFIELD,
          "java/lang/invoke/AbstractValidatingLambdaMetafactory",
          "implInfo",
          "Ljava/lang/invoke/MethodHandleInfo;");
      // register the class
      LambdaHelper.emitRegisterLambda(mv);
    }
  }
}
