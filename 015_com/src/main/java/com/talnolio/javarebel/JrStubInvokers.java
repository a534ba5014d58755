/*
 * Declares the names and descriptors of the synthetic `_jr$` instance methods, plus one
 * clear-cache method, and emits calls to them. Most members come in three forms: an invokevirtual
 * emitter against KnownNames.VERSIONED_OBJECT_INTERNAL, an invokespecial emitter against a given
 * owner, and a factory that declares the method public synthetic and returns its visitor.
 * Declaring and calling must use the same name and descriptor pair, which is why both share these
 * constants.
 */
package com.talnolio.javarebel;

/**
 * Emits calls to and declarations of the synthetic {@code _jr$} instance methods.
 * Opcodes used: 182 invokevirtual, 183 invokespecial; 4097 is public synthetic access.
 */
public class JrStubInvokers {

  /**
   * Descriptor "()Z": no arguments, returns a JVM boolean; the receiver must be on the stack
   * before either call is emitted.
   */
  private static final String IS_UPDATED_NAME = "_jr$iUpd";
  private static final String IS_UPDATED_DESC = "()Z";
  public static void emitIsUpdated(MethodVisitor mv) {
    // Because this is invokevirtual on the versioned-object type, the receiver must be typed as
    // that type, and the target is chosen at run time by the receiver's class.
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, IS_UPDATED_NAME, IS_UPDATED_DESC, false);
  }
  public static void emitIsUpdated(MethodVisitor mv, String owner) {
    // invokespecial skips virtual dispatch and calls the declaration in owner directly; JVM
    // verification then requires the receiver to fit the current class.
    mv.visitMethodInsn(183, owner, IS_UPDATED_NAME, IS_UPDATED_DESC, false);
  }
  public static MethodVisitor createIsUpdated(ClassVisitor cls) {
    // Only declares the method; the caller must write the code and call visitMaxs and visitEnd on
    // the returned visitor.
    return cls.visitMethod(4097, IS_UPDATED_NAME, IS_UPDATED_DESC, null, null);
  }

  private static final String IS_ORIGINAL_NAME = "_jr$iOrg";
  private static final String IS_ORIGINAL_DESC = "()Z";
  public static void emitIsOriginal(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, IS_ORIGINAL_NAME, IS_ORIGINAL_DESC, false);
  }
  public static void emitIsOriginal(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, IS_ORIGINAL_NAME, IS_ORIGINAL_DESC, false);
  }

  public static final String GET_ORIGIN_NAME = "_jr$gOrg";
  /**
   * Returns a versioned-object reference, built as "()" + KnownNames.VERSIONED_OBJECT_DESC.
   */
  public static final String GET_ORIGIN_DESC = "()" + KnownNames.VERSIONED_OBJECT_DESC;
  public static void emitGetOrigin(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, GET_ORIGIN_NAME, GET_ORIGIN_DESC, false);
  }
  public static void emitGetOrigin(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, GET_ORIGIN_NAME, GET_ORIGIN_DESC, false);
  }
  public static MethodVisitor createGetOrigin(ClassVisitor cls) {
    return cls.visitMethod(4097, GET_ORIGIN_NAME, GET_ORIGIN_DESC, null, null);
  }

  public static final String GET_FINAL_ORIGIN_NAME = "_jr$gFOr";
  /**
   * Same shape as GET_ORIGIN_DESC but a different name, so the two resolve to separate methods.
   */
  public static final String GET_FINAL_ORIGIN_DESC = "()" + KnownNames.VERSIONED_OBJECT_DESC;
  public static void emitGetFinalOrigin(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, GET_FINAL_ORIGIN_NAME, GET_FINAL_ORIGIN_DESC, false);
  }
  public static void emitGetFinalOrigin(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, GET_FINAL_ORIGIN_NAME, GET_FINAL_ORIGIN_DESC, false);
  }
  public static MethodVisitor createGetFinalOrigin(ClassVisitor cls) {
    return cls.visitMethod(4097, GET_FINAL_ORIGIN_NAME, GET_FINAL_ORIGIN_DESC, null, null);
  }

  private static final String GET_CURRENT_NAME = "_jr$gCur";
  /**
   * Both emitters here use the private name and descriptor; this member has no create method in
   * this class.
   */
  private static final String GET_CURRENT_DESC = "()" + KnownNames.VERSIONED_OBJECT_DESC;
  public static void emitGetCurrent(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, GET_CURRENT_NAME, GET_CURRENT_DESC, false);
  }
  public static void emitGetCurrent(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, GET_CURRENT_NAME, GET_CURRENT_DESC, false);
  }

  public static final String IS_CURRENT_NAME = "_jr$iCur";
  /**
   * No arguments, boolean result, like the update and original checks.
   */
  private static final String IS_CURRENT_DESC = "()Z";
  public static void emitIsCurrent(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, IS_CURRENT_NAME, IS_CURRENT_DESC, false);
  }
  public static void emitIsCurrent(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, IS_CURRENT_NAME, IS_CURRENT_DESC, false);
  }
  public static MethodVisitor createIsCurrent(ClassVisitor cls) {
    return cls.visitMethod(4097, IS_CURRENT_NAME, IS_CURRENT_DESC, null, null);
  }

  private static final String HASH_NAME = "_jr$hash";
  private static final String HASH_DESC = "()I";
  public static void emitGetHash(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, HASH_NAME, HASH_DESC, false);
  }
  public static void emitGetHash(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, HASH_NAME, HASH_DESC, false);
  }
  public static MethodVisitor createGetHash(ClassVisitor cls) {
    return cls.visitMethod(4097, HASH_NAME, HASH_DESC, null, null);
  }

  public static final String SET_CURRENT_FLAG_NAME = "_jr$sICu";
  /**
   * Takes one versioned-object argument and returns void; the stack must hold the receiver, then
   * the argument.
   */
  private static final String SET_CURRENT_FLAG_DESC = "(" + KnownNames.VERSIONED_OBJECT_DESC + ")V";
  public static void emitSetCurrentFlag(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, SET_CURRENT_FLAG_NAME, SET_CURRENT_FLAG_DESC, false);
  }
  public static void emitSetCurrentFlag(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, SET_CURRENT_FLAG_NAME, SET_CURRENT_FLAG_DESC, false);
  }
  public static MethodVisitor createSetCurrentFlag(ClassVisitor cls) {
    return cls.visitMethod(4097, SET_CURRENT_FLAG_NAME, SET_CURRENT_FLAG_DESC, null, null);
  }

  public static final String GET_CURRENT_FLAG_NAME = "_jr$gICu";
  /**
   * Returns a versioned-object reference, the same type that SET_CURRENT_FLAG_DESC takes as its
   * argument.
   */
  private static final String GET_CURRENT_FLAG_DESC = "()" + KnownNames.VERSIONED_OBJECT_DESC;
  public static void emitGetCurrentFlag(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, GET_CURRENT_FLAG_NAME, GET_CURRENT_FLAG_DESC, false);
  }
  public static void emitGetCurrentFlag(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, GET_CURRENT_FLAG_NAME, GET_CURRENT_FLAG_DESC, false);
  }
  public static MethodVisitor createGetCurrentFlag(ClassVisitor cls) {
    return cls.visitMethod(4097, GET_CURRENT_FLAG_NAME, GET_CURRENT_FLAG_DESC, null, null);
  }

  private static final String GET_SHARED_NAME = "_jr$gShr";
  /**
   * Returns a SHARED_OBJECT_STATE_DESC value; _jr$sShr takes the same type as its only argument.
   */
  private static final String GET_SHARED_DESC = "()" + KnownNames.SHARED_OBJECT_STATE_DESC;
  public static void emitGetShared(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, GET_SHARED_NAME, GET_SHARED_DESC, false);
  }
  public static void emitGetShared(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, GET_SHARED_NAME, GET_SHARED_DESC, false);
  }
  public static MethodVisitor createGetShared(ClassVisitor cls) {
    return cls.visitMethod(4097, GET_SHARED_NAME, GET_SHARED_DESC, null, null);
  }

  private static final String SET_SHARED_NAME = "_jr$sShr";
  /**
   * Takes one shared-state argument and returns nothing; the receiver and then the value must be
   * on the stack.
   */
  private static final String SET_SHARED_DESC = "(" + KnownNames.SHARED_OBJECT_STATE_DESC + ")V";
  public static void emitSetShared(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, SET_SHARED_NAME, SET_SHARED_DESC, false);
  }
  public static void emitSetShared(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, SET_SHARED_NAME, SET_SHARED_DESC, false);
  }
  public static MethodVisitor createSetShared(ClassVisitor cls) {
    return cls.visitMethod(4097, SET_SHARED_NAME, SET_SHARED_DESC, null, null);
  }

  public static final String INIT_NAME = "_jr$init";
  /**
   * No arguments and no return value, so nothing is left on the stack after the call.
   */
  private static final String INIT_DESC = "()V";
  public static void emitInit(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, INIT_NAME, INIT_DESC, false);
  }
  public static void emitInit(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, INIT_NAME, INIT_DESC, false);
  }
  public static MethodVisitor createInit(ClassVisitor cls) {
    return cls.visitMethod(4097, INIT_NAME, INIT_DESC, null, null);
  }

  public static final String SELECT_CROSS_REF_NAME = "_jr$xSCr";
  /**
   * Arguments are a String, an Object, a boolean (Z) and an int (I), returning an Object; push the
   * receiver, then the four values in that order.
   */
  private static final String SELECT_CROSS_REF_DESC = "(" + KnownNames.STRING_DESC + KnownNames.OBJECT_DESC + "ZI)" + KnownNames.OBJECT_DESC;
  public static void emitSelectCrossRef(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, SELECT_CROSS_REF_NAME, SELECT_CROSS_REF_DESC, false);
  }
  public static void emitSelectCrossRef(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, SELECT_CROSS_REF_NAME, SELECT_CROSS_REF_DESC, false);
  }
  public static MethodVisitor createSelectCrossRef(ClassVisitor cls) {
    return cls.visitMethod(4097, SELECT_CROSS_REF_NAME, SELECT_CROSS_REF_DESC, null, null);
  }

  public static final String HAS_CROSS_REF_NAME = "_jr$xHas";
  /**
   * Takes a String and an int and returns an int, so the result is a number rather than a boolean.
   */
  private static final String HAS_CROSS_REF_DESC = "(" + KnownNames.STRING_DESC + "I)I";
  public static void emitHasCrossRef(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, HAS_CROSS_REF_NAME, HAS_CROSS_REF_DESC, false);
  }
  public static void emitHasCrossRef(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, HAS_CROSS_REF_NAME, HAS_CROSS_REF_DESC, false);
  }
  public static MethodVisitor createHasCrossRef(ClassVisitor cls) {
    return cls.visitMethod(4097, HAS_CROSS_REF_NAME, HAS_CROSS_REF_DESC, null, null);
  }

  private static final String ANY_CROSS_NAME = "_jr$xAny";
  /**
   * Both cross-reference checks take no arguments and return a boolean; only the names differ.
   */
  private static final String ANY_CROSS_DESC = "()Z";
  public static void emitAnyCross(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, ANY_CROSS_NAME, ANY_CROSS_DESC, false);
  }
  public static void emitAnyCross(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, ANY_CROSS_NAME, ANY_CROSS_DESC, false);
  }
  public static MethodVisitor createAnyCross(ClassVisitor cls) {
    return cls.visitMethod(4097, ANY_CROSS_NAME, ANY_CROSS_DESC, null, null);
  }

  private static final String ALL_CROSS_NAME = "_jr$xAll";
  private static final String ALL_CROSS_DESC = "()Z";
  public static void emitAllCross(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, ALL_CROSS_NAME, ALL_CROSS_DESC, false);
  }
  public static void emitAllCross(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, ALL_CROSS_NAME, ALL_CROSS_DESC, false);
  }
  public static MethodVisitor createAllCross(ClassVisitor cls) {
    return cls.visitMethod(4097, ALL_CROSS_NAME, ALL_CROSS_DESC, null, null);
  }

  /**
   * This name lacks the `_jr$` prefix used by the other members, but the same three emit and
   * create forms apply to it.
   */
  private static final String CLEAR_CACHE_NAME = "javeleon$$clearCache";
  private static final String CLEAR_CACHE_DESC = "()V";
  public static void emitClearCache(MethodVisitor mv) {
    mv.visitMethodInsn(182, KnownNames.VERSIONED_OBJECT_INTERNAL, CLEAR_CACHE_NAME, CLEAR_CACHE_DESC, false);
  }
  public static void emitClearCache(MethodVisitor mv, String owner) {
    mv.visitMethodInsn(183, owner, CLEAR_CACHE_NAME, CLEAR_CACHE_DESC, false);
  }
  public static MethodVisitor createClearCache(ClassVisitor cls) {
    return cls.visitMethod(4097, CLEAR_CACHE_NAME, CLEAR_CACHE_DESC, null, null);
  }
  
}
