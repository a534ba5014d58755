/*
 * A live Collection view of a ClassRuntimeMap's values. size, contains and clear delegate to the
 * map, and iteration uses MapValueIterator, so the view keeps no copy and reflects later changes
 * to the map.
 */
package com.talnolio.javarebel;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Values view backed by a ClassRuntimeMap.
 */
class MapValuesView extends AbstractCollection {

    private final ClassRuntimeMap map;

    MapValuesView(ClassRuntimeMap map) {
        this.map = map;
    }

    public Iterator iterator() {
        return new MapValueIterator(map);
    }
    
    public int size() {
        return map.size();
    }
    
    public boolean contains(Object value) {
        return map.containsValue(value);
    }
    
    public void clear() {
        map.clear();
    }
}
