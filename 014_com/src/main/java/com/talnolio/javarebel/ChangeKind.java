package com.talnolio.javarebel;

/**
 * String constants naming the kind of a resource change.
 */
public class ChangeKind {
  /**
   * A resource has been added or changed.
   */
  public static final String ADD_OR_CHANGE = "add/change";
  /**
   * A resource has been removed.
   */
  public static final String DELETE = "delete";

}
