package com.talnolio.javarebel;

import java.util.AbstractCollection;

/**
 * Base of the agent's own collections (AbstractBaseList, ValuesView): a collection built on
 * iterator and size, with the read and bulk operations of java.util.AbstractCollection.
 */
public abstract class AbstractBaseCollection<E> extends AbstractCollection<E> {

    protected AbstractBaseCollection() {}
}
