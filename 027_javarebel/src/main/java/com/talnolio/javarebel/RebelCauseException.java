/*
 * Exception built from a category and a cause, both handed to NestedRebelException.
 */
package com.talnolio.javarebel;

public final class RebelCauseException extends NestedRebelException {
   public RebelCauseException(String category, String info, Throwable cause) {
      super(category, cause);
   }
}
