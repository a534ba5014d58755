/*
 * Digest subtype that adds no methods of its own.
 */
package com.talnolio.javarebel;

public interface ExtendedDigest
    extends Digest
{

}
