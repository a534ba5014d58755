package com.talnolio.javarebel;

/**
 * Adds nothing to RebelException, and being final it cannot be extended.
 */
public final class DefaultBase extends RebelException {

}
