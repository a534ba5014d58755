package com.talnolio.javarebel;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Set;

/**
 * Base of the agent's own maps (WeakIdentityHashMap2) and of the views over them (KeySetView,
 * ValuesView): a map built on entrySet, with the read and bulk operations of
 * java.util.AbstractMap.
 */
public abstract class AbstractMapBase<K, V> extends AbstractMap<K, V> {

    /**
     * Views made on first use by the subclass (keySet, values), as java.util.AbstractMap keeps them.
     */
    transient Set<K> keySetCache;
    transient Collection<V> valuesCache;

    protected AbstractMapBase() {}
}
