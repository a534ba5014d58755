/*
 * Walks a map's entry-set iterator and returns each entry's key. remove goes to the entry
 * iterator, so it drops the whole mapping from the backing map.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.Map;

class KeyIterator implements Iterator {
    final KeySetView keySetView;
    Iterator entryIterator;

    KeyIterator(KeySetView keySetView) {
        this.keySetView = keySetView;
        this.entryIterator = this.keySetView.map.entrySet().iterator();
    }

    public boolean hasNext() {
        return entryIterator.hasNext();
    }

    public Object next() {
        Map.Entry entry = (Map.Entry) entryIterator.next();
        return entry.getKey();
    }

    public void remove() {
        entryIterator.remove();
    }
}
