package com.talnolio.javarebel;

/**
 * Thrown when a resource that was found earlier, or that a lookup must return, is not there
 * (any more). Unchecked: the lookups that callers guard with it declare only unchecked
 * exceptions.
 */
public class ResourceNotFoundException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param name the name of the missing resource, used as the message.
   */
  public ResourceNotFoundException(String name) {
    super(name);
  }
}
