package com.talnolio.javarebel;

/**
 * Emits the call that copies special proxy state of a class.
 *
 */
public class ProxyStateHelper {
  
  public static final String copySpecialProxyStateName = "copySpecialProxyState";
  public static final String copySpecialProxyStateDesc = "(" +
      KnownNames.CLASS_DESC +
    ")V";
  
  /**
   * Consumes the Class and leaves nothing; DUP it first if the emitted code still needs it.
   */
  public static void emitCopySpecialProxyState(MethodVisitor ce) {
    ce.visitMethodInsn(184,
        KnownNames.SPECIAL_PROXY_STATE_COPIER_INTERNAL,
        copySpecialProxyStateName,
        copySpecialProxyStateDesc,
        false);
  }
}
