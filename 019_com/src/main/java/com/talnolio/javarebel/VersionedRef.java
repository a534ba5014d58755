/*
 * Weak reference to a key array that also holds a strong, volatile link to a current array and a
 * Module; hash and equality come from the key through ArrayWeakRef.
 */
package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;

/**
 * Weak reference to Object[]
 */
@SuppressWarnings("rawtypes")
class VersionedRef extends ArrayWeakRef {

    volatile Object[] current;

    final Module classInfo;

    public VersionedRef(Object[] key, Object[] value, Module classInfo, ReferenceQueue<Object[]> q) {
        super(key, q);
        this.current = value;
        this.classInfo = classInfo;
    }

    public void setCurrent(Object[] current) {
        this.current = current;
    }
}
