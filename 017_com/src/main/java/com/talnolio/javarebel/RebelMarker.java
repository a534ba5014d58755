package com.talnolio.javarebel;

/**
 * Has no methods; it serves only as a type that classes can implement and be tested against.
 */
public interface RebelMarker {
}
