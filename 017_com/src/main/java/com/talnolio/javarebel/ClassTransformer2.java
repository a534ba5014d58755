/*
 * Declares a subtype of CollectionView that adds no members of its own.
 */
package com.talnolio.javarebel;

public interface ClassTransformer2 extends CollectionView {
}
