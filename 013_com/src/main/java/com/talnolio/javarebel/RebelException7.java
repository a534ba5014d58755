/*
 * Forwards the no-argument and message constructors to RebelException8.
 */
package com.talnolio.javarebel;

public class RebelException7 extends RebelException8 {
    public RebelException7() {
        super();
    }

    public RebelException7(String message) {
        super(message);
    }
}
