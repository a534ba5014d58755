package com.talnolio.javarebel;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Fail-fast iterator that walks the order list from the eldest entry to the newest.
 */
abstract class LinkedHashIterator<T> implements Iterator<T> {
    LinkedEntry nextNode;
    LinkedEntry currentNode;
    int expectedModCount;
    final OrderedHashMap map;

    LinkedHashIterator(OrderedHashMap map) {
        this.map = map;
        this.nextNode = map.header.after;
        this.currentNode = null;
        this.expectedModCount = map.modCount;
    }

    @Override
    public final boolean hasNext() {
        // Arriving back at the sentinel means the walk is complete.
        return this.nextNode != this.map.header;
    }

    final LinkedEntry nextNode() {
        // Any structural change since construction or since the last remove throws, including
        // reordering by an access-ordered get.
        if (this.map.modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        } else {
            LinkedEntry e = this.nextNode;
            if (e == this.map.header) {
                throw new NoSuchElementException();
            } else {
                this.nextNode = e.after;
                return this.currentNode = e;
            }
        }
    }

    @Override
    public final void remove() {
        if (this.map.modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        } else if (this.currentNode == null) {
            throw new IllegalStateException();
        } else {
            // Removal goes through the map so bucket and list stay consistent. Resyncing
            // expectedModCount keeps this iterator usable, and clearing currentNode makes a second
            // remove without next throw.
            this.map.remove(this.currentNode.key);
            this.currentNode = null;
            this.expectedModCount = this.map.modCount;
        }
    }
}
