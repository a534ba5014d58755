package com.talnolio.javarebel;

import java.util.Iterator;

/**
 * Marks the iterators that are always empty.
 */
public interface EmptyAwareIterator extends Iterator {
}
