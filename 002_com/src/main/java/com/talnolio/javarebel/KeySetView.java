/*
 * A set view of an AbstractMapBase's keys. size and contains go straight to the map, and iteration
 * uses KeyIterator, so the view always follows the map's current contents.
 */
package com.talnolio.javarebel;

import java.util.Iterator;

class KeySetView extends AbstractSetBase {
    final AbstractMapBase map;

    KeySetView(AbstractMapBase map) {
        this.map = map;
    }

    public boolean contains(Object object) {
        return map.containsKey(object);
    }

    public int size() {
        return map.size();
    }

    public Iterator iterator() {
        return new KeyIterator(this);
    }
}
