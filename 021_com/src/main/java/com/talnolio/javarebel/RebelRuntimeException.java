/*
 * Unchecked exception, with or without a cause, for wrapping checked failures.
 */
package com.talnolio.javarebel;

public final class RebelRuntimeException extends RuntimeException {
    public RebelRuntimeException() {
        super();
    }
    
    public RebelRuntimeException(Throwable cause) {
        super(cause);
    }
}
