package com.talnolio.javarebel;

import java.security.ProtectionDomain;

public interface RebelClassLoader4 {

  /**
   * The generated locator class gets a RebelClassLoader4 for its own class loader and stores the
   * result of this call in REBEL_RUNTIME.
   */
  public ClassCatalog getRebelRuntime();

  /**
   *  Finds a loaded class of given name.
   */
  public Class findLoaded(String name);

  /**
   *  Defines a class with given name and bytecode.
   */
  public Class defineRebelClass(String name, byte [] b, ProtectionDomain protectionDomain);

  /**
   *  Defines an internal class with given name and bytecode.
   */
  public Class defineInternalClass(String name, byte [] b, ProtectionDomain protectionDomain);

}
