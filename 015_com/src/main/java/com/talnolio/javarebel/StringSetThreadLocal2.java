/*
 * Thread-local that gives each thread its own new, empty HashSet of strings on first access.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

final class StringSetThreadLocal2 extends ThreadLocal {
    protected Set<String> createSet() {
        return new HashSet();
    }

    @Override // java.lang.ThreadLocal
    protected Object initialValue() {
        return createSet();
    }
}
