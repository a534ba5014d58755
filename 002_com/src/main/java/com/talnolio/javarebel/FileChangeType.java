/*
 * String codes marking a file as added-or-changed or as deleted.
 */
package com.talnolio.javarebel;

public class FileChangeType {

  public static final String ADD_OR_CHANGE = "add/change";
  public static final String DELETE = "delete";

}
