/*
 * Unchecked exception whose four constructors pass message and cause straight to RuntimeException,
 * so callers need not declare it.
 */
package com.talnolio.javarebel;

public class ReloaderRuntimeException extends RuntimeException {

    public ReloaderRuntimeException() {
        super();
    }

    public ReloaderRuntimeException(String message) {
        super(message);

    }

    public ReloaderRuntimeException(Throwable t) {
        super(t);

    }

    public ReloaderRuntimeException(String message, Throwable t) {
        super(message, t);
    }

}
