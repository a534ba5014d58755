package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Field cache.
 * 
 *
 */
final class FieldCache {

    /** Array of fields. */
    private final Field[] fields;
    
    /** Hash of fields. */
    private final Map lookup;
    
    private final Map byName;

    /**
     * Constructor.
     */
    public FieldCache(Map fieldMap, Map fieldLookup) {
        
        // The array follows the map's iteration order, and getFields hands out copies of it.
        this.fields = (Field[]) fieldMap.values().toArray(new Field[fieldMap.values().size()]);
        this.lookup = fieldLookup;
        
        this.byName = new LinkedHashMap();
        
        for (Iterator iter = fieldMap.values().iterator(); iter.hasNext();) {
            Field f = (Field) iter.next();
            // For a repeated name, the later field replaces the stored one only if its type is the
            // same or narrower. Object then String keeps String, and String then Object also keeps
            // String.
            Field existing = (Field)this.byName.get(f.getName());
            if (existing == null || existing.getType().isAssignableFrom(f.getType())) {
                this.byName.put(f.getName(), f);
            }
        }
    }

    /** Method that returns copy of an internal array. */
    public Field[] getFields() {
        Field[] f = new Field[this.fields.length];
        System.arraycopy(this.fields, 0, f, 0, this.fields.length);
        return f;
    }
    
    /**
     * Returns the constructor's map itself, not a copy.
     */
    public Map getLookup() {
        return this.lookup;
    }

    /** Method to lookup fields by name.
     * @param name Field name
     */
    public Field getField(String name){
        return (Field)this.byName.get(name);
    }

}
