package com.talnolio.javarebel;

/**
 * Holds no state of its own. Extending RuntimeException keeps it unchecked.
 */
public class RebelRuntimeException extends RuntimeException {
  
  private static final long serialVersionUID = 1L;

  // just a tagging class

}
