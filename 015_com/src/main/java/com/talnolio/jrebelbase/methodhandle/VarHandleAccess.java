package com.talnolio.jrebelbase.methodhandle;

/**
 * Extra state carried by VarHandle instances. VarHandleUtil casts every handle it touches to this
 * type.
 */
public interface VarHandleAccess {

  VarHandleInfo getVarHandleInfo();

  Class<?> getReceiverType();

  void setVarHandleInfo(VarHandleInfo varHandleInfo);

  /**
   * Called on a freshly looked-up VarHandle with the previous VarHandle as argument.
   */
  void transferOffset(Object originVarHandle);
}
