package com.talnolio.javarebel;

/**
 * Adds nothing to AbstractBase, and being final it cannot be extended.
 */
public final class DefaultBase extends AbstractBase {

}
