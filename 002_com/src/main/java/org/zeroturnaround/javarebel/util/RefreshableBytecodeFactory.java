package org.zeroturnaround.javarebel.util;

public interface RefreshableBytecodeFactory {
  /**
   * Returns the bytes for className; RefreshableBytecodeResource keeps its current bytes when this
   * returns null.
   */
  public byte[] jrGetNewBytes(String className) throws Exception;

  /*
   * Classes used by jrGetNewBytes; RefreshableBytecodeResource force-loads them before defining the class to avoid relinking
   */
  public Class<?>[] jrFindDependentClasses();
}
