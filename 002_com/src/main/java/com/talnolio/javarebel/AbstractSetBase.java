package com.talnolio.javarebel;

import java.util.AbstractSet;

/**
 * Base of the agent's own sets (the views over WeakIdentityHashMap2, KeySetView, EntrySet): a set
 * built on iterator and size, with the read and bulk operations of java.util.AbstractSet.
 */
public abstract class AbstractSetBase<E> extends AbstractSet<E> {

    protected AbstractSetBase() {}
}
