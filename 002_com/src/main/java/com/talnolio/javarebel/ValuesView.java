/*
 * A collection view of an AbstractMapBase's values. size and contains go to the map, and iteration
 * uses a ValuesIterator built on this view, so the view always follows the map's current contents.
 */
package com.talnolio.javarebel;

import java.util.Iterator;

class ValuesView extends AbstractBaseCollection {
    final AbstractMapBase map;

    ValuesView(AbstractMapBase map) {
        this.map = map;
    }

    public int size() {
        return map.size();
    }

    public boolean contains(Object object) {
        return map.containsValue(object);
    }

    public Iterator iterator() {
        return new ValuesIterator(this);
    }
}
