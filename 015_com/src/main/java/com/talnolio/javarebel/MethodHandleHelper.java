/*
 * Names and describes static methods on KnownNames.METHOD_HANDLE_INTERNAL and emits invokestatic
 * (opcode 184) calls to them through a MethodVisitor. Every method except preInvoke takes a
 * MethodHandles.Lookup as its first parameter. For the find methods, the CLASS_DESC, STRING_DESC
 * and MethodType parameters that follow line up with the like-named Lookup method, so a stack set
 * up for that instance call, receiver first, fits the static call unchanged. Every descriptor
 * returns a MethodHandle. Callers push the arguments first, and each emitted call replaces them
 * with one handle.
 */
package com.talnolio.javarebel;

/**
 * Methods for MethodHandle instrumentation
 *
 */
public class MethodHandleHelper {

  public static final String preInvokeName = "preInvoke";
  /**
   * Pops a MethodHandle and then a MethodType above it, and pushes a MethodHandle, leaving the
   * stack one slot shorter.
   */
  public static final String preInvokeDesc = "(" +
      "Ljava/lang/invoke/MethodHandle;" +
      "Ljava/lang/invoke/MethodType;" +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  /**
   * The false flag makes the visitor record a class, not interface, method reference on
   * METHOD_HANDLE_INTERNAL.
   */
  public static void emitPreInvoke(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          preInvokeName,
          preInvokeDesc, false);
  }
  
  public static final String findStaticName = "findStatic";
  /**
   * Four arguments in order: Lookup, CLASS_DESC, STRING_DESC, then the MethodType on top. They are
   * replaced by one handle, a net drop of three slots.
   */
  public static final String findStaticDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.CLASS_DESC +
      KnownNames.STRING_DESC +
      "Ljava/lang/invoke/MethodType;" +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitFindStatic(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          findStaticName,
          findStaticDesc, false);
  }
  
  public static final String findVirtualName = "findVirtual";
  /**
   * Same parameter list as findStaticDesc, so only the method name sent to the visitor differs.
   */
  public static final String findVirtualDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.CLASS_DESC +
      KnownNames.STRING_DESC +
      "Ljava/lang/invoke/MethodType;" +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitFindVirtual(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          findVirtualName,
          findVirtualDesc, false);
  }
  
  public static final String findConstructorName = "findConstructor";
  /**
   * There is no STRING_DESC here, just the Lookup, a Class and a MethodType, so three values are
   * popped.
   */
  public static final String findConstructorDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.CLASS_DESC +
      "Ljava/lang/invoke/MethodType;" +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitFindConstructor(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          findConstructorName,
          findConstructorDesc, false);
  }
  
  public static final String findSpecialName = "findSpecial";
  /**
   * Like findVirtualDesc with one more CLASS_DESC after the MethodType. For example, the stack
   * [lookup, class, name, type, class] becomes [handle], a drop of four slots.
   */
  public static final String findSpecialDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.CLASS_DESC +
      KnownNames.STRING_DESC +
      "Ljava/lang/invoke/MethodType;" +
      KnownNames.CLASS_DESC +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitFindSpecial(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          findSpecialName,
          findSpecialDesc, false);
  }
  
  public static final String findGetterName = "findGetter";
  /**
   * Field lookups take a CLASS_DESC where method lookups take a MethodType: Lookup, Class, String,
   * Class.
   */
  public static final String findGetterDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.CLASS_DESC +
      KnownNames.STRING_DESC +
      KnownNames.CLASS_DESC +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitFindGetter(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          findGetterName,
          findGetterDesc, false);
  }
  
  public static final String findSetterName = "findSetter";
  /**
   * Same descriptor as findGetterDesc and the two static variants below, so the name alone selects
   * among all four.
   */
  public static final String findSetterDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.CLASS_DESC +
      KnownNames.STRING_DESC +
      KnownNames.CLASS_DESC +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitFindSetter(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          findSetterName,
          findSetterDesc, false);
  }
  
  public static final String findStaticGetterName = "findStaticGetter";
  public static final String findStaticGetterDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.CLASS_DESC +
      KnownNames.STRING_DESC +
      KnownNames.CLASS_DESC +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitFindStaticGetter(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          findStaticGetterName,
          findStaticGetterDesc, false);
  }
  
  public static final String findStaticSetterName = "findStaticSetter";
  public static final String findStaticSetterDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.CLASS_DESC +
      KnownNames.STRING_DESC +
      KnownNames.CLASS_DESC +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitFindStaticSetter(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          findStaticSetterName,
          findStaticSetterDesc, false);
  }

  public static final String unreflectName = "unreflect";
  /**
   * The Lookup and one METHOD_DESC value. unreflectSpecialDesc below adds a trailing CLASS_DESC to
   * this shape.
   */
  public static final String unreflectDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.METHOD_DESC +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitUnreflect(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          unreflectName,
          unreflectDesc, false);
  }
  
  public static final String unreflectSpecialName = "unreflectSpecial";
  public static final String unreflectSpecialDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.METHOD_DESC +
      KnownNames.CLASS_DESC +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitUnreflectSpecial(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          unreflectSpecialName,
          unreflectSpecialDesc, false);
  }
  
  public static final String unreflectConstructorName = "unreflectConstructor";
  /**
   * Takes a CONSTRUCTOR_DESC value after the Lookup instead of METHOD_DESC.
   */
  public static final String unreflectConstructorDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.CONSTRUCTOR_DESC +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitUnreflectConstructor(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          unreflectConstructorName,
          unreflectConstructorDesc, false);
  }
  
  public static final String unreflectGetterName = "unreflectGetter";
  /**
   * unreflectGetter and unreflectSetter share this (Lookup, FIELD_DESC) shape and differ only by
   * name.
   */
  public static final String unreflectGetterDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.FIELD_DESC +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitUnreflectGetter(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          unreflectGetterName,
          unreflectGetterDesc, false);
  }
  
  public static final String unreflectSetterName = "unreflectSetter";
  public static final String unreflectSetterDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.FIELD_DESC +
    ")" +
    "Ljava/lang/invoke/MethodHandle;";

  public static void emitUnreflectSetter(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.METHOD_HANDLE_INTERNAL,
          unreflectSetterName,
          unreflectSetterDesc, false);
  }
}
