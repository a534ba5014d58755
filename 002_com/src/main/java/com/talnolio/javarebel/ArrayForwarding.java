/*
 * Supplies the method names and JVM descriptors of static array helpers on the class named by
 * ClassSetHolder.ARRAY_FORWARDER_NAME, with one emitter per helper that writes an INVOKESTATIC to
 * it into a MethodVisitor. Each emitter pairs a Name constant with its Desc constant, so the two
 * must match the helper's real signature or the generated call will not link. The emitters push no
 * arguments themselves: the caller must already have put them on the operand stack in descriptor
 * order, and the call leaves the return value, if any, in their place. The false flag marks the
 * owner as a class, not an interface.
 */
package com.talnolio.javarebel;

public class ArrayForwarding {
  public static final String arrayOriginalName = "arrayOriginal";
  /**
   * A leading [ makes the next type an array, so this descriptor takes one array of the
   * OBJECT_DESC type and returns another array of that type.
   */
  public static final String arrayOriginalDesc = "([" + ClassSetHolder.OBJECT_DESC + ")[" + ClassSetHolder.OBJECT_DESC + "";
  public static final String arrayLoadName = "arrayLoad";
  public static void emitArrayOriginal(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, arrayOriginalName, arrayOriginalDesc, false);
  }
  /**
   * Stack before the call holds the array, then the int index, and afterwards one OBJECT_DESC
   * value; this is the same operand order that aaload consumes.
   */
  public static final String arrayLoadDesc = "([" + ClassSetHolder.OBJECT_DESC + "I)" + ClassSetHolder.OBJECT_DESC + "";
  public static final String arrayOriginalLoadName = "arrayOriginalLoad";
  /**
   * This emitter reads constants declared below it, which is fine because static finals are set
   * during class initialization, before any emitter can run.
   */
  public static void emitArrayLoad(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, arrayLoadName, arrayLoadDesc, false);
  }
  /**
   * Same shape as arrayLoadDesc with only the helper name changed, so both emitters leave the
   * stack in the same state.
   */
  public static final String arrayOriginalLoadDesc = "([" + ClassSetHolder.OBJECT_DESC + "I)" + ClassSetHolder.OBJECT_DESC + "";
  public static final String arraySetName = "arraySet";
  public static void emitArrayOriginalLoad(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, arrayOriginalLoadName, arrayOriginalLoadDesc, false);
  }
  /**
   * Unlike arrayStoreDesc, the first parameter is a plain OBJECT_DESC value rather than an array
   * type; the stack holds target, int, value, and the V return leaves nothing behind.
   */
  public static final String arraySetDesc = "(" + ClassSetHolder.OBJECT_DESC + "I" + ClassSetHolder.OBJECT_DESC + ")V";
  public static final String arrayGetName = "arrayGet";
  public static void emitArraySet(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, arraySetName, arraySetDesc, false);
  }
  /**
   * The non-array counterpart of arrayLoadDesc: an OBJECT_DESC target and an int in, one
   * OBJECT_DESC value out.
   */
  public static final String arrayGetDesc = "(" + ClassSetHolder.OBJECT_DESC + "I)" + ClassSetHolder.OBJECT_DESC + "";
  public static final String arrayStoreName = "arrayStore";
  public static void emitArrayGet(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, arrayGetName, arrayGetDesc, false);
  }
  /**
   * Array, int index and value with a void return, the same operand order as aastore.
   */
  public static final String arrayStoreDesc = "([" + ClassSetHolder.OBJECT_DESC + "I" + ClassSetHolder.OBJECT_DESC + ")V";
  public static final String arrayOriginalStoreName = "arrayOriginalStore";
  public static void emitArrayStore(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, arrayStoreName, arrayStoreDesc, false);
  }
  public static final String arrayOriginalStoreDesc = "([" + ClassSetHolder.OBJECT_DESC + "I" + ClassSetHolder.OBJECT_DESC + ")V";
  public static final String arrayLengthName = "arrayLength";
  public static void emitArrayOriginalStore(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, arrayOriginalStoreName, arrayOriginalStoreDesc, false);
  }
  /**
   * An array in and an int out, the same stack effect as the arraylength instruction.
   */
  public static final String arrayLengthDesc = "([" + ClassSetHolder.OBJECT_DESC + ")I";
  public static final String arraycopyName = "arraycopy";
  public static void emitArrayLength(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, arrayLengthName, arrayLengthDesc, false);
  }
  /**
   * Parameter types are OBJECT_DESC, int, OBJECT_DESC, int, int with a V return, so the call
   * consumes five stack slots and produces none.
   */
  public static final String arraycopyDesc = "(" + ClassSetHolder.OBJECT_DESC + "I" + ClassSetHolder.OBJECT_DESC + "II)V";
  public static final String trueEqualsName = "trueEquals";
  public static void emitArraycopy(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, arraycopyName, arraycopyDesc, false);
  }
  /**
   * Compares two arrays of the OBJECT_DESC type; the Z result arrives on the stack as an int 0 or
   * 1.
   */
  public static final String trueEqualsDesc = "([" + ClassSetHolder.OBJECT_DESC + "[" + ClassSetHolder.OBJECT_DESC + ")Z";
  public static final String cloneArrayName = "cloneArray";
  public static void emitTrueEquals(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, trueEqualsName, trueEqualsDesc, false);
  }
  /**
   * Takes and returns a plain OBJECT_DESC value, not an array type, unlike arrayOriginalDesc.
   */
  public static final String cloneArrayDesc = "(" + ClassSetHolder.OBJECT_DESC + ")" + ClassSetHolder.OBJECT_DESC + "";
  public static final String getLengthName = "getLength";
  public static void emitCloneArray(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, cloneArrayName, cloneArrayDesc, false);
  }
  public static final String getLengthDesc = "(" + ClassSetHolder.OBJECT_DESC + ")I";
  public static final String copyOfName = "copyOf";
  public static void emitGetLength(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, getLengthName, getLengthDesc, false);
  }
  /**
   * Trace: [ plus OBJECT_DESC, then I, then CLASS_DESC inside the parentheses give three
   * parameters (array, int, class), and the [ after ) makes the result an array.
   */
  public static final String copyOfDesc = "([" + ClassSetHolder.OBJECT_DESC + "I" + ClassSetHolder.CLASS_DESC + ")[" + ClassSetHolder.OBJECT_DESC + "";
  public static final String copyOfRangeName = "copyOfRange";
  public static void emitCopyOf(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, copyOfName, copyOfDesc, false);
  }
  /**
   * Adds a second int before the class argument, so the stack must hold array, int, int, class in
   * that order.
   */
  public static final String copyOfRangeDesc = "([" + ClassSetHolder.OBJECT_DESC + "II" + ClassSetHolder.CLASS_DESC + ")[" + ClassSetHolder.OBJECT_DESC + "";
  public static void emitCopyOfRange(MethodVisitor ce) {
    ce.visitMethodInsn(Opcodes.INVOKESTATIC, ClassSetHolder.ARRAY_FORWARDER_NAME, copyOfRangeName, copyOfRangeDesc, false);
  }
}
