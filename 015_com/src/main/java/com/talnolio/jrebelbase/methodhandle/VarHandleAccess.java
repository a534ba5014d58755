package com.talnolio.jrebelbase.methodhandle;

/**
 * Extra state carried by VarHandle instances. VarHandleUtil casts every handle it touches to this
 * type.
 */
public interface VarHandleAccess {

  MemberTypeRef getVarHandleInfo();

  Class<?> getReceiverType();

  void setVarHandleInfo(MemberTypeRef varHandleInfo);

  /**
   * Called on a freshly looked-up VarHandle with the previous VarHandle as argument.
   */
  void transferOffset(Object originVarHandle);
}
