package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives each thread its own empty set of classes, created lazily on first get.
 */
class ScanningClassLocal extends ThreadLocal {

    protected Set<Class<?>> create() {
        return new HashSet<Class<?>>();
    }

    @Override
    protected Object initialValue() {
        return create();
    }

}
