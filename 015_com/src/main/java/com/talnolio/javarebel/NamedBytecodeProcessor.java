package com.talnolio.javarebel;

/**
 * Extended processor that also reports a name through getName.
 */
public interface NamedBytecodeProcessor extends ExtendedBytecodeProcessor {

  /**
   * @return name of the processor
   */
  public String getName();
  
}
