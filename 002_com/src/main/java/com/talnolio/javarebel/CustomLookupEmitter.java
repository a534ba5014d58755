/*
 * Pairs static helpers on ClassSetHolder.LAMBDA_FACADE_NAME with their names, JVM descriptors and
 * emit methods that append the matching invokestatic. The group includes String rewriters, a
 * byte-array transform, a two-class void call, an Object-forwarding call and a Lookup-to-Lookup
 * call. Arguments must already be on the operand stack in descriptor order when an emit method
 * runs.
 */
package com.talnolio.javarebel;

// Emits invokestatic (opcode 184) calls to the custom lookup helpers.
public class CustomLookupEmitter {

  public static final String fixNameMethod = "fixName";

  /**
   * fixName takes a String and then a CLASS_DESC-typed value and returns a String, so the name is
   * pushed before the class.
   */
  public static final String fixNameDescriptor = "(" + ClassSetHolder.STRING_DESC + "" + ClassSetHolder.CLASS_DESC + ")" + ClassSetHolder.STRING_DESC + "";

  public static void emitFixName(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.LAMBDA_FACADE_NAME, fixNameMethod, fixNameDescriptor, false);
  }

  public static final String stripVersionedTypeMethod = "stripVersionedType";

  public static final String stripVersionedTypeDescriptor = "(" + ClassSetHolder.STRING_DESC + ")" + ClassSetHolder.STRING_DESC + "";

  public static void emitStripVersionedType(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.LAMBDA_FACADE_NAME, stripVersionedTypeMethod, stripVersionedTypeDescriptor, false);
  }

  public static final String stripVersionedDescMethod = "stripVersionedDesc";

  public static final String stripVersionedDescDescriptor = "(" + ClassSetHolder.STRING_DESC + ")" + ClassSetHolder.STRING_DESC + "";

  public static void emitStripVersionedDesc(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.LAMBDA_FACADE_NAME, stripVersionedDescMethod, stripVersionedDescDescriptor, false);
  }

  /**
   * The emitted call is linked by this exact string. It must equal the helper's declared name
   * character for character, or the generated code fails with NoSuchMethodError when the call is
   * resolved.
   */
  public static final String transformMethod = "tranform";

  /**
   * [B is a byte array, so the call consumes a byte array and a class, pushed in that order, and
   * leaves a byte array reference.
   */
  public static final String transformDescriptor = "([B" + ClassSetHolder.CLASS_DESC + ")[B";

  public static void emitTransform(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.LAMBDA_FACADE_NAME, transformMethod, transformDescriptor, false);
  }

  public static final String registerLambdaMethod = "registerLambda";

  public static final String registerLambdaDescriptor = "(" + ClassSetHolder.CLASS_DESC + "" + ClassSetHolder.CLASS_DESC + ")V";

  public static void emitRegisterLambda(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.LAMBDA_FACADE_NAME, registerLambdaMethod, registerLambdaDescriptor, false);
  }

  public static final String forwardMethod = "forward";

  /**
   * forward takes one Object followed by an Object array and returns an Object. Primitive
   * arguments must be boxed into the array before the call, and the result must be cast or unboxed
   * afterwards.
   */
  public static final String forwardDescriptor = "(" + ClassSetHolder.OBJECT_DESC + "[" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";

  public static void emitForward(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.LAMBDA_FACADE_NAME, forwardMethod, forwardDescriptor, false);
  }

  public static final String currentLookupForCustomMethod = "currentLookupForCustom";

  /**
   * The helper takes exactly one MethodHandles.Lookup and returns one. It can therefore follow
   * code that pushes a Lookup and swap that value for the helper's result without changing the
   * stack depth.
   */
  public static final String currentLookupDescriptor = "(Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/invoke/MethodHandles$Lookup;";

  public static void emitCurrentLookupForCustom(MethodVisitor be) {
    be.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.LAMBDA_FACADE_NAME, currentLookupForCustomMethod, currentLookupDescriptor, false);
  }
}
