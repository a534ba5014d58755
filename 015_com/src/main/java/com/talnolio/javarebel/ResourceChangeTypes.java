/*
 * Holds string constants naming two resource change kinds: add/change and delete.
 */
package com.talnolio.javarebel;

public class ResourceChangeTypes {
  public final static String ADD_CHANGE = "add/change";
  public final static String DELETE = "delete";

}
