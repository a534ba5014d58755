/*
 * Exception that passes its message and cause on to RebelException.
 */
package com.talnolio.javarebel;

public final class RebelWrappedException extends RebelException {

    public RebelWrappedException(String msg, String shortMsg, Throwable e) {
        super(msg, e);
    }
}
