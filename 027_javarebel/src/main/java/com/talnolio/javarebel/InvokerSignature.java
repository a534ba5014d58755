package com.talnolio.javarebel;

/**
 * Holds the descriptor of handler methods that return an Invoker.
 */
public interface InvokerSignature {
    /** Method descriptor taking (Object[], String, String, String) and returning Invoker. */
    String invokerDescriptor = "([Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)"
            + TypeDescriptor.getDescriptor(Invoker.class);
}
