/*
 * Collection view of a BackingMap's values; iteration uses an EntryEnumerator over the map, and
 * size, contains and clear go straight to the map.
 */
package com.talnolio.javarebel;

import java.util.Iterator;

final class ValuesView extends AbstractCollectionView {

    private final BackingMap source;

    ValuesView(BackingMap source) {
        this.source = source;
    }

    public Iterator iterator() {
        return new EntryEnumerator(source);
    }

    public int size() {
        return source.size();
    }

    public boolean contains(Object o) {
        return source.containsValue(o);
    }

    public void clear() {
        source.clear();
    }
}
