/*
 * Holds one member's access flags, name, descriptor, owner and signature. It lazily turns them
 * into an `Invoker` by instantiating a class produced by `RebelAccessorGenerator`.
 */
package com.talnolio.javarebel;

public final class MemberHolder {
  private final int access;
  private final String name;
  private final String desc;
  private final String owner;
  private final String signature;
  /**
   * Stays null until the first `instance` call fills it.
   */
  private Invoker instance;

  public MemberHolder(int access, String name, String desc, String owner, String signature) {
    this.access = access;
    this.name = name;
    this.desc = desc;
    this.owner = owner;
    this.signature = signature;
  }

  public Invoker instance(RebelRuntimeHost bcl) {
    // Generation runs only while no `Invoker` is cached, so later calls return the same object
    // even when a different `bcl` is passed.
    if(instance == null) {
      Class cl = RebelAccessorGenerator.generate(bcl, access, owner, name, desc);
      try {
        instance = (Invoker)cl.newInstance();
      } catch (InstantiationException e) {
        // Reflective instantiation failures are handed to `RebelUtils.rethrow`, and its result is
        // what gets thrown.
        throw RebelUtils.rethrow(e);
      } catch (IllegalAccessException e) {
        throw RebelUtils.rethrow(e);
      }
    }
    return instance;
  }

  public int getAccess() {
    return access;
  }

  public String getSignature() {
    return signature;
  }
}
