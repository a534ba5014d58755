/*
 * Checked exception that carries an optional message and nothing else.
 */
package com.talnolio.javarebel;

public final class JavaRebelException2 extends Exception {
    public JavaRebelException2() {
        super();
    }

    public JavaRebelException2(String message) {
        super(message);
    }

}
