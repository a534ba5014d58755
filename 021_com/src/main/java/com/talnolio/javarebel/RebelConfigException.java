/*
 * RebelException subtype whose constructors only forward either nothing or a message to the
 * superclass.
 */
package com.talnolio.javarebel;

public final class RebelConfigException extends RebelException
{
    public RebelConfigException() {
        super();
    }

    public RebelConfigException(String message) {
        super(message);
    }
}
