package com.talnolio.javarebel;

/**
 * Emits calls to and declarations of the synthetic state members
 * {@code _jr$$iniF}, {@code _jr$$null}, {@code _jr$$clinit},
 * {@code _jr$stt} and {@code _jr$stti}.
 */
public class JrStateInvokers {

  /**
   * Access of the state field: private transient synthetic
   */
  private final static int ACCESS_STATE_FIELD = 4226;

  /**
   * Access of the state array method: private synthetic
   */
  private final static int ACCESS_STATE_METHOD = 4098;

  
  // -----------------------------------------------------------
  // call methods (184 invokestatic; created as private static synthetic, 4106)
  // -----------------------------------------------------------
  
  public static final String INIT_FIELDS_NAME = "_jr$$iniF";
  private final static String INIT_FIELDS_DESC = "()V";
  /** emit call */
  public static void emitInitFields(MethodVisitor mv, final String owner) {
    mv.visitMethodInsn(184, owner, INIT_FIELDS_NAME, INIT_FIELDS_DESC, false);
  }
  /** create initFields method */
  public static MethodVisitor createInitFields(ClassVisitor cls) {
    return cls.visitMethod(4106, INIT_FIELDS_NAME, INIT_FIELDS_DESC, null, null);
  }

  public static final String NULL_INIT_NAME = "_jr$$null";
  private final static String NULL_INIT_DESC = "()V";
  /** emit call */
  public static void emitNullInit(MethodVisitor mv, final String owner) {
    mv.visitMethodInsn(184, owner, NULL_INIT_NAME, NULL_INIT_DESC, false);
  }
  /** create null init method */
  public static MethodVisitor createNullInit(ClassVisitor cls) {
    return cls.visitMethod(4106, NULL_INIT_NAME, NULL_INIT_DESC, null, null);
  }
  
  /**
   * Concatenating two literals keeps this a compile-time constant, so other classes that read it
   * get it inlined.
   */
  public static final String CLASS_INIT_NAME = "" + "_jr$$clinit";
  /**
   * Unlike the two methods above, this one returns a boolean.
   */
  private final static String CLASS_INIT_DESC = "()Z";
  /** Emit call */
  public static void emitClassInit(MethodVisitor mv, final String owner) {
    mv.visitMethodInsn(184, owner, CLASS_INIT_NAME, CLASS_INIT_DESC, false);
  }
  /** Create class init method */
  public static MethodVisitor createClassInit(ClassVisitor cls) {
    return cls.visitMethod(4106, CLASS_INIT_NAME, CLASS_INIT_DESC, null, null);
  }
  

  // -----------------------------------------------------------
  // Field and Field methods
  // -----------------------------------------------------------
  
  public final static String STATE_NAME = "_jr$stt";
  /** Descriptor of a boolean array */
  public final static String BOOL_ARRAY_DESC = "[Z";
  
  private final static String STATE_ARRAY_NAME = "_jr$stti";
  private final static String STATE_ARRAY_DESC =  "()" + BOOL_ARRAY_DESC;

  /** getfield (180) of the state array */
  public static void emitStateGet(MethodVisitor mv, final String owner) {
    // 4226 has no static bit, so this is an instance field and the owner object must be on the
    // stack.
    mv.visitFieldInsn(180, owner, STATE_NAME, BOOL_ARRAY_DESC);
  }
  
  /** putfield (181) of the state array */
  public static void emitStatePut(MethodVisitor mv, final String owner) {
    // Expects the owner object and then the new boolean[] on the stack.
    mv.visitFieldInsn(181, owner, STATE_NAME, BOOL_ARRAY_DESC);
  }
  
  public static void visitStateField(ClassVisitor cls) {
    cls.visitField(ACCESS_STATE_FIELD, STATE_NAME, BOOL_ARRAY_DESC, (String) null, (Object) null).visitEnd();
  }

  /** invokespecial (183) of the state array getter */
  public static void emitStateArrayGet(MethodVisitor mv, String owner) {
    // The getter is private, so it is reached with invokespecial and only from code inside owner.
    // The receiver must already be on the stack.
    mv.visitMethodInsn(183, owner, STATE_ARRAY_NAME, STATE_ARRAY_DESC, false);
  }
  
  public static MethodVisitor createStateArrayGet(ClassVisitor cls) {
    return cls.visitMethod(ACCESS_STATE_METHOD, STATE_ARRAY_NAME, STATE_ARRAY_DESC, null, null);
  }
  
  /** Loads element {@code idx} of the state array (baload, 51) */
  public static void emitBoolArrayLoad(MethodVisitor mv, String owner, final int idx) {
    // On entry the stack holds the receiver; on exit it holds the loaded element in its place.
    emitStateArrayGet(mv, owner);
    ReflectionCallRewriter.pushInt(mv, idx);
    // baload also serves boolean arrays and leaves the element on the stack as an int.
    mv.visitInsn(51);
  }
  
  /** Stores {@code value} into element {@code idx} of the state array (bastore, 84) */
  public static void emitBoolArrayStore(MethodVisitor mv, String owner, int idx, boolean value) {
    emitStateArrayGet(mv, owner);
    ReflectionCallRewriter.pushInt(mv, idx);
    // true is stored as 1 and false as 0. bastore writes to a boolean[] the same way it writes to
    // a byte[].
    ReflectionCallRewriter.pushInt(mv, value ? 1 : 0);
    mv.visitInsn(84);
  }

}
