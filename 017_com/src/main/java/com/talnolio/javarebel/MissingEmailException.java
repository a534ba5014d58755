/*
 * Unchecked exception thrown by EmailReport.getUser when the license has no e-mail.
 */
package com.talnolio.javarebel;

public class MissingEmailException extends RuntimeException {
  private static final long serialVersionUID = 1L;
}
