/*
 * Rewrites each call named defineAnonymousClass in the metafactory's spinInnerClass method. Before
 * the call, the argument just below the top of the stack is fed, together with targetClass, to the
 * code StaticHookCalls.emitTranform writes. After the call, the returned class and ten metafactory
 * fields are left for the code StaticHookCalls.emitRegisterLambda writes.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodType;

class SpinInnerClassAdapter extends ExitAwareMethodAdapter {
  final LambdaMetafactoryClassVisitor owner;

  SpinInnerClassAdapter(LambdaMetafactoryClassVisitor owner, MethodVisitor mv) {
    super(mv);
    this.owner = owner;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // Matching is by method name alone, so any owner or descriptor qualifies. The first SWAP lifts
    // the next-to-last argument to the top, and targetClass is pushed over it. The second SWAP
    // puts the last argument back on top, which only balances if the emitTranform code turns those
    // two values into one.
    if (name.equals("defineAnonymousClass")) {
      super.visitInsn(Opcodes.SWAP);
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "targetClass",
          ClassNameConstants.classDescriptor);

      StaticHookCalls.emitTranform(mv);

      super.visitInsn(Opcodes.SWAP);
    }

    // The original call always goes through, with the adjusted argument in its place.
    super.visitMethodInsn(opcode, owner, name, desc, itf);

    if (name.equals("defineAnonymousClass")) {
      // dup anon class
      super.visitInsn(Opcodes.DUP);

      // push the metafactory's lambda details for the registration hook
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "targetClass",
          ClassNameConstants.classDescriptor);
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "invokedType",
          TypeDescriptor.getDescriptor(MethodType.class));
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "samMethodName",
          ClassNameConstants.stringDescriptor);
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "samMethodType",
          TypeDescriptor.getDescriptor(MethodType.class));

      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "implKind",
          "I");
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "implDefiningClass",
          ClassNameConstants.classDescriptor);	  
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/InnerClassLambdaMetafactory", "implMethodName",
          ClassNameConstants.stringDescriptor);
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/InnerClassLambdaMetafactory", "implMethodDesc",
          ClassNameConstants.stringDescriptor);
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "instantiatedMethodType",
          TypeDescriptor.getDescriptor(MethodType.class));
      super.visitVarInsn(Opcodes.ALOAD, 0);
      super.visitFieldInsn(Opcodes.GETFIELD, "java/lang/invoke/AbstractValidatingLambdaMetafactory", "implInfo",
          "Ljava/lang/invoke/MethodHandleInfo;");
      
      // The stack now holds the duplicated class followed by ten field values, targetClass first
      // and implInfo last. The original result stays beneath them for the method's own code, so
      // the order of the loads above must not change.
      StaticHookCalls.emitRegisterLambda(mv);
    }
  }

}
