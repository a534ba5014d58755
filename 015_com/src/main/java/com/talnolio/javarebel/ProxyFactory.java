/*
 * Emits invokestatic (opcode 184) calls to create and share on KnownNames.PROXY_FACTORY_INTERNAL.
 * Both return a PROXY_STATE_DESC value: create from one STATE_HOLDER_DESC argument and share from
 * two.
 */
package com.talnolio.javarebel;

/**
 * Emits calls that create or share proxy state.
 *
 */
public class ProxyFactory {

  public static final String createName = "create";
  public static final String createDesc = "(" +
      KnownNames.STATE_HOLDER_DESC +
    ")" +
    KnownNames.PROXY_STATE_DESC;
  
  public static void emitCreate(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.PROXY_FACTORY_INTERNAL,
          createName,
          createDesc, false);
  }
  
  public static final String shareName = "share";
  /**
   * Two state holder arguments, pushed one after the other, are replaced by one proxy state.
   */
  public static final String shareDesc = "(" +
      KnownNames.STATE_HOLDER_DESC +
      KnownNames.STATE_HOLDER_DESC +
    ")" +
    KnownNames.PROXY_STATE_DESC;

  public static void emitShare(MethodVisitor ce) {
    ce.visitMethodInsn(184,
          KnownNames.PROXY_FACTORY_INTERNAL,
          shareName,
          shareDesc, false);
  }
}
