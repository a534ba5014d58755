package org.zeroturnaround.common.args;

/**
 * A JVM argument that can be recognised in, read from and written to a command line.
 */
public interface IArgument {

  /**
   * @return whether the given command line argument is an instance of this argument.
   */
  boolean matches(String arg);

  /**
   * @return this argument with the value read from the given command line argument.
   */
  IArgument fromString(String arg);

  /**
   * @return this argument as a command line argument, its paths written by the given formatter.
   */
  String asString(ArgFormatter formatter);

}
