package com.talnolio.javarebel;

/**
 * Which classes BridgeMethodGenerator gives bridges: not the Java boot classes and not the
 * agent's own internal classes, whose methods are never renamed.
 */
public class ClassFilters {

  public static boolean needsBridges(String internalName) {
    return !BootstrapFilter.isJavaBootClass(internalName) && !BootstrapFilter.isJRebelInternal(internalName);
  }
}
