/*
 * Holds the names and descriptors of the synthetic hook methods and emits either calls to them or
 * their declarations. A hook has up to three helpers. One emits an INVOKEVIRTUAL on
 * ClassSetHolder.VERSIONED_BASE_NAME, which dispatches on the receiver's runtime class. An Owner
 * variant emits an INVOKESPECIAL on a given class, which is not dispatched on the receiver's
 * runtime class. A ref variant declares the method public and synthetic on a ClassVisitor and
 * returns the visitor for writing its body. Call sites and declarations read the same constants,
 * so changing a name or descriptor changes both together.
 */
package com.talnolio.javarebel;

public class JrHookRefs
{
  /**
   * Shared by the update-check call sites and refUpdateCheck, so a call always names the method
   * that refUpdateCheck declares.
   */
  private static final String UPDATE_HOOK_NAME = "_jr$iUpd";
  /**
   * No arguments and a boolean result, so a call consumes the receiver and pushes one boolean.
   */
  private static final String BOOL_DESC = "()Z";
  private static final String ORIGIN_HOOK_NAME = "_jr$iOrg";
  private static final String BOOL_DESC_2 = "()Z";
  public static final String ORIGIN_FIELD_HOOK_NAME = "_jr$gOrg";

  /**
   * Expects the receiver on the operand stack; the call pops it and pushes the boolean result.
   */
  public static void emitUpdateCheck(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, UPDATE_HOOK_NAME, BOOL_DESC, false);
  }

  /**
   * INVOKESPECIAL is not dispatched on the receiver's runtime class, so the owner passed here
   * decides which class's method is reached.
   */
  public static void emitUpdateCheckOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, UPDATE_HOOK_NAME, BOOL_DESC, false);
  }

  /**
   * Declares the hook as public and synthetic, with no generic signature and no exceptions; the
   * caller writes the body through the returned visitor.
   */
  public static MethodVisitor refUpdateCheck(ClassVisitor cv)
  {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, UPDATE_HOOK_NAME, BOOL_DESC, null, null);
  }

  /**
   * Same stack use as emitUpdateCheck: the receiver goes in and a boolean comes out.
   */
  public static void emitOriginCheck(MethodVisitor emitter) { emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, ORIGIN_HOOK_NAME, BOOL_DESC_2, false); }

  public static void emitOriginCheckOwner(MethodVisitor emitter, String owner)
  {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, ORIGIN_HOOK_NAME, BOOL_DESC_2, false);
  }

  /**
   * Shares its form with FIELD_ORIGIN_DESC and the two current getters' descriptors: no arguments,
   * returning ClassSetHolder.VERSIONED_BASE_DESC.
   */
  public static final String ORIGIN_DESC = "()" + ClassSetHolder.VERSIONED_BASE_DESC + "";
  public static final String FIELD_ORIGIN_HOOK_NAME = "_jr$gFOr";

  /**
   * Pairs ORIGIN_FIELD_HOOK_NAME with ORIGIN_DESC, the same pair refOriginGet declares. The call
   * pops the receiver and pushes a VERSIONED_BASE_DESC reference.
   */
  public static void emitOriginGet(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, ORIGIN_FIELD_HOOK_NAME, ORIGIN_DESC, false);
  }

  public static void emitOriginGetOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, ORIGIN_FIELD_HOOK_NAME, ORIGIN_DESC, false);
  }

  public static MethodVisitor refOriginGet(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, ORIGIN_FIELD_HOOK_NAME, ORIGIN_DESC, null, null);
  }

  public static final String FIELD_ORIGIN_DESC = "()" + ClassSetHolder.VERSIONED_BASE_DESC + "";
  private static final String CURRENT_HOOK_NAME = "_jr$gCur";

  /**
   * Pairs FIELD_ORIGIN_HOOK_NAME with FIELD_ORIGIN_DESC, matching the declaration made by
   * refFieldOriginGet.
   */
  public static void emitFieldOriginGet(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, FIELD_ORIGIN_HOOK_NAME, FIELD_ORIGIN_DESC, false);
  }

  public static void emitFieldOriginGetOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, FIELD_ORIGIN_HOOK_NAME, FIELD_ORIGIN_DESC, false);
  }

  public static MethodVisitor refFieldOriginGet(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, FIELD_ORIGIN_HOOK_NAME, FIELD_ORIGIN_DESC, null, null);
  }

  private static final String CURRENT_DESC = "()" + ClassSetHolder.VERSIONED_BASE_DESC + "";
  public static final String CURRENT_FLAG_NAME = "_jr$iCur";
  private static final String BOOL_DESC_3 = "()Z";
  public static final String DUMMY_FLAG_NAME = "_jr$iDum";
  private static final String BOOL_DESC_4 = "()Z";
  public static final String SHARED_DUMMY_NAME = "_jr$sDum";
  private static final String VOID_DESC_2 = "()V";
  private static final String HASH_HOOK_NAME = "_jr$hash";
  private static final String INT_DESC = "()I";
  public static final String SET_INSTANCE_CURRENT_NAME = "_jr$sICu";

  /**
   * Pops the receiver and pushes a reference typed by CURRENT_DESC.
   */
  public static void emitCurrentGet(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, CURRENT_HOOK_NAME, CURRENT_DESC, false);
  }

  public static void emitCurrentGetOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, CURRENT_HOOK_NAME, CURRENT_DESC, false);
  }

  /**
   * Boolean hook called under CURRENT_FLAG_NAME; refIsCurrent declares it with the same
   * descriptor.
   */
  public static void emitIsCurrent(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, CURRENT_FLAG_NAME, BOOL_DESC_3, false);
  }

  public static void emitIsCurrentOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, CURRENT_FLAG_NAME, BOOL_DESC_3, false);
  }

  public static MethodVisitor refIsCurrent(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, CURRENT_FLAG_NAME, BOOL_DESC_3, null, null);
  }

  /**
   * The dummy flag has no Owner variant here, so it is called only through VERSIONED_BASE_NAME.
   */
  public static void emitIsDummy(MethodVisitor emitter) {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, DUMMY_FLAG_NAME, BOOL_DESC_4, false);
  }

  public static MethodVisitor refIsDummy(ClassVisitor cv)
  {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, DUMMY_FLAG_NAME, BOOL_DESC_4, null, null);
  }

  /**
   * A void hook: the call consumes the receiver and leaves nothing. The descriptor is written as a
   * literal here and in refSetDummy, so the two must change together.
   */
  public static void emitSetDummy(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, SHARED_DUMMY_NAME, "()V", false);
  }

  public static MethodVisitor refSetDummy(ClassVisitor cv)
  {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, SHARED_DUMMY_NAME, "()V", null, null);
  }

  /**
   * Pops the receiver and pushes the int returned by the hash hook.
   */
  public static void emitHashGet(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, HASH_HOOK_NAME, INT_DESC, false);
  }

  public static void emitHashGetOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, HASH_HOOK_NAME, INT_DESC, false);
  }

  public static MethodVisitor refHash(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, HASH_HOOK_NAME, INT_DESC, null, null);
  }

  /**
   * Takes one VERSIONED_BASE_DESC argument and returns void, so a call needs the receiver and then
   * that argument on the stack.
   */
  private static final String INSTANCE_CURRENT_DESC = "(" + ClassSetHolder.VERSIONED_BASE_DESC + ")V";
  public static final String GET_INSTANCE_CURRENT_NAME = "_jr$gICu";

  /**
   * Stack before the call: the receiver, then the VERSIONED_BASE_DESC value; after the call
   * nothing is added.
   */
  public static void emitSetInstanceCurrent(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, SET_INSTANCE_CURRENT_NAME, INSTANCE_CURRENT_DESC, false);
  }

  public static void emitSetInstanceCurrentOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, SET_INSTANCE_CURRENT_NAME, INSTANCE_CURRENT_DESC, false);
  }

  /**
   * Declares the setter with INSTANCE_CURRENT_DESC, so it matches both call forms above.
   */
  public static MethodVisitor refSetInstanceCurrent(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, SET_INSTANCE_CURRENT_NAME, INSTANCE_CURRENT_DESC, null, null);
  }

  private static final String INSTANCE_CURRENT_GET_DESC = "()" + ClassSetHolder.VERSIONED_BASE_DESC + "";
  private static final String SHARED_GET_NAME = "_jr$gShr";

  /**
   * Getter counterpart of emitSetInstanceCurrent: it pops the receiver and pushes a
   * VERSIONED_BASE_DESC reference.
   */
  public static void emitGetInstanceCurrent(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, GET_INSTANCE_CURRENT_NAME, INSTANCE_CURRENT_GET_DESC, false);
  }

  public static void emitGetInstanceCurrentOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, GET_INSTANCE_CURRENT_NAME, INSTANCE_CURRENT_GET_DESC, false);
  }

  public static MethodVisitor refGetInstanceCurrent(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, GET_INSTANCE_CURRENT_NAME, INSTANCE_CURRENT_GET_DESC, null, null);
  }

  /**
   * Typed by ClassSetHolder.SHARED_ORIGIN_DESC rather than by the versioned base descriptor.
   */
  private static final String SHARED_GET_DESC = "()" + ClassSetHolder.SHARED_ORIGIN_DESC + "";
  private static final String SHARED_SET_NAME = "_jr$sShr";

  public static void emitGetShared(MethodVisitor emitter) { emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, SHARED_GET_NAME, SHARED_GET_DESC, false);
  }

  public static void emitGetSharedOwner(MethodVisitor emitter, String owner)
  {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, SHARED_GET_NAME, SHARED_GET_DESC, false);
  }

  /**
   * Declaration matching the calls emitted by emitGetShared and emitGetSharedOwner.
   */
  public static MethodVisitor refGetShared(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, SHARED_GET_NAME, SHARED_GET_DESC, null, null);
  }

  /**
   * Takes a SHARED_ORIGIN_DESC value and returns one of the same type, so a call leaves one
   * reference on the stack in place of the receiver and the argument.
   */
  private static final String SHARED_SET_DESC = "(" + ClassSetHolder.SHARED_ORIGIN_DESC + ")" + ClassSetHolder.SHARED_ORIGIN_DESC + "";
  private static final String SHARED_CLEAR_NAME = "_jr$xShr";
  private static final String VOID_DESC_3 = "()V";
  public static final String INIT_HOOK_NAME = "_jr$init";
  private static final String VOID_DESC_4 = "()V";
  public static final String EXT_SET_CURRENT_NAME = "_jr$xSCr";

  public static void emitSetShared(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, SHARED_SET_NAME, SHARED_SET_DESC, false);
  }

  public static void emitSetSharedOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, SHARED_SET_NAME, SHARED_SET_DESC, false);
  }

  public static MethodVisitor refSetShared(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, SHARED_SET_NAME, SHARED_SET_DESC, null, null);
  }

  /**
   * Uses a literal "()V" descriptor, as do its Owner and ref helpers, rather than a named
   * constant.
   */
  public static void emitClearShared(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, SHARED_CLEAR_NAME, "()V", false);
  }

  public static void emitClearSharedOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, SHARED_CLEAR_NAME, "()V", false);
  }

  public static MethodVisitor refClearShared(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, SHARED_CLEAR_NAME, "()V", null, null);
  }

  /**
   * A void, no-argument init hook; the emitter, the Owner variant and the declaration all use the
   * literal "()V".
   */
  public static void emitInit(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, INIT_HOOK_NAME, "()V", false);
  }

  public static void emitInitOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, INIT_HOOK_NAME, "()V", false);
  }

  public static MethodVisitor refInit(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, INIT_HOOK_NAME, "()V", null, null);
  }

  /**
   * The arguments in order are a CLASS_DESC value, an OBJECT_DESC value, a boolean and an int, and
   * the result is an OBJECT_DESC value. A call site pushes the receiver and these four, and gets
   * one reference back.
   */
  private static final String EXT_SET_CURRENT_DESC = "(" + ClassSetHolder.CLASS_DESC + ClassSetHolder.OBJECT_DESC + "ZI)" + ClassSetHolder.OBJECT_DESC;
  public static final String EXT_HAS_NAME = "_jr$xHas";

  public static void emitExtSetCurrent(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, EXT_SET_CURRENT_NAME, EXT_SET_CURRENT_DESC, false);
  }

  public static void emitExtSetCurrentOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, EXT_SET_CURRENT_NAME, EXT_SET_CURRENT_DESC, false);
  }

  public static MethodVisitor refExtSetCurrent(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, EXT_SET_CURRENT_NAME, EXT_SET_CURRENT_DESC, null, null);
  }

  /**
   * Takes a CLASS_DESC value and an int, and returns an int.
   */
  private static final String EXT_HAS_DESC = "(" + ClassSetHolder.CLASS_DESC + "I)I";
  private static final String EXT_ANY_NAME = "_jr$xAny";
  private static final String BOOL_DESC_5 = "()Z";
  private static final String EXT_ALL_NAME = "_jr$xAll";
  private static final String BOOL_DESC_6 = "()Z";
  public static final String CLEAR_CACHE_NAME = "_jr$clearCache";
  public static final String VOID_DESC = "()V";

  public static void emitExtHas(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, EXT_HAS_NAME, EXT_HAS_DESC, false);
  }

  public static void emitExtHasOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, EXT_HAS_NAME, EXT_HAS_DESC, false);
  }

  /**
   * Declares EXT_HAS_NAME with EXT_HAS_DESC, the shape that calls emitted by emitExtHas resolve
   * against.
   */
  public static MethodVisitor refExtHas(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, EXT_HAS_NAME, EXT_HAS_DESC, null, null);
  }

  /**
   * Boolean hook with no arguments, declared by refExtAny under the same name and descriptor.
   */
  public static void emitExtAny(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, EXT_ANY_NAME, BOOL_DESC_5, false);
  }

  public static void emitExtAnyOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, EXT_ANY_NAME, BOOL_DESC_5, false);
  }

  public static MethodVisitor refExtAny(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, EXT_ANY_NAME, BOOL_DESC_5, null, null);
  }

  /**
   * Same shape as emitExtAny, for EXT_ALL_NAME.
   */
  public static void emitExtAll(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, EXT_ALL_NAME, BOOL_DESC_6, false);
  }

  public static void emitExtAllOwner(MethodVisitor emitter, String owner) {
    emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, EXT_ALL_NAME, BOOL_DESC_6, false);
  }

  public static MethodVisitor refExtAll(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, EXT_ALL_NAME, BOOL_DESC_6, null, null);
  }

  /**
   * Uses the public VOID_DESC constant, shared with the Owner and ref helpers.
   */
  public static void emitClearCache(MethodVisitor emitter)
  {
    emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.VERSIONED_BASE_NAME, CLEAR_CACHE_NAME, VOID_DESC, false);
  }

  /**
   * Takes a CodeEmitter rather than a MethodVisitor as its target.
   */
  public static void emitClearCacheOwner(CodeEmitter cv, String owner) {
    cv.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, CLEAR_CACHE_NAME, VOID_DESC, false);
  }

  /**
   * JrMethodVisitor exempts this name from one of its pass-through rules, so a method declared
   * here can still be wrapped for reload checks.
   */
  public static MethodVisitor refClearCache(ClassVisitor cv) {
    return cv.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, CLEAR_CACHE_NAME, VOID_DESC, null, null);
  }
}
