package com.talnolio.javarebel;

import java.util.AbstractMap;

/**
 * Base of the agent's own maps (WeakIdentityHashMap2) and of the views over them (KeySetView,
 * ValuesView): a map built on entrySet, with the read and bulk operations of
 * java.util.AbstractMap.
 */
public abstract class AbstractMapBase<K, V> extends AbstractMap<K, V> {

    protected AbstractMapBase() {}
}
