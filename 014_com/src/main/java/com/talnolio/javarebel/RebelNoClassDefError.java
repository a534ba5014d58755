/*
 * A NoClassDefFoundError subtype that carries only a message, so it can be told apart by its type.
 */
package com.talnolio.javarebel;

public class RebelNoClassDefError extends NoClassDefFoundError {

    private static final long serialVersionUID = 1L;

    public RebelNoClassDefError(String s) {
        super(s);
    }

}
