/*
 * Subclass of JavaRebelException offering only no-argument and message constructors.
 */
package com.talnolio.javarebel;

public final class RebelRuntimeException3 extends JavaRebelException {

    public RebelRuntimeException3() {
        super();
    }

    public RebelRuntimeException3(String message) {
        super(message);
    }

}
