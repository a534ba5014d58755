package com.talnolio.jrebelbase.meta;

/**
 * The class version that a class meta resolves to after reloads, with a call-signature slot per
 * call site index.
 */
public interface ResolvedClass {

  Class<?> getResolvedClass();

  CallSignature getCallSite(String owner, String name, int slot);

  void setCallSite(String owner, String name, int slot, CallSignature callSignature);
}
