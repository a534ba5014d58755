/*
 * RebelException variant built either without detail or with a message.
 */
package com.talnolio.javarebel;

public final class RebelStringException extends RebelException {
   public RebelStringException() {
   }

   public RebelStringException(String message) {
      super(message);
   }
}
