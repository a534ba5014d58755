/*
 * Immutable pairing of an array class with the element class it was built from.
 */
package com.talnolio.jrebelbase.meta;

class ArrayTypePair {
    final Class<?> arrayType;

    final Class<?> componentType;

    ArrayTypePair(Class<?> arrayType, Class<?> componentType) {
        this.arrayType = arrayType;
        this.componentType = componentType;
    }
}
