/*
 * Describes two static methods on KnownNames.FORWARD_CALL_SITES_INTERNAL that take a
 * MethodHandles.Lookup, a String and a MethodType, the leading arguments of an invokedynamic
 * bootstrap method, and return a CallSite. The emitters write invokestatic (opcode 184) calls to
 * them.
 */
package com.talnolio.javarebel;

/**
 * Can generate bytecode for calling bootstrapping methods.
 *
 */
public class IndyBootstrapHelper {

  public static final String makeSiteName = "makeSite";
  public static final String makeSiteDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.STRING_DESC +
      "Ljava/lang/invoke/MethodType;" +
      "I" +
    ")" +
    "Ljava/lang/invoke/CallSite;";
  
  public static void emitMakeSite(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.FORWARD_CALL_SITES_INTERNAL,
          makeSiteName,
          makeSiteDesc, false);
  }
  
  public static final String makeConflictSiteName = "makeConflictSite";
  /**
   * Same as makeSiteDesc except that a CLASS_DESC argument sits between the MethodType and the
   * trailing int.
   */
  public static final String makeConflictSiteDesc = "(" +
      "Ljava/lang/invoke/MethodHandles$Lookup;" +
      KnownNames.STRING_DESC +
      "Ljava/lang/invoke/MethodType;" +
      KnownNames.CLASS_DESC +
      "I" +
    ")" +
    "Ljava/lang/invoke/CallSite;";
  
  public static void emitMakeConflictSite(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.FORWARD_CALL_SITES_INTERNAL,
          makeConflictSiteName,
          makeConflictSiteDesc, false);
  }
}
