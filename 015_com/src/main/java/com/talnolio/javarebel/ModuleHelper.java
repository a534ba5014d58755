/*
 * Gives names and JVM descriptors for static methods on KnownNames.MODULE_INTERNAL, each with an
 * emitter that writes an invokestatic (opcode 184) call into a MethodVisitor. Most take a Class:
 * register and getModuleFromClassInternal return a MODULE_DESC value, classInit and
 * hasOtherVersion return a boolean, and checkAndDefine returns void. unmaskNullModule maps one
 * MODULE_DESC value to another. isCheckClassDefinedFailedOK takes a throwable, a String and a
 * class loader and returns a boolean.
 */
package com.talnolio.javarebel;

/**
 * Emits calls to the module helper methods
 *
 */
public class ModuleHelper {

  public static final String registerName = "register";
  public static final String registerDesc = "(" + KnownNames.CLASS_DESC +
    ")" + KnownNames.MODULE_DESC; 

  public static void emitRegister(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.MODULE_INTERNAL,
          registerName,
          registerDesc, false);
  }

  public static final String classInitName = "classInit";
  public static final String classInitDesc = "(" + KnownNames.CLASS_DESC + ")Z"; 

  public static void emitClassInit(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.MODULE_INTERNAL,
          classInitName,
          classInitDesc, false);
  }
  
  public static final String hasOtherVersionName = "hasOtherVersion";
  public static final String hasOtherVersionDesc = "(" + KnownNames.CLASS_DESC + ")Z"; 

  public static void emitHasOtherVersion(MethodVisitor ce) {
    ce.visitMethodInsn(184,
        KnownNames.MODULE_INTERNAL,
        hasOtherVersionName,
        hasOtherVersionDesc,
        false);
  }
  
  public static final String checkAndDefineName = "checkAndDefine";
  /**
   * Class then String, with a void result, so both arguments are consumed and nothing is pushed.
   */
  public static final String checkAndDefineDesc = "(" +
      KnownNames.CLASS_DESC +
      KnownNames.STRING_DESC +
    ")V"; 

  public static void emitCheckAndDefine(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.MODULE_INTERNAL,
          checkAndDefineName,
          checkAndDefineDesc, false);
  }
  
  public static final String getModuleFromClassInternalName = "getModuleFromClassInternal";
  public static final String getModuleFromClassInternalDesc = "(" +
      KnownNames.CLASS_DESC +
    ")" +
    KnownNames.MODULE_DESC; 

  public static void emitGetModuleFromClassInternal(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.MODULE_INTERNAL,
          getModuleFromClassInternalName,
          getModuleFromClassInternalDesc, false);
  }
  
  public static final String unmaskNullModuleName = "unmaskNullModule";
  /**
   * Takes and returns MODULE_DESC, so it can directly follow emitGetModuleFromClassInternal or
   * emitRegister with no stack change between them.
   */
  public static final String unmaskNullModuleDesc = "(" +
      KnownNames.MODULE_DESC +
    ")" +
    KnownNames.MODULE_DESC; 

  public static void emitUnmaskNullModule(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.MODULE_INTERNAL,
          unmaskNullModuleName,
          unmaskNullModuleDesc, false);
  }

  /**
   * The Java field name ends in Ok but this string ends in OK. The emitted call uses the string,
   * not the field name.
   */
  public static final String isCheckClassDefinedFailedOkName = "isCheckClassDefinedFailedOK";
  /**
   * Throwable, String and class-loader arguments with the loader on top, and an int 0 or 1 as
   * result.
   */
  public static final String isCheckClassDefinedFailedOkDesc = "(" +
      KnownNames.THROWABLE_DESC +
      KnownNames.STRING_DESC +
      KnownNames.CLASSLOADER_DESC +
    ")" +
    "Z"; 

  public static void emitIsCheckClassDefinedFailedOk(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.MODULE_INTERNAL,
          isCheckClassDefinedFailedOkName,
          isCheckClassDefinedFailedOkDesc, false);
  }
}
