/*
 * Gives each thread its own new empty HashSet on its first get, so callers receive a set rather
 * than null.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

class ThreadSetLocal extends ThreadLocal {

    protected Set<String> newSet() {
        return new HashSet<String>();
    }

    protected Object initialValue() {
        return newSet();
    }
}
