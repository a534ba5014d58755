/*
 * Collects the names and JVM descriptors of static methods on KnownNames.LAMBDA_FORWARDER_INTERNAL
 * and emits invokestatic (opcode 184) calls to each through a MethodVisitor. Arguments must
 * already be on the operand stack in descriptor order. Each call leaves its result, or nothing for
 * the void ones, in their place. The methods work on strings, classes and class bytes: three
 * return a String, one rewrites a byte array, and registerLambda and linkLambda return void.
 */
package com.talnolio.javarebel;

public class LambdaHelper {

  public static final String fixNameName = "fixName";
  public static final String fixNameDesc = "(" +
      KnownNames.STRING_DESC +
      KnownNames.CLASS_DESC +
    ")" +
    KnownNames.STRING_DESC;

  public static void emitFixName(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.LAMBDA_FORWARDER_INTERNAL, fixNameName, fixNameDesc, false);
  }

  public static final String isLambdaClassName = "isLambdaClass";
  public static final String isLambdaClassDesc = "(" +
      KnownNames.CLASS_DESC +
    ")Z";

  public static void emitIsLambdaClass(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.LAMBDA_FORWARDER_INTERNAL, isLambdaClassName, isLambdaClassDesc, false);
  }
  
  public static final String stripVersionedTypeName = "stripVersionedType";
  public static final String stripVersionedTypeDesc = "(" +
      KnownNames.STRING_DESC +
    ")" +
    KnownNames.STRING_DESC;
  
  public static void emitStripVersionedType(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.LAMBDA_FORWARDER_INTERNAL, stripVersionedTypeName, stripVersionedTypeDesc, false);
  }
  
  public static final String stripVersionedDescName = "stripVersionedDesc";
  /**
   * Same (String)String shape as stripVersionedTypeDesc, so only the method name chooses between
   * the two targets.
   */
  public static final String stripVersionedDescDesc = "(" +
      KnownNames.STRING_DESC +
    ")" +
    KnownNames.STRING_DESC;
  
  public static void emitStripVersionedDesc(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.LAMBDA_FORWARDER_INTERNAL, stripVersionedDescName, stripVersionedDescDesc, false);
  }
  
  /**
   * The emitted call uses this exact string as the method name, so it must match the target's
   * declared name character for character.
   */
  public static final String transformName = "tranform";
  /**
   * A byte array and a Class in, a byte array out.
   */
  public static final String transformDesc =
      "([B" +
      KnownNames.CLASS_DESC +
    ")[B";
  
  public static void emitTransform(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.LAMBDA_FORWARDER_INTERNAL, transformName, transformDesc, false);
  }
  
  public static final String registerLambdaName = "registerLambda";
  /**
   * Eleven parameters in push order: Class, Class, Object, String, Object, int, Class, String,
   * String, Object, Object, with the last Object on top of the stack.
   */
  public static final String registerLambdaDesc = "(" +
      KnownNames.CLASS_DESC +
      KnownNames.CLASS_DESC +
      KnownNames.OBJECT_DESC +
      KnownNames.STRING_DESC +
      KnownNames.OBJECT_DESC +
      "I" +
      KnownNames.CLASS_DESC +
      KnownNames.STRING_DESC +
      KnownNames.STRING_DESC +
      KnownNames.OBJECT_DESC +
      KnownNames.OBJECT_DESC +
    ")V";
  
  public static void emitRegisterLambda(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.LAMBDA_FORWARDER_INTERNAL,
          registerLambdaName,
          registerLambdaDesc, false);
  }
  
  public static final String forwardName = "forward";
  /**
   * An Object and an Object array in. Any call arguments must be packed into the array, primitives
   * boxed, before the call, and the result is an Object.
   */
  public static final String forwardDesc = "(" +
      KnownNames.OBJECT_DESC +
      "[" +
      KnownNames.OBJECT_DESC +
    ")" +
    KnownNames.OBJECT_DESC;

  public static void emitForward(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.LAMBDA_FORWARDER_INTERNAL,
          forwardName,
          forwardDesc, false);
  }
  
  public static final String linkLambdaName = "linkLambda";
  /**
   * Two Class arguments and a void result, so the call empties both slots.
   */
  public static final String linkLambdaDesc = "(" +
      KnownNames.CLASS_DESC +
      KnownNames.CLASS_DESC +
    ")V";

  public static void emitLinkLambda(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.LAMBDA_FORWARDER_INTERNAL,
          linkLambdaName,
          linkLambdaDesc, false);
  }
}
