/*
 * Pairs each static method name on KnownNames.CLASS_FORWARDER_INTERNAL with its JVM descriptor,
 * and the matching emit method writes an invokestatic (opcode 184) of it into the given
 * MethodVisitor. The emitters push no arguments themselves. The caller must already have them on
 * the operand stack in descriptor order, and the call leaves its result in their place. Most
 * descriptors take a CLASS_DESC value first. For those named after a java.lang.Class method, that
 * gives the same stack shape as calling that instance method with the Class as receiver.
 */
package com.talnolio.javarebel;

public class ClassMirrorHelper {
  
  public static final String isAssignableFromName = "isAssignableFrom";
  /**
   * Two CLASS_DESC values inside the parentheses and Z after them, so the call pops two references
   * and pushes an int that is 0 or 1.
   */
  public static final String isAssignableFromDesc = "(" + KnownNames.CLASS_DESC + KnownNames.CLASS_DESC + ")Z";
  
  public static void emitIsAssignableFrom(MethodVisitor ce) {
    // The trailing false tells the visitor the owner is a class, not an interface. Because 184 is
    // invokestatic, no receiver is popped beyond the descriptor's arguments.
    ce.visitMethodInsn(184, KnownNames.CLASS_FORWARDER_INTERNAL, isAssignableFromName, isAssignableFromDesc, false);
  }
  
  public static final String castName = "cast";
  /**
   * The Class sits below the Object on the stack. The verifier sees the result only as
   * OBJECT_DESC, so a caller using it as a narrower type needs a checkcast.
   */
  public static final String castDesc = "(" + KnownNames.CLASS_DESC + KnownNames.OBJECT_DESC + ")" + KnownNames.OBJECT_DESC;
  
  public static void emitCast(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.CLASS_FORWARDER_INTERNAL, castName, castDesc, false);
  }
  
  public static final String getClassLoaderName = "getClassLoader";
  public static final String getClassLoaderDesc = "(" + KnownNames.CLASS_DESC + ")" + KnownNames.CLASSLOADER_DESC;
  
  public static void emitGetClassLoader(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.CLASS_FORWARDER_INTERNAL, getClassLoaderName, getClassLoaderDesc, false);
  }
  
  public static final String getOriginClassLoaderName = "getOriginClassLoader";
  /**
   * Takes and returns a CLASSLOADER_DESC value rather than a Class, so its argument is a loader
   * already on the stack, such as the result of emitGetClassLoader.
   */
  public static final String getOriginClassLoaderDesc = "(" + KnownNames.CLASSLOADER_DESC + ")" + KnownNames.CLASSLOADER_DESC;
  
  public static void emitGetOriginClassLoader(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.CLASS_FORWARDER_INTERNAL, getOriginClassLoaderName, getOriginClassLoaderDesc, false);
  }
  
  public static final String isInstanceName = "isInstance";
  public static final String isInstanceDesc = "(" + KnownNames.CLASS_DESC + KnownNames.OBJECT_DESC + ")Z";
  
  public static void emitIsInstance(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.CLASS_FORWARDER_INTERNAL, isInstanceName, isInstanceDesc, false);
  }
  
  public static final String getSuperclassName = "getSuperclass";
  public static final String getSuperclassDesc = "(" + KnownNames.CLASS_DESC + ")" + KnownNames.CLASS_DESC;
  
  public static void emitGetSuperclass(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.CLASS_FORWARDER_INTERNAL, getSuperclassName, getSuperclassDesc, false);
  }
  
  public static final String getGenericSuperclassName = "getGenericSuperclass";
  /**
   * The return is TYPE_DESC, not CLASS_DESC, so code after the call cannot treat the result as a
   * Class without a cast.
   */
  public static final String getGenericSuperclassDesc = "(" + KnownNames.CLASS_DESC + ")" + KnownNames.TYPE_DESC;
  
  public static void emitGetGenericSuperclass(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.CLASS_FORWARDER_INTERNAL, getGenericSuperclassName, getGenericSuperclassDesc, false);
  }
  
  public static final String getNameName = "getName";
  public static final String getNameDesc = "(" + KnownNames.CLASS_DESC + ")" + KnownNames.STRING_DESC;
  
  public static void emitGetName(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.CLASS_FORWARDER_INTERNAL, getNameName, getNameDesc, false);
  }
  
  public static final String getTypeSignatureName = "getTypeSignature";
  /**
   * The "[" before CLASS_DESC makes the second parameter an array of Class. The stack holds a
   * String and then one array reference, not separate Class values.
   */
  public static final String getTypeSignatureDesc = "(" +
      KnownNames.STRING_DESC +
      "[" +
      KnownNames.CLASS_DESC +
    ")" +
    KnownNames.STRING_DESC;

  public static void emitGetTypeSignature(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.CLASS_FORWARDER_INTERNAL, getTypeSignatureName, getTypeSignatureDesc, false);
  }
  
  public static final String getInterfacesName = "getInterfaces";
  /**
   * Here the "[" sits after the closing parenthesis, so it marks the return as an array of Class,
   * while the single parameter stays a plain Class.
   */
  public static final String getInterfacesDesc =
    "(" +
    KnownNames.CLASS_DESC +
    ")[" +
    KnownNames.CLASS_DESC;
  
  public static void emitGetInterfaces(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.CLASS_FORWARDER_INTERNAL, getInterfacesName, getInterfacesDesc, false);
  }
}
