/*
 * Unchecked exception with the usual empty, message and cause constructors.
 */
package com.talnolio.javarebel;

public final class RebelException extends RuntimeException {
    public RebelException() {}
    public RebelException(String message) { super(message); }
    public RebelException(Throwable cause) { super(cause); }
}
